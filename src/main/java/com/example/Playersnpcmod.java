package com.example;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Main mod class: shared state, registration of screens and summoner items, and the startup hook.
public class Playersnpcmod implements ModInitializer {
	/**
	 * Per-NPC state for the local decision logic. Each field holds only the latest value, plus a
	 * memory deque.
	 */
	private static final class LocalMindState {
		private final Deque<String> memory = new ArrayDeque<>();
		private String strategy = "observe";
		private String lastThought = "";
		private String lastPlayerMessage = "";
		private String lastMessageSpeaker = "";
		private float fear = 0.25F;
		private float aggression = 0.55F;
		private float confidence = 0.50F;
		/**
		 * Health is never negative, so -1 is below any real health and can mark that no reading
		 * has been taken yet.
		 */
		private double lastNpcHealth = -1.0D;
		private double lastTargetHealth = -1.0D;
		private long lastThinkTick = Long.MIN_VALUE;
		private long lastSpeakTick = Long.MIN_VALUE;
		private long lastMessageTick = Long.MIN_VALUE;
	}

	/**
	 * One immutable decision: the action name, whether to sprint, and the reason given for it.
	 */
	private record AiDecision(String action, boolean sprint, String reason) {
	}

	public static final String MOD_ID = "playersnpcmod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Tags are prefixed with MOD_ID so they cannot clash with tags from other mods. The tier tag
	 * is this prefix plus a tier id.
	 */
	public static final String NPC_TAG = MOD_ID + ".npc";
	private static final String TIER_TAG_PREFIX = MOD_ID + ".tier.";
	private static final Identifier RANDOM_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "random_spawn_settings");
	private static final Identifier DIFFICULTY_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_difficulty");
	private static final Identifier RANGE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_range");
	private static final Identifier COOLDOWN_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_cooldown");
	private static final Identifier ADVANCED_PVP_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "advanced_pvp");
	private static final Identifier LOOT_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "loot_drop");
	private static final Identifier OP_TOTEM_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "op_totem");
	private static final Identifier AI_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "ai_control");
	private static final Identifier BUILD_MODE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "build_mode");
	private static final Identifier PERFORMANCE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "performance");
	private static final Identifier NAME_VISIBILITY_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID,
			"name_visibility");
	private static final String FACTION_TAG_PREFIX = MOD_ID + ".faction.";
	private static final String ARMY_ROLE_TAG_PREFIX = MOD_ID + ".army.";
	private static final String BEHAVIOR_TAG_PREFIX = MOD_ID + ".behavior.";
	private static final String COMMANDER_TAG = MOD_ID + ".commander";
	// Elle girilen API anahtarları; ayarlanana kadar boş.
	private static volatile String MANUAL_OPENAI_API_KEY = "";
	/**
	 * Both keys are volatile, so a key set on one thread is seen by threads that read it later,
	 * such as request code running off the server tick.
	 */
	private static volatile String MANUAL_CLAUDE_API_KEY = "";
	private static final int DEFAULT_INTERVAL = 6000; // 5 minutes in ticks
	private static final int DEFAULT_CHANCE = 20;
	private static final int MIN_INTERVAL = 20;
	/**
	 * 20 ticks per second times 60 times 60 gives 72000 ticks, or one hour. MIN_INTERVAL of 20
	 * ticks is one second.
	 */
	private static final int MAX_INTERVAL = 20 * 60 * 60;
	private static final double TARGET_RANGE = 24.0D;
	private static final double CLOSE_MOB_TARGET_RANGE = 6.0D;
	/**
	 * This is a squared distance, so 9.0 means 3 blocks. Compare it against squared distances, not
	 * plain ones.
	 */
	private static final double CRYSTAL_PLACE_RANGE_SQ = 9.0D;
	private static final double DEFAULT_ATTACK_RANGE = 2.6D;
	private static final double MIN_ATTACK_RANGE = 1.5D;
	private static final double MAX_ATTACK_RANGE = 8.0D;
	private static final int MIN_RANDOM_DEATH_STACKS = 10;
	private static final int MAX_RANDOM_DEATH_STACKS = 100;
	private static final int MIN_RANDOM_STACK_COUNT = 1;
	private static final int MAX_RANDOM_STACK_COUNT = 30;
	private static final int DEFAULT_LOOT_STACKS = 4;
	/**
	 * Zero is allowed, so a setting can turn off loot stacks entirely. The default of 4 lies
	 * inside the 0 to 100 range.
	 */
	private static final int MIN_LOOT_STACKS = 0;
	private static final int MAX_LOOT_STACKS = 100;
	// Komik isimlerin ilk kısmı.
	private static final String[] FUNNY_NAME_PART_ONE = {
			"Patates", "Maydanoz", "Limonlu", "Karpuz", "Terlik",
			"F\u00c4\u00b1nd\u00c4\u00b1k", "Hamsi", "Z\u00c4\u00b1p\u00c4\u00b1r", "Yamuk", "Cilal\u00c4\u00b1"
	};

	// Orta kısım.
	private static final String[] FUNNY_NAME_PART_TWO = {
			"\u00c5\u009e\u00c3\u00b6valye", "Bakan", "M\u00c3\u00bchendis", "Kebap\u00c3\u00a7\u00c4\u00b1", "Komutan",
			"Kahin", "Dedektif", "Muhtar", "Profes\u00c3\u00b6r", "Korsan"
	};

	// Üçüncü kısım: Efendi, Reis, Hazretleri gibi unvanlar.
	private static final String[] FUNNY_NAME_PART_THREE = {
			"Efendi", "Reis", "Hazretleri", "Usta", "Pa\u00c5\u0178a",
			"Junior", "Bey", "Abi", "Han", "Hoca"
	};

	private static final String[] SPECIAL_FUNNY_NAMES = {
			"Masaj Profesyoneli",
			"Jony Sins Baba"
	};
	/**
	 * Tick durations run at 20 ticks per second. For example, 60 is 3 s, 100 is 5 s and 160 is 8
	 * s.
	 */
	private static final long OP_PEARL_COOLDOWN_TICKS = 60L;
	private static final long OP_BOW_MODE_TICKS = 100L;
	private static final long OP_MACE_MODE_TICKS = 80L;
	private static final long OP_ELYTRA_DIVE_COOLDOWN_TICKS = 160L;
	private static final long OP_ELYTRA_DIVE_ASCEND_TICKS = 14L;
	private static final long OP_ELYTRA_DIVE_TOTAL_TICKS = 48L;
	private static final long OP_LAVA_TRAP_COOLDOWN_TICKS = 140L;
	private static final long OP_WEB_TRAP_COOLDOWN_TICKS = 80L;
	private static final long OP_WEB_ESCAPE_COOLDOWN_TICKS = 40L;
	private static final long OP_WIND_CHARGE_COOLDOWN_TICKS = 120L;
	private static final long GOLD_WIND_CHARGE_COOLDOWN_TICKS = 100L;
	private static final long MACE_WIND_CHARGE_COOLDOWN_TICKS = 100L;
	private static final long CRYSTAL_ATTACK_COOLDOWN_TICKS = 30L;
	private static final double CRYSTAL_ATTACK_RANGE = 7.0D;
	/**
	 * This is a squared distance, so 9.0 means 3 blocks.
	 */
	private static final double ARCHER_PANIC_DISTANCE_SQ = 9.0D;
	private static final long ARCHER_POST_SHOT_BACKOFF_TICKS = 24L;
	private static final long BOW_DRAW_TICKS = 12L;
	private static final int DEFAULT_OP_TOTEM_CHARGES = 5;
	private static final int MIN_OP_TOTEM_CHARGES = 0;
	private static final int MAX_OP_TOTEM_CHARGES = 999;
	/**
	 * Values are in health points, where full player health is 20. So 8.0 is four hearts. The
	 * trigger value is lower than the recover value.
	 */
	private static final float OP_TOTEM_TRIGGER_HEALTH = 8.0F;
	private static final float OP_TOTEM_RECOVER_HEALTH = 10.0F;
	private static final float OP_FALL_MACE_TRIGGER = 3.0F;
	private static final String DEFAULT_AI_MODEL = "gpt-5.4";
	private static final String DEFAULT_CLAUDE_MODEL = "claude-sonnet-4-20250514";
	private static final long AI_REQUEST_INTERVAL_TICKS = 40L;
	private static final long LOCAL_AI_DECISION_INTERVAL_TICKS = 10L;
	private static final long LOCAL_AI_TALK_COOLDOWN_TICKS = 80L;
	/**
	 * 20 × 60 = 1200 ticks is one minute, and the maximum of 20 × 180 = 3600 ticks is three
	 * minutes.
	 */
	private static final long MIN_AUTONOMOUS_BUILD_DELAY_TICKS = 20L * 60L;
	private static final long MAX_AUTONOMOUS_BUILD_DELAY_TICKS = 20L * 180L;
	private static final long AUTONOMOUS_BUILD_STEP_INTERVAL_TICKS = 8L;
	private static final int AUTONOMOUS_BUILD_STYLE_COUNT = 20;
	private static final int MIN_AI_TICK_INTERVAL = 1;
	/**
	 * An interval of 1 means every tick, and 20 means once per second.
	 */
	private static final int MAX_AI_TICK_INTERVAL = 20;
	/**
	 * 99 is the largest stack size an item can be given.
	 */
	private static final int SUMMON_ITEM_MAX_COUNT = 99;
	public static final Identifier NPC_SPAWN_HANDLER_ID = Identifier.fromNamespaceAndPath(MOD_ID, "npc_spawn");
	public static final Identifier BALANCE_HANDLER_ID = Identifier.fromNamespaceAndPath(MOD_ID, "balance");
	public static final Identifier NPC_CONTROL_CHEST_HANDLER_ID = Identifier.fromNamespaceAndPath(MOD_ID,
			"npc_control_chest");
	/**
	 * connectTimeout only limits opening the connection. Waiting for a response is not bounded by
	 * it. The client is shared by every request.
	 */
	private static final HttpClient OPENAI_HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();
	/**
	 * These stay null until registerItems runs.
	 */
	private static Item CONFIGURED_SUMMONER_ITEM;
	private static Item RANDOM_SUMMONER_ITEM;
	private static final Map<NpcTier, Item> SUMMON_ITEMS = new HashMap<>();
	private static final Map<UUID, Long> LAST_ATTACK_TICKS = new HashMap<>();
	private static final Map<UUID, Long> ATTACK_DELAY_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> LAST_MISTIMED_SWING_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_PEARL_TICKS = new HashMap<>();
	private static final Map<UUID, Long> BOW_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> ARCHER_BACKOFF_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> BOW_DRAW_RELEASE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> MACE_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> OP_ELYTRA_DIVE_STARTED_AT = new HashMap<>();
	private static final Map<UUID, Long> OP_ELYTRA_DIVE_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_LAVA_TRAP_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_WEB_TRAP_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_WEB_ESCAPE_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_GOLD_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_MACE_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_CRYSTAL_ATTACK_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> OP_TOTEM_REMAINING = new HashMap<>();
	private static final Map<UUID, Integer> CRYSTAL_TOTEM_REMAINING = new HashMap<>();
	private static final Map<UUID, UUID> CRYSTAL_ACTIVE_CRYSTALS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> CRYSTAL_ACTIVE_ANCHORS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_ACTIVE_ANCHOR_DETONATE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_LAST_ANCHOR_PLACE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> MLG_READY_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> WATER_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> WATER_REMOVE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Long> TEMP_LAVA_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> TEMP_LAVA_POSITIONS = new HashMap<>();
	private static final Map<UUID, Long> TEMP_COBWEB_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> TEMP_COBWEB_POSITIONS = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_STAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_WTAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_STRAFE_UNTIL = new HashMap<>();
	private static final Map<UUID, Integer> DIAMOND_STRAFE_DIRECTION = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_WTAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_STRAFE_UNTIL = new HashMap<>();
	private static final Map<UUID, Integer> ADVANCED_STRAFE_DIRECTION = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_CRIT_JUMP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> LAST_HUMAN_AIM_TICKS = new HashMap<>();
	private static final Map<UUID, Float> HUMAN_AIM_YAW_OFFSET = new HashMap<>();
	private static final Map<UUID, Float> HUMAN_AIM_PITCH_OFFSET = new HashMap<>();
	private static final Map<UUID, Long> LAST_DAMAGE_REACTION_TICKS = new HashMap<>();
	/**
	 * These maps are ConcurrentHashMap, unlike the per-NPC combat maps above. That lets them be
	 * read and written from threads other than the server tick, such as pending request futures
	 * completing.
	 */
	private static final Map<UUID, Long> LAST_AI_REQUEST_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, AiDecision> LAST_AI_DECISIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, CompletableFuture<AiDecision>> AI_PENDING_REQUESTS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_LOCAL_AI_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, LocalMindState> LOCAL_MIND = new ConcurrentHashMap<>();
	private static final Map<UUID, BlockPos> AUTONOMOUS_BUILD_ANCHORS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STEPS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_NEXT_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_LAST_STEP_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STYLES = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> AUTONOMOUS_BUILD_ACTIVE = new ConcurrentHashMap<>();

	public static final Map<UUID, NpcSpawnDraft> SPAWN_DRAFTS = new ConcurrentHashMap<>();
	private static final Map<UUID, NpcSpawnDraft> CONFIGURED_NPC_TEMPLATES = new ConcurrentHashMap<>();
	private static final Map<UUID, Map<String, NpcSpawnDraft>> NPC_PROFILES = new ConcurrentHashMap<>();
	private static final Map<UUID, String> SELECTED_NPC_PROFILES = new ConcurrentHashMap<>();
	private static final Map<UUID, String> ACTIVE_PROFILE_EDIT = new ConcurrentHashMap<>();
	private static final Map<UUID, List<ItemStack>> NPC_BACKPACKS = new ConcurrentHashMap<>();
	/**
	 * These are assigned only in registerGui and are null before onInitialize has run.
	 */
	public static ExtendedMenuType<NpcSpawnScreenHandler, Integer> NPC_SPAWN_SCREEN_HANDLER;
	public static ExtendedMenuType<BalanceScreenHandler, Integer> BALANCE_SCREEN_HANDLER;
	public static ExtendedMenuType<NpcControlChestScreenHandler, Integer> NPC_CONTROL_CHEST_SCREEN_HANDLER;
	/**
	 * The tab is built during class initialization, before any item exists. displayItems runs only
	 * when the tab contents are built.
	 */
	private static final CreativeModeTab NPC_ITEM_GROUP = FabricCreativeModeTab.builder()
			.title(Component.translatable("itemGroup." + MOD_ID + ".npc_menu"))
			.icon(() -> new ItemStack(Items.PLAYER_HEAD))
			.displayItems((context, entries) -> {
				// The null checks skip summoner fields that have not been assigned yet.
				if (CONFIGURED_SUMMONER_ITEM != null) {
					entries.accept(CONFIGURED_SUMMONER_ITEM);
				}
				if (RANDOM_SUMMONER_ITEM != null) {
					entries.accept(RANDOM_SUMMONER_ITEM);
				}
				// SUMMON_ITEMS has an entry for every NpcTier only after registerItems has run.
				for (NpcTier tier : NpcTier.battleValues()) {
					entries.accept(SUMMON_ITEMS.get(tier));
				}
			})
			.build();

	@Override
	public void onInitialize() {
		// GUI menus and items are registered before commands and tick handlers are hooked up. This
		// way, anything those handlers open or hand out already exists.
		registerGui();
		registerItems();
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));
		// END_LEVEL_TICK fires at the end of every tick for each loaded level, so tickRandomSpawns
		// runs once per level per tick.
		ServerTickEvents.END_LEVEL_TICK.register(Playersnpcmod::tickRandomSpawns);
		LOGGER.info("playersnpcmod loaded");
	}

	private static void registerGui() {
		// The Integer passed when the menu is opened is sent to the client with VAR_INT and given
		// to the constructor there as data.
		NPC_SPAWN_SCREEN_HANDLER = Registry.register(
				BuiltInRegistries.MENU,
				NPC_SPAWN_HANDLER_ID,
				new ExtendedMenuType<>((syncId, playerInventory, data) -> new NpcSpawnScreenHandler(syncId, playerInventory, data), ByteBufCodecs.VAR_INT)
		);
		BALANCE_SCREEN_HANDLER = Registry.register(
				BuiltInRegistries.MENU,
				BALANCE_HANDLER_ID,
				new ExtendedMenuType<>((syncId, playerInventory, data) -> new BalanceScreenHandler(syncId, playerInventory, data), ByteBufCodecs.VAR_INT)
		);
		NPC_CONTROL_CHEST_SCREEN_HANDLER = Registry.register(
				BuiltInRegistries.MENU,
				NPC_CONTROL_CHEST_HANDLER_ID,
				new ExtendedMenuType<>((syncId, playerInventory, data) -> new NpcControlChestScreenHandler(syncId, playerInventory, data), ByteBufCodecs.VAR_INT)
		);
	}

	private static void registerItems() {
		Identifier configuredSummonerId = Identifier.fromNamespaceAndPath(MOD_ID, "configured_summon");
		ResourceKey<Item> configuredSummonerKey = ResourceKey.create(Registries.ITEM, configuredSummonerId);
		// The ResourceKey set on the properties must match the id the item is registered under.
		CONFIGURED_SUMMONER_ITEM = Registry.register(BuiltInRegistries.ITEM, configuredSummonerId, new ConfiguredNpcSummonerItem(new Item.Properties()
				.setId(configuredSummonerKey)
				.stacksTo(SUMMON_ITEM_MAX_COUNT)));

		Identifier randomSummonerId = Identifier.fromNamespaceAndPath(MOD_ID, "random_summoner");
		ResourceKey<Item> randomSummonerKey = ResourceKey.create(Registries.ITEM, randomSummonerId);
		RANDOM_SUMMONER_ITEM = Registry.register(BuiltInRegistries.ITEM, randomSummonerId, new RandomNpcSummonerItem(new Item.Properties()
				.setId(randomSummonerKey)
				.stacksTo(SUMMON_ITEM_MAX_COUNT)));

		for (NpcTier tier : NpcTier.values()) {
			// Each item id is the tier id plus "_summon". Tier ids must therefore be unique and
			// valid as identifier paths.
			Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, tier.id + "_summon");
			ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
			Item item = Registry.register(BuiltInRegistries.ITEM, id, new PlayerNpcSummonerItem(tier, new Item.Properties()
					.setId(itemKey)
					.stacksTo(SUMMON_ITEM_MAX_COUNT)));
			// Every tier gets an item here. The creative tab looks tiers up in this map.
			SUMMON_ITEMS.put(tier, item);
		}

		// The tab is registered last, after every item it lists.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath(MOD_ID, "npc_menu"), NPC_ITEM_GROUP);
	}

}
