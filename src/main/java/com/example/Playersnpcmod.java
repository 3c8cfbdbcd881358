package com.example;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Main mod class: shared state, registration of screens and summoner items, and the startup hook.
/**
 * Entry class that keeps per-NPC combat state in static maps keyed by the NPC's UUID and asks an
 * external language model for combat decisions.
 */
public class Playersnpcmod implements ModInitializer {

    /**
     * Per-NPC state, created on first use and keyed by UUID. Fear, aggression and confidence stay
     * in 0..1 through clamp01, and Long.MIN_VALUE ticks mean "never".
     */
    private static final class LocalMindState {
        private final Deque<String> memory = new ArrayDeque<>();
        private String strategy = "observe";
        private String lastThought = "";
        private String lastPlayerMessage = "";
        private String lastMessageSpeaker = "";
        private float fear = 0.25F;
        private float aggression = 0.55F;
        private float confidence = 0.5F;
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
	/**
	 * Each identifier is the storage key for one saved-data file. Renaming a namespace or path
	 * leaves the existing world data unread, and defaults are created in its place.
	 */
	private static final Identifier RANDOM_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "random_spawn_settings");
	private static final Identifier DIFFICULTY_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_difficulty");
	private static final Identifier RANGE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_range");
	private static final Identifier COOLDOWN_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "combat_cooldown");
	private static final Identifier ADVANCED_PVP_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "advanced_pvp");
	private static final Identifier LOOT_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "loot_drop");
	/**
	 * These keys identify each saved-data entry in the level's storage, so renaming one means
	 * state saved under the old key is no longer found.
	 */
	private static final Identifier OP_TOTEM_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "op_totem");
	private static final Identifier AI_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "ai_control");
	private static final Identifier BUILD_MODE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "build_mode");
	private static final Identifier PERFORMANCE_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "performance");
	private static final Identifier NAME_VISIBILITY_STATE_KEY = Identifier.fromNamespaceAndPath(MOD_ID, "name_visibility");
	private static final String FACTION_TAG_PREFIX = MOD_ID + ".faction.";
	private static final String ARMY_ROLE_TAG_PREFIX = MOD_ID + ".army.";
	private static final String BEHAVIOR_TAG_PREFIX = MOD_ID + ".behavior.";
	private static final String COMMANDER_TAG = MOD_ID + ".commander";
	/**
	 * Held only in memory: setting or clearing a key never marks any saved data dirty, so keys are
	 * not written with the world. Volatile so a key written by a command is seen by any thread
	 * that reads it.
	 */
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
	private static final HttpClient AI_HTTP_CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();
	/**
	 * These stay null until registerItems runs.
	 */
	private static Item CONFIGURED_SUMMONER_ITEM;
	private static Item RANDOM_SUMMONER_ITEM;
	private static final Map<NpcTier, Item> SUMMON_ITEMS = new HashMap<>();
	/**
	 * Per-NPC combat timers keyed by UUID and measured in game ticks. They live only in memory, so
	 * they reset on restart, unlike the SavedData settings below.
	 */
	private static final Map<UUID, Long> LAST_ATTACK_TICKS = new HashMap<>();
	private static final Map<UUID, Long> ATTACK_DELAY_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> LAST_MISTIMED_SWING_TICKS = new HashMap<>();
	/**
	 * Values in these maps are game ticks. Each *_UNTIL entry holds the tick at which a window
	 * ends, and the window counts as active while that tick is greater than now. A missing entry
	 * reads as 0, so it is inactive for any positive tick.
	 */
	private static final Map<UUID, Long> LAST_PEARL_TICKS = new HashMap<>();
    /**
     * Maps a game-time deadline to an NPC UUID. A missing entry reads as 0, which means bow mode
     * is off.
     */
    private static final Map<UUID, Long> BOW_MODE_UNTIL = new HashMap<>();
    /**
     * Tick until which an archer keeps retreating after a shot. A missing entry counts as 0, which
     * means no backoff.
     */
    private static final Map<UUID, Long> ARCHER_BACKOFF_UNTIL = new HashMap<>();
    /**
     * Tick at which an archer's drawn bow may be released. A missing entry counts as
     * Long.MAX_VALUE, so the bow never counts as ready and shots then depend only on the shot
     * interval.
     */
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
	// Remaining OP totem charges per NPC, keyed by entity UUID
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
    /**
     * Per-NPC build anchor, shown in the free-roam prompt as "unset" when the NPC has none.
     */
    private static final Map<UUID, BlockPos> AUTONOMOUS_BUILD_ANCHORS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STEPS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_NEXT_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_LAST_STEP_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STYLES = new ConcurrentHashMap<>();
    /**
     * A missing entry means the NPC is not building.
     */
    private static final Map<UUID, Boolean> AUTONOMOUS_BUILD_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Holds one pending draft per player UUID. Opening any spawn GUI replaces the previous entry.
     */
    public static final Map<UUID, NpcSpawnDraft> SPAWN_DRAFTS = new ConcurrentHashMap<>();
    /**
     * Holds each player's saved template, keyed by UUID. Entries are written from copy() and
     * handed out through copy(), never as the stored instance.
     */
    private static final Map<UUID, NpcSpawnDraft> CONFIGURED_NPC_TEMPLATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, NpcSpawnDraft>> NPC_PROFILES = new ConcurrentHashMap<>();
    /**
     * Holds profile names, not drafts. The draft is looked up again on use, so a missing profile
     * resolves to null.
     */
    private static final Map<UUID, String> SELECTED_NPC_PROFILES = new ConcurrentHashMap<>();
    /**
     * Holds the profile that the open template GUI will save into. saveConfiguredTemplate removes
     * the entry, so it applies to only one save.
     */
    private static final Map<UUID, String> ACTIVE_PROFILE_EDIT = new ConcurrentHashMap<>();
    /**
     * Stored in memory only. None of the SavedData classes here persist it.
     */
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

    /**
     * The id is what BuildModeState saves. Renaming one makes worlds saved with the old id fall
     * back to HOUSE.
     */
    private enum BuildMode {
        HOUSE("house"),
        TOWER("tower"),
        BRIDGE("bridge"),
        BARRICADE("barricade"),
        ARCHER_PLATFORM("archer-platform"),
        RANDOM("random");

        private final String id;
        private final String translationKey;

        BuildMode(String id) {
            this.id = id;
            this.translationKey = "buildmode.playersnpcmod." + id;
        }

        /**
         * Matches either the id or the enum constant name, ignoring case, so "archer-platform" and
         * "ARCHER_PLATFORM" both give ARCHER_PLATFORM. Null, empty or unknown names give HOUSE.
         */
        private static BuildMode fromName(String name) {
            for (BuildMode mode : values()) {
                if (mode.id.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) return mode;
            }
            return HOUSE;
        }
    }
    /**
     * The id forms both the entity tag and the translation key. Renaming an id leaves NPCs already
     * tagged with the old id reading as DEFAULT.
     */
    private enum NpcBehaviorPreset {
        DEFAULT("default"),
        AGGRESSIVE("aggressive"),
        DEFENSIVE("defensive"),
        BUILDER("builder"),
        ARCHER("archer"),
        RUNNER("runner"),
        BOSS("boss");

        private final String id;
        private final String translationKey;

        NpcBehaviorPreset(String id) {
            this.id = id;
            this.translationKey = "behavior.playersnpcmod." + id;
        }
    }

	/**
	 * Declaration order is the cycle order used by cycleAiMode. VANILLA is the mode that means AI
	 * is disabled.
	 */
	private enum AiMode {
		VANILLA("mode.playersnpcmod.vanilla"),
		LOCAL("mode.playersnpcmod.local"),
		OPENAI("mode.playersnpcmod.openai"),
		CLAUDE("mode.playersnpcmod.claude");

		private final String translationKey;

		private AiMode(String translationKey) {
			this.translationKey = translationKey;
		}
	}

	private enum AiProvider {
		OPENAI,
		CLAUDE
	}

    private enum BattleFaction {
        RED,
        BLUE,
        NATURAL
    }

	private static void registerCommands(
			CommandDispatcher<CommandSourceStack> dispatcher
	) {
		LiteralArgumentBuilder<CommandSourceStack> randomNode =
				Commands.literal("random")
						.then(
								Commands.literal("status")
										.executes(context -> showRandomStatus(context.getSource()))
						)
						.then(buildTeamRandomNode("red", BattleFaction.RED))
						.then(buildTeamRandomNode("blue", BattleFaction.BLUE))
						.then(buildTeamRandomNode("natural", BattleFaction.NATURAL));

		dispatcher.register(
				Commands.literal("playernpc")
						.then(
								Commands.literal("spawn")
										.executes(
												context -> openSpawnGui(
														context.getSource(),
														NpcTier.RED_NAKED
												)
										)
										.then(
												Commands.literal("red")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.RED_NAKED
																)
														)
										)
										.then(
												Commands.literal("blue")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.BLUE_NAKED
																)
														)
										)
										.then(
												Commands.literal("natural")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.NATURAL_NAKED
																)
														)
										)
						)
						.then(
								Commands.literal("configurable")
										.then(
												Commands.literal("edit")
														.executes(
																context -> openConfiguredTemplateGui(
																		context.getSource()
																)
														)
										)
										.then(
												Commands.literal("reset")
														.executes(
																context -> resetConfiguredTemplate(
																		context.getSource()
																)
														)
										)
						)
						.then(
								Commands.literal("profile")
										.then(
												Commands.literal("edit")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> openProfileTemplateGui(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("save")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> saveProfileFromConfigured(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("select")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> selectProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("spawn")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> spawnProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("delete")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> deleteProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("list")
														.executes(
																context -> listProfiles(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("summon")
										.then(buildTeamSpawnNode("red", BattleFaction.RED))
										.then(buildTeamSpawnNode("blue", BattleFaction.BLUE))
										.then(buildTeamSpawnNode("natural", BattleFaction.NATURAL))
						)
						.then(
								Commands.literal("give-naked")
										.then(
												Commands.argument("item", StringArgumentType.word())
														.executes(
																context -> giveItemToNearestNakedNpc(
																		context.getSource(),
																		StringArgumentType.getString(context, "item"),
																		1
																)
														)
														.then(
																Commands.argument("count", IntegerArgumentType.integer(1, 64))
																		.executes(
																				context -> giveItemToNearestNakedNpc(
																						context.getSource(),
																						StringArgumentType.getString(context, "item"),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("skin")
										.then(
												Commands.argument("player_name", StringArgumentType.word())
														.executes(
																context -> setNearestNpcSkin(
																		context.getSource(),
																		StringArgumentType.getString(context, "player_name")
																)
														)
										)
						)
						.then(
								Commands.literal("difficulty")
										.then(
												Commands.literal("status")
														.executes(
																context -> showDifficulty(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("very-easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.VERY_EASY
																				)
																		)
														)
														.then(
																Commands.literal("super-easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.EXTREMELY_EASY
																				)
																		)
														)
														.then(
																Commands.literal("peaceful")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.PEACEFUL
																				)
																		)
														)
														.then(
																Commands.literal("easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.EASY
																				)
																		)
														)
														.then(
																Commands.literal("normal")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.NORMAL
																				)
																		)
														)
														.then(
																Commands.literal("hard")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.HARD
																				)
																		)
														)
														.then(
																Commands.literal("impossible")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.IMPOSSIBLE
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("range")
										.then(
												Commands.literal("status")
														.executes(
																context -> showAttackRange(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("distance", DoubleArgumentType.doubleArg(MIN_ATTACK_RANGE, MAX_ATTACK_RANGE))
																		.executes(
																				context -> setAttackRange(
																						context.getSource(),
																						DoubleArgumentType.getDouble(context, "distance")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("cooldown")
										.then(
												Commands.literal("status")
														.executes(
																context -> showCooldown(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setCooldownEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setCooldownEnabled(
																		context.getSource(),
																		false
																)
														)
										)
						)
						.then(
								Commands.literal("advanced-pvp")
										.then(
												Commands.literal("status")
														.executes(
																context -> showAdvancedPvp(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setAdvancedPvpEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setAdvancedPvpEnabled(
																		context.getSource(),
																		false
																)
														)
										)
						)
						.then(
								Commands.literal("name")
										.then(
												Commands.literal("visibility")
														.then(
																Commands.literal("status")
																		.executes(
																				context -> showNameVisibility(context.getSource())
																		)
														)
														.then(
																Commands.literal("show")
																		.executes(
																				context -> setNameVisibility(
																						context.getSource(),
																						true
																				)
																		)
														)
														.then(
																Commands.literal("hide")
																		.executes(
																				context -> setNameVisibility(
																						context.getSource(),
																						false
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("behavior")
										.then(
												Commands.literal("status")
														.executes(context -> showNearestNpcBehavior(context.getSource()))
										)
										.then(
												Commands.literal("clear")
														.executes(context -> clearNearestNpcBehavior(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("aggressive")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.AGGRESSIVE
																				)
																		)
														)
														.then(
																Commands.literal("defensive")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.DEFENSIVE
																				)
																		)
														)
														.then(
																Commands.literal("builder")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.BUILDER
																				)
																		)
														)
														.then(
																Commands.literal("archer")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.ARCHER
																				)
																		)
														)
														.then(
																Commands.literal("runner")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.RUNNER
																				)
																		)
														)
														.then(
																Commands.literal("boss")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.BOSS
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("commander")
										.then(
												Commands.literal("status")
														.executes(context -> showNearestCommander(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.executes(context -> setNearestCommander(context.getSource(), true))
										)
										.then(
												Commands.literal("clear")
														.executes(context -> setNearestCommander(context.getSource(), false))
										)
						)
						.then(
								Commands.literal("build-mode")
										.then(
												Commands.literal("status")
														.executes(context -> showBuildMode(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("house")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.HOUSE))
														)
														.then(
																Commands.literal("tower")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.TOWER))
														)
														.then(
																Commands.literal("bridge")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.BRIDGE))
														)
														.then(
																Commands.literal("barricade")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.BARRICADE))
														)
														.then(
																Commands.literal("archer-platform")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.ARCHER_PLATFORM))
														)
														.then(
																Commands.literal("random")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.RANDOM))
														)
										)
						)
						.then(
								Commands.literal("performance")
										.then(
												Commands.literal("status")
														.executes(
																context -> showPerformance(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("tick_interval", IntegerArgumentType.integer(MIN_AI_TICK_INTERVAL, MAX_AI_TICK_INTERVAL))
																		.executes(
																				context -> setPerformanceInterval(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "tick_interval")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("control")
										.executes(
												context -> openNpcControlChest(context.getSource())
										)
										.then(
												Commands.literal("chest")
														.executes(
																context -> openNpcControlChest(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("balance")
										.executes(
												context -> showBalance(context.getSource())
										)
										.then(
												Commands.literal("gui")
														.executes(
																context -> openBalanceGui(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("loot")
										.then(
												Commands.literal("status")
														.executes(
																context -> showLootDrops(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setLootDropsEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setLootDropsEnabled(
																		context.getSource(),
																		false
																)
														)
										)
										.then(
												Commands.literal("count")
														.then(
																Commands.argument("count", IntegerArgumentType.integer(MIN_LOOT_STACKS, MAX_LOOT_STACKS))
																		.executes(
																				context -> setLootDropStacks(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("totem")
										.then(
												Commands.literal("status")
														.executes(
																context -> showOpTotemStatus(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("count", IntegerArgumentType.integer(MIN_OP_TOTEM_CHARGES, MAX_OP_TOTEM_CHARGES))
																		.executes(
																				context -> setOpTotemCharges(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("ai")
										.then(Commands.literal("status")
												.executes(context -> showAiStatus(context.getSource())))
										.then(Commands.literal("enable")
												.executes(context -> setAiEnabled(context.getSource(), true)))
										.then(Commands.literal("disable")
												.executes(context -> setAiEnabled(context.getSource(), false)))
										.then(Commands.literal("mode")
												.then(Commands.literal("status")
														.executes(context -> showAiModeStatus(context.getSource())))
												.then(Commands.literal("set")
														.then(Commands.literal("vanilla")
																.executes(context -> setAiMode(context.getSource(), AiMode.VANILLA)))
														.then(Commands.literal("local")
																.executes(context -> setAiMode(context.getSource(), AiMode.LOCAL)))
														.then(Commands.literal("openai")
																.executes(context -> setAiMode(context.getSource(), AiMode.OPENAI)))
														.then(Commands.literal("claude")
																.executes(context -> setAiMode(context.getSource(), AiMode.CLAUDE)))))
										.then(Commands.literal("model")
												.then(Commands.literal("status")
														.executes(context -> showAiModelStatus(context.getSource())))
												.then(Commands.literal("set")
														.then(Commands.argument("model", StringArgumentType.greedyString())
																.executes(context -> setAiModel(
																		context.getSource(),
																		StringArgumentType.getString(context, "model")
																)))))
										.then(Commands.literal("key")
												.then(Commands.literal("status")
														.executes(context -> showAiKeyStatus(context.getSource())))
												.then(Commands.literal("openai")
														.then(Commands.literal("status")
																.executes(context -> showAiKeyStatus(context.getSource(), AiProvider.OPENAI)))
														.then(Commands.literal("set")
																.then(Commands.argument("key", StringArgumentType.greedyString())
																		.executes(context -> setAiKey(
																				context.getSource(),
																				AiProvider.OPENAI,
																				StringArgumentType.getString(context, "key")
																		))))
														.then(Commands.literal("clear")
																.executes(context -> clearAiKey(context.getSource(), AiProvider.OPENAI))))
												.then(Commands.literal("claude")
														.then(Commands.literal("status")
																.executes(context -> showAiKeyStatus(context.getSource(), AiProvider.CLAUDE)))
														.then(Commands.literal("set")
																.then(Commands.argument("key", StringArgumentType.greedyString())
																		.executes(context -> setAiKey(
																				context.getSource(),
																				AiProvider.CLAUDE,
																				StringArgumentType.getString(context, "key")
																		))))
														.then(Commands.literal("clear")
																.executes(context -> clearAiKey(context.getSource(), AiProvider.CLAUDE)))))
										)
						.then(
								Commands.literal("msg")
										.then(
												Commands.argument("message", StringArgumentType.greedyString())
														.executes(
																context -> chatWithNearestNpc(
																		context.getSource(),
																		StringArgumentType.getString(context, "message")
																)
														)
										)
						)
						.then(randomNode)
		);
	}

	private static ArgumentBuilder<CommandSourceStack, ?> buildSpawnCommand(String literal, NpcTier tier) {
		return Commands.literal(literal)
				.executes(context -> spawnTier(context.getSource(), tier, null))
				.then(
						Commands.literal("skin")
								.then(
										Commands.argument("player_name", StringArgumentType.word())
												.executes(
														context -> spawnTier(
																context.getSource(),
																tier,
																StringArgumentType.getString(context, "player_name")
														)
												)
								)
				);
	}

    /**
     * Builds one child per tier family under the given literal. Each child resolves its tier
     * through teamTier for this faction, so the same family names serve every team.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildTeamSpawnNode(String literal, BattleFaction faction) {
        return Commands.literal(literal)
                .then(buildSpawnCommand("naked", teamTier(faction, "naked")))
                .then(buildSpawnCommand("naked_mace", teamTier(faction, "naked_mace")))
                .then(buildSpawnCommand("naked_archer", teamTier(faction, "naked_archer")))
                .then(buildSpawnCommand("leather", teamTier(faction, "leather")))
                .then(buildSpawnCommand("leather_mace", teamTier(faction, "leather_mace")))
                .then(buildSpawnCommand("leather_archer", teamTier(faction, "leather_archer")))
                .then(buildSpawnCommand("gold", teamTier(faction, "gold")))
                .then(buildSpawnCommand("gold_mace", teamTier(faction, "gold_mace")))
                .then(buildSpawnCommand("gold_archer", teamTier(faction, "gold_archer")))
                .then(buildSpawnCommand("iron", teamTier(faction, "iron")))
                .then(buildSpawnCommand("iron_mace", teamTier(faction, "iron_mace")))
                .then(buildSpawnCommand("iron_archer", teamTier(faction, "iron_archer")))
                .then(buildSpawnCommand("chain", teamTier(faction, "chain")))
                .then(buildSpawnCommand("chain_mace", teamTier(faction, "chain_mace")))
                .then(buildSpawnCommand("chain_archer", teamTier(faction, "chain_archer")))
                .then(buildSpawnCommand("copper", teamTier(faction, "copper")))
                .then(buildSpawnCommand("copper_mace", teamTier(faction, "copper_mace")))
                .then(buildSpawnCommand("copper_archer", teamTier(faction, "copper_archer")))
                .then(buildSpawnCommand("diamond", teamTier(faction, "diamond")))
                .then(buildSpawnCommand("diamond_mace", teamTier(faction, "diamond_mace")))
                .then(buildSpawnCommand("diamond_archer", teamTier(faction, "diamond_archer")))
                .then(buildSpawnCommand("netherite", teamTier(faction, "netherite")))
                .then(buildSpawnCommand("netherite_mace", teamTier(faction, "netherite_mace")))
                .then(buildSpawnCommand("netherite_archer", teamTier(faction, "netherite_archer")))
                .then(buildSpawnCommand("op", teamTier(faction, "op")))
                .then(buildSpawnCommand("op_mace", teamTier(faction, "op_mace")))
                .then(buildSpawnCommand("op_archer", teamTier(faction, "op_archer")))
                .then(buildSpawnCommand("ht1_crystal", teamTier(faction, "ht1_crystal")))
                .then(buildSpawnCommand("lt1_crystal", teamTier(faction, "lt1_crystal")))
                .then(buildSpawnCommand("ht2_crystal", teamTier(faction, "ht2_crystal")))
                .then(buildSpawnCommand("lt2_crystal", teamTier(faction, "lt2_crystal")))
                .then(buildSpawnCommand("ht3_crystal", teamTier(faction, "ht3_crystal")))
                .then(buildSpawnCommand("lt3_crystal", teamTier(faction, "lt3_crystal")))
                .then(buildSpawnCommand("ht4_crystal", teamTier(faction, "ht4_crystal")))
                .then(buildSpawnCommand("lt4_crystal", teamTier(faction, "lt4_crystal")))
                .then(buildSpawnCommand("ht5_crystal", teamTier(faction, "ht5_crystal")))
                .then(buildSpawnCommand("lt5_crystal", teamTier(faction, "lt5_crystal")));
    }

    /**
     * A fresh draft for this tier overwrites any pending draft of the player.
     */
    private static int openSpawnGui(CommandSourceStack source, NpcTier tier) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        NpcSpawnDraft draft = new NpcSpawnDraft(tier);
        SPAWN_DRAFTS.put(player.getUUID(), draft);

        player.openMenu(new NpcSpawnScreenFactory(tier));
        return 1;
    }

    private static int openConfiguredTemplateGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Clears any earlier profile edit, so saving from this GUI updates the configured template
        // rather than a stale profile.
        ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);

        SPAWN_DRAFTS.put(player.getUUID(), draft);

        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
        return 1;
    }

    /**
     * With no saved template, the player gets a new draft of fallbackTier. Either way the result
     * is a copy() the caller may change.
     */
    public static NpcSpawnDraft getConfiguredTemplateDraft(UUID playerUuid, NpcTier fallbackTier) {
        NpcSpawnDraft saved = CONFIGURED_NPC_TEMPLATES.get(playerUuid);
        return saved == null ? new NpcSpawnDraft(fallbackTier).copy() : saved.copy();
    }

    public static void saveConfiguredTemplate(ServerPlayer player, NpcSpawnDraft draft) {
        // Removing here makes the profile route one-shot. Without it, every later template save
        // would keep writing into that profile.
        String profileName = ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        if (profileName != null) {
            saveNpcProfile(player, profileName, draft);
            return;
        }
        // Stores draft.copy() rather than the draft still referenced from SPAWN_DRAFTS.
        CONFIGURED_NPC_TEMPLATES.put(player.getUUID(), draft.copy());
        player.sendSystemMessage(Component.translatable("message.playersnpcmod.configured_template_saved"), false);
    }

    private static int resetConfiguredTemplate(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Drops both the saved template and the pending draft, so the next GUI starts from the
        // fallback tier.
        CONFIGURED_NPC_TEMPLATES.remove(player.getUUID());
        SPAWN_DRAFTS.remove(player.getUUID());
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.configured_template_reset"), true);
        return 1;
    }

    private static int openProfileTemplateGui(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // Null, empty and all-space names all normalize to "", so a blank key never reaches a
        // profile map.
        if (profileName.isBlank()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_invalid"));
            return 0;
        }

        NpcSpawnDraft draft = getNpcProfileDraft(player.getUUID(), profileName);
        // A new profile name starts from the player's configured template, or from RED_NAKED if
        // none is saved.
        if (draft == null) {
            draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        }

        // This must be set before the menu opens, because saveConfiguredTemplate reads it to send
        // the save to this profile.
        ACTIVE_PROFILE_EDIT.put(player.getUUID(), profileName);
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_editing", profileName), false);
        return 1;
    }

    private static int saveProfileFromConfigured(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        if (profileName.isBlank()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_invalid"));
            return 0;
        }

        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        saveNpcProfile(player, profileName, draft);
        return 1;
    }

    private static void saveNpcProfile(ServerPlayer player, String profileName, NpcSpawnDraft draft) {
        getProfileMap(player.getUUID()).put(profileName, draft.copy());
        player.sendSystemMessage(Component.translatable("message.playersnpcmod.profile_saved", profileName), false);
    }

    private static int selectProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // A blank name fails here as missing, since blank names are never stored.
        if (getNpcProfileDraft(player.getUUID(), profileName) == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        SELECTED_NPC_PROFILES.put(player.getUUID(), profileName);
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_selected", profileName), true);
        return 1;
    }

    private static int spawnProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        NpcSpawnDraft draft = getNpcProfileDraft(player.getUUID(), profileName);
        if (draft == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        // The spawn point comes from the source position and the player's yaw, and the NPC faces
        // the same yaw.
        Vec3 spawnPos = getFrontSpawnPos(source.getPosition(), player.getYRot());
        int spawned = spawnFromDraftAt(source.getLevel(), draft, spawnPos, player.getYRot());
        // The count spawned is the command result. Success is reported only when at least one NPC
        // appeared.
        if (spawned > 0) {
            source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_spawned", profileName), true);
        }
        return spawned;
    }

    private static int deleteProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // getProfileMap creates an empty map for a player who has none, even when deleting or
        // listing.
        NpcSpawnDraft removed = getProfileMap(player.getUUID()).remove(profileName);
        // The two-argument remove clears the selection only if it names this profile. It runs
        // before the missing check and has no effect then.
        SELECTED_NPC_PROFILES.remove(player.getUUID(), profileName);
        if (removed == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_deleted", profileName), true);
        return 1;
    }

    private static int listProfiles(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Map<String, NpcSpawnDraft> profiles = getProfileMap(player.getUUID());
        if (profiles.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_list_empty"), false);
            return 1;
        }

        List<String> names = new ArrayList<>(profiles.keySet());
        // Keys are already lowercase from normalizeProfileName, so this sort gives the plain
        // alphabetical order.
        names.sort(String::compareToIgnoreCase);
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_list", String.join(", ", names)), false);
        return 1;
    }

    private static NpcSpawnDraft getSelectedProfileDraft(UUID playerUuid) {
        String profileName = SELECTED_NPC_PROFILES.get(playerUuid);
        return profileName == null ? null : getNpcProfileDraft(playerUuid, profileName);
    }

    private static NpcSpawnDraft getNpcProfileDraft(UUID playerUuid, String rawName) {
        String profileName = normalizeProfileName(rawName);
        NpcSpawnDraft draft = getProfileMap(playerUuid).get(profileName);
        // The caller gets a copy(), not the entry held in the profile map.
        return draft == null ? null : draft.copy();
    }

    private static Map<String, NpcSpawnDraft> getProfileMap(UUID playerUuid) {
        // computeIfAbsent creates each player's map at most once, even under concurrent access.
        return NPC_PROFILES.computeIfAbsent(playerUuid, ignored -> new ConcurrentHashMap<>());
    }

    /**
     * Trims, lowercases with Locale.ROOT and turns spaces into hyphens, so "  My Knight " becomes
     * "my-knight". Tabs and other whitespace inside the name are kept.
     */
    private static String normalizeProfileName(String rawName) {
        if (rawName == null) {
            return "";
        }
        return rawName.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /**
     * A tier matches by id, familyId or enum name, ignoring case, and the first one in declaration
     * order wins. Null or unknown input yields RED_NAKED.
     */
    private static NpcTier parseTier(String value) {
        if (value != null) {
            for (NpcTier tier : NpcTier.values()) {
                if (tier.id.equalsIgnoreCase(value) || tier.familyId.equalsIgnoreCase(value) || tier.name().equalsIgnoreCase(value)) {
                    return tier;
                }
            }
        }
        return NpcTier.RED_NAKED;
    }

    private static ArgumentBuilder<CommandSourceStack, ?> buildTeamRandomNode(String literal, BattleFaction faction) {
        return Commands.literal(literal)
                .then(buildRandomTierNode("naked", teamTier(faction, "naked")))
                .then(buildRandomTierNode("naked_mace", teamTier(faction, "naked_mace")))
                .then(buildRandomTierNode("naked_archer", teamTier(faction, "naked_archer")))
                .then(buildRandomTierNode("leather", teamTier(faction, "leather")))
                .then(buildRandomTierNode("leather_mace", teamTier(faction, "leather_mace")))
                .then(buildRandomTierNode("leather_archer", teamTier(faction, "leather_archer")))
                .then(buildRandomTierNode("gold", teamTier(faction, "gold")))
                .then(buildRandomTierNode("gold_mace", teamTier(faction, "gold_mace")))
                .then(buildRandomTierNode("gold_archer", teamTier(faction, "gold_archer")))
                .then(buildRandomTierNode("iron", teamTier(faction, "iron")))
                .then(buildRandomTierNode("iron_mace", teamTier(faction, "iron_mace")))
                .then(buildRandomTierNode("iron_archer", teamTier(faction, "iron_archer")))
                .then(buildRandomTierNode("chain", teamTier(faction, "chain")))
                .then(buildRandomTierNode("chain_mace", teamTier(faction, "chain_mace")))
                .then(buildRandomTierNode("chain_archer", teamTier(faction, "chain_archer")))
                .then(buildRandomTierNode("copper", teamTier(faction, "copper")))
                .then(buildRandomTierNode("copper_mace", teamTier(faction, "copper_mace")))
                .then(buildRandomTierNode("copper_archer", teamTier(faction, "copper_archer")))
                .then(buildRandomTierNode("diamond", teamTier(faction, "diamond")))
                .then(buildRandomTierNode("diamond_mace", teamTier(faction, "diamond_mace")))
                .then(buildRandomTierNode("diamond_archer", teamTier(faction, "diamond_archer")))
                .then(buildRandomTierNode("netherite", teamTier(faction, "netherite")))
                .then(buildRandomTierNode("netherite_mace", teamTier(faction, "netherite_mace")))
                .then(buildRandomTierNode("netherite_archer", teamTier(faction, "netherite_archer")))
                .then(buildRandomTierNode("op", teamTier(faction, "op")))
                .then(buildRandomTierNode("op_mace", teamTier(faction, "op_mace")))
                .then(buildRandomTierNode("op_archer", teamTier(faction, "op_archer")))
                .then(buildRandomTierNode("ht1_crystal", teamTier(faction, "ht1_crystal")))
                .then(buildRandomTierNode("lt1_crystal", teamTier(faction, "lt1_crystal")))
                .then(buildRandomTierNode("ht2_crystal", teamTier(faction, "ht2_crystal")))
                .then(buildRandomTierNode("lt2_crystal", teamTier(faction, "lt2_crystal")))
                .then(buildRandomTierNode("ht3_crystal", teamTier(faction, "ht3_crystal")))
                .then(buildRandomTierNode("lt3_crystal", teamTier(faction, "lt3_crystal")))
                .then(buildRandomTierNode("ht4_crystal", teamTier(faction, "ht4_crystal")))
                .then(buildRandomTierNode("lt4_crystal", teamTier(faction, "lt4_crystal")))
                .then(buildRandomTierNode("ht5_crystal", teamTier(faction, "ht5_crystal")))
                .then(buildRandomTierNode("lt5_crystal", teamTier(faction, "lt5_crystal")));
    }

    /**
     * Both the bare literal and "status" report the current settings. The chance is a percentage
     * from 1 to 100, and the interval runs from 20 to 72000 ticks, which is one second to one hour
     * at 20 ticks per second.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildRandomTierNode(String literal, NpcTier tier) {
        return Commands.literal(literal)
                .executes(context -> showRandomTierStatus(context.getSource(), tier))
                .then(Commands.literal("status").executes(context -> showRandomTierStatus(context.getSource(), tier)))
                .then(Commands.literal("enable").executes(context -> setRandomEnabled(context.getSource(), tier, true)))
                .then(Commands.literal("disable").executes(context -> setRandomEnabled(context.getSource(), tier, false)))
                .then(Commands.literal("chance")
                        .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                                .executes(context -> setRandomChance(context.getSource(), tier, IntegerArgumentType.getInteger(context, "percent")))))
                .then(Commands.literal("interval")
                        .then(Commands.argument("tick", IntegerArgumentType.integer(MIN_INTERVAL, MAX_INTERVAL))
                                .executes(context -> setRandomInterval(context.getSource(), tier, IntegerArgumentType.getInteger(context, "tick")))));
    }

    private static int spawnTier(CommandSourceStack source, NpcTier tier, String skinName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Vec3 spawnPos = getFrontSpawnPos(source.getPosition(), player.getYRot());
        return spawnTierAt(source.getLevel(), tier, spawnPos, player.getYRot(), skinName, source);
    }

    private static class DifficultyState extends SavedData {
        /**
         * The difficulty is saved by its display name. If the field is missing, the NORMAL display
         * name is used.
         */
        private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> state.difficulty.displayName)
        ).apply(instance, DifficultyState::new));

        private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(DIFFICULTY_STATE_KEY, DifficultyState::new, CODEC, null);

        private CombatDifficulty difficulty;

        private DifficultyState() {
            this(CombatDifficulty.NORMAL.displayName);
        }

        private DifficultyState(String difficultyName) {
            this.difficulty = CombatDifficulty.fromName(difficultyName);
        }

        private static DifficultyState get(ServerLevel level) {
            // Creates and registers a default state the first time a level asks. State is read
            // from the level passed in, so values follow whichever level the source or player is
            // in.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class AttackRangeState extends SavedData {
        private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.optionalFieldOf("attackRange", DEFAULT_ATTACK_RANGE).forGetter(state -> state.attackRange)
        ).apply(instance, AttackRangeState::new));

        private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(RANGE_STATE_KEY, AttackRangeState::new, CODEC, null);

        private double attackRange;

        private AttackRangeState() {
            this(DEFAULT_ATTACK_RANGE);
        }

        private AttackRangeState(double attackRange) {
            // Saved or default ranges are forced into 1.5 to 8.0 on load, so a stored 10.0 comes
            // back as 8.0 and a stored 0.5 as 1.5.
            this.attackRange = Math.clamp(attackRange, MIN_ATTACK_RANGE, MAX_ATTACK_RANGE);
        }

        private static AttackRangeState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class AdvancedPvpState extends SavedData {
        private static final Codec<AdvancedPvpState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled)
        ).apply(instance, AdvancedPvpState::new));

        private static final SavedDataType<AdvancedPvpState> TYPE = new SavedDataType<>(ADVANCED_PVP_STATE_KEY, AdvancedPvpState::new, CODEC, null);

        private boolean enabled;

        private AdvancedPvpState() {
            this(false);
        }

        private AdvancedPvpState(boolean enabled) {
            this.enabled = enabled;
        }

        private static AdvancedPvpState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class PerformanceState extends SavedData {
        private static final Codec<PerformanceState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("aiTickInterval", 1).forGetter(state -> state.aiTickInterval)
        ).apply(instance, PerformanceState::new));

        private static final SavedDataType<PerformanceState> TYPE = new SavedDataType<>(PERFORMANCE_STATE_KEY, PerformanceState::new, CODEC, null);

        private int aiTickInterval;

        private PerformanceState() {
            this(1);
        }

        private PerformanceState(int aiTickInterval) {
            // Stored intervals are clamped to 1 to 20 on load, so a hand-edited 0 or a negative
            // value reads back as 1. Keep these bounds equal to the ones in
            // setPerformanceInterval.
            this.aiTickInterval = Math.clamp(aiTickInterval, MIN_AI_TICK_INTERVAL, MAX_AI_TICK_INTERVAL);
        }

        private static PerformanceState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static Vec3 getFrontSpawnPos(Vec3 sourcePos, float yaw) {
        double rad = Math.toRadians(yaw);
        // Uses Minecraft's yaw convention. Yaw 0 puts the spawn 2 blocks toward +Z, and yaw 90
        // puts it 2 blocks toward -X.
        return sourcePos.add(-Math.sin(rad) * 2.0D, 0.0D, Math.cos(rad) * 2.0D);
    }

    /**
     * Returns 1 or 0 as the command result. The source may be null when no feedback is wanted.
     */
    private static int spawnTierAt(ServerLevel level, NpcTier tier, Vec3 spawnPos, float yaw, String skinName, CommandSourceStack source) {
        Mannequin npc = createNpc(level, tier, spawnPos, yaw, skinName);
        if (npc == null) {
            if (source != null) {
                source.sendFailure(Component.translatable("message.playersnpcmod.spawn_failed"));
            }
            return 0;
        }
        level.addFreshEntity(npc);
        if (source != null) {
            source.sendSuccess(() -> skinName == null
                    ? Component.translatable("message.playersnpcmod.spawned", getTierName(tier))
                    : Component.translatable("message.playersnpcmod.spawned_with_skin", getTierName(tier), skinName), true);
        }
        return 1;
    }

    public static void applyEnchantmentToStack(ServerLevel level, ItemStack stack, ResourceKey<Enchantment> key, int levelValue) {
        if (stack.isEmpty()) return;
        stack.enchant(getEnchantment(level, key), levelValue);
    }

    public static void applyAllEnchantments(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return;
        level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            .listElements()
            .forEach(holder -> stack.enchant(holder, holder.value().getMaxLevel()));
    }

    public static void spawnFromDraft(ServerLevel level, ServerPlayer player, NpcSpawnDraft draft) {
        Vec3 spawnPos = getFrontSpawnPos(new Vec3(player.getX(), player.getY(), player.getZ()), player.getYRot());
        spawnFromDraftAt(level, draft, spawnPos, player.getYRot());
    }

    public static int spawnFromDraftAt(ServerLevel level, NpcSpawnDraft draft, Vec3 spawnPos, float yaw) {
        Mannequin npc = createNpc(level, draft.tier(), spawnPos, yaw, null);
        if (npc == null) {
            return 0;
        }
        // The loadout is set before the entity joins the world, and the backpack is recorded only
        // after a successful spawn.
        applyDraftLoadout(level, npc, draft);
        level.addFreshEntity(npc);
        NPC_BACKPACKS.put(npc.getUUID(), draft.backpackSnapshot());
        return 1;
    }

    private static void applyDraftLoadout(ServerLevel level, Mannequin npc, NpcSpawnDraft draft) {
        // Draft slots 0 to 5 map to main hand, off hand, head, chest, legs and feet, in that
        // order.
        npc.setItemSlot(EquipmentSlot.MAINHAND, draft.stack(0));
        npc.setItemSlot(EquipmentSlot.OFFHAND, draft.stack(1));
        npc.setItemSlot(EquipmentSlot.HEAD, draft.stack(2));
        npc.setItemSlot(EquipmentSlot.CHEST, draft.stack(3));
        npc.setItemSlot(EquipmentSlot.LEGS, draft.stack(4));
        npc.setItemSlot(EquipmentSlot.FEET, draft.stack(5));
        // The op family gets the protection set on top of the draft's own items.
        if (draft.tier().familyId.equals("op")) {
            applyProtectionSet(level, npc);
        }
    }

    private static Mannequin createNpc(ServerLevel level, NpcTier tier, Vec3 spawnPos, float yaw, String skinName) {
        // If the mannequin type is not registered, this returns null and callers report failure or
        // return 0.
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("minecraft", "mannequin"));
        Mannequin npc = entityType == null ? null : (Mannequin) entityType.create(level, EntitySpawnReason.COMMAND);
        if (npc == null) {
            return null;
        }
        npc.snapTo(spawnPos.x, spawnPos.y, spawnPos.z, yaw, 0.0F);
        if (isCrystalTier(tier)) {
            npc.setCustomName(createCrystalName(tier, 10));
            npc.addTag(getBattleFactionTag(getBattleFactionForTier(tier)));
        } else if (isBattleTier(tier)) {
            npc.setCustomName(createBattleName(tier));
            npc.addTag(getBattleFactionTag(getBattleFactionForTier(tier)));
        } else {
            npc.setCustomName(Component.literal(getRandomFunnyName(level)));
        }

        applyNameVisibility(level, npc);
        npc.setNoGravity(false);
        npc.addTag(NPC_TAG);
        npc.addTag(getTierTag(tier));
        npc.setSpeed(0.28F);
        if (skinName != null && !skinName.isBlank()) {
            setNpcSkin(npc, skinName);
        }
        if (isBattleTier(tier)) {
            // The role is chosen from the UUID, which the entity already has before it is added to
            // the world.
            npc.addTag(getArmyRoleTag(getArmyRoleForTier(tier, npc.getUUID())));
        }

        // Equipment is applied last, after all tier and role tags are set.
        equipTier(level, npc, tier);
        return npc;
    }

    public static boolean isManagedNpc(Mannequin npc) {
        // This matches the tag added in createNpc.
        return npc.entityTags().contains(NPC_TAG);
    }

    public static void tickNpcAi(ServerLevel level, Mannequin npc) {
        if (!npc.isAlive()) {
            return;
        }

        // Block recovery runs before the throttle check, so it still happens every tick when
        // aiTickInterval is above 1.
        recoverNpcFromBlocks(level, npc);

        int tickInterval = PerformanceState.get(level).aiTickInterval;
        if (tickInterval > 1) {
            // Throttling staggers NPCs by adding the UUID hash to the game time, so they don't all
            // think on the same tick. floorMod keeps the result in 0..interval-1 even when the int
            // sum overflows or goes negative. Example: interval 4, hash 5, time 100 gives 105 mod
            // 4 = 1, so this tick is skipped.
            int offset = npc.getUUID().hashCode() + (int) level.getGameTime();
            if (Math.floorMod(offset, tickInterval) != 0) {
                return;
            }
        }

        LivingEntity target = findPriorityTarget(level, npc);
        AttackRangeState settings = AttackRangeState.get(level);
        CombatDifficulty difficulty = DifficultyState.get(level).difficulty;
        // This is a plain distance, not a squared one; it is squared in the range check below.
        // Example: range 2.6 with no bonus means the NPC closes in until distanceSq is at most
        // 6.76.
        double attackRange = Math.clamp(settings.attackRange + difficulty.rangeBonus, MIN_ATTACK_RANGE, MAX_ATTACK_RANGE);
        long now = level.getGameTime();

        // AI control takes over before the difficulty check, so it also runs on PEACEFUL.
        if (isAiControlEnabled(level)) {
            runFullyAiControlledTick(level, npc, target, now, attackRange);
            return;
        }

        if (difficulty == CombatDifficulty.PEACEFUL) {
            handleFreeRoamBehavior(level, npc, now, attackRange);
            return;
        }

        // hurtTime is read before any movement handlers run this tick.
        boolean damagedRecently = npc.hurtTime > 0;

        if (target == null) {
            handleFreeRoamBehavior(level, npc, now, attackRange);
            return;
        }

        if (AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false)) {
            restoreBuildLoadout(level, npc);
        }

        boolean isOp = hasTierFamily(npc, NpcTier.OP);
        boolean isDiamond = hasTierFamily(npc, NpcTier.DIAMOND);
        boolean isGold = hasTierFamily(npc, NpcTier.GOLD);
        boolean isOpMace = isMaceTier(npc);
        boolean isArcher = isArcherTier(npc);
        boolean isCrystal = isCrystalTier(npc);
        // Advanced PvP movement never applies to archer or crystal tiers, even when it is enabled.
        boolean isAdvancedPvp = AdvancedPvpState.get(level).enabled && !isArcher && !isCrystal;

        double distanceSq = npc.distanceToSqr(target);
        AiDecision aiDecision = getAiDecision(level, npc, target, now, distanceSq, attackRange);
        aiDecision = withBehaviorPresetDecision(level, npc, target, distanceSq, attackRange, aiDecision);
        trackTargetLikePlayer(level, npc, target, difficulty);

        if (isOp) {
            updateOpTotemBehavior(level, npc);
            handleOpEnvironmentBehavior(level, npc, target, now, distanceSq);
            handleOpRangedBehavior(level, npc, target, now, distanceSq);
            handleOpMobilityBehavior(level, npc, target, now, distanceSq);
            if (isOpMace) {
                handleOpElytraDiveBehavior(level, npc, target, now, distanceSq, difficulty);
            }
        }
        if (isGold) {
            handleGoldWindChargeBehavior(level, npc, target, now, distanceSq);
        }
        if (npc.getMainHandItem().is(Items.MACE)) {
            handleGenericMaceWindChargeBehavior(level, npc, target, now, distanceSq);
        }
        if (isDiamond) {
            handleDiamondPvpMovement(level, npc, target, now, distanceSq, damagedRecently);
        }
        if (isAdvancedPvp) {
            handleAdvancedPvpMovement(level, npc, target, now, distanceSq, damagedRecently, attackRange, difficulty);
        }
        // The decision is applied before the crystal and archer returns, so those tiers also act
        // on it.
        applyAiDecision(level, npc, target, now, aiDecision, isOp);

        if (isCrystal) {
            handleCrystalPvpBehavior(level, npc, target, now, distanceSq, difficulty);
            return;
        }

        if (isArcher) {
            handleArcherBehavior(level, npc, target, now, distanceSq, difficulty);
            return;
        }

        // Bow mode is OP-only and lasts while the stored game-time deadline is later than now.
        boolean opBowMode = isOp && BOW_MODE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;

        if (opBowMode) {
            equipOpBow(level, npc);

            if (now % 20L == 0L) {
                shootBow(level, npc, target, difficulty);
            }

            return;
        }

        if (isOp) {
            // Falling more than 3 blocks also switches to the mace.
            boolean needsMace = isMaceModeActive(npc, now) || npc.fallDistance > OP_FALL_MACE_TRIGGER;
            if (needsMace) {
                equipOpMace(level, npc);
            } else {
                restoreOpMainHand(level, npc, isOpMace);
            }
        }

        trackTargetLikePlayer(level, npc, target, difficulty);

        // Outside melee range, approach; inside it, the else branch stops horizontal motion and
        // attacks.
        if (distanceSq > attackRange * attackRange) {
            Vec3 direction = new Vec3(
                    target.getX() - npc.getX(),
                    0.0D,
                    target.getZ() - npc.getZ()
            );

            if (direction.lengthSqr() > 0.0001D) {
                direction = direction.normalize();
                Vec3 moveDirection = direction;
                // 64 is 8 blocks squared, so the faster pace is used only when the target is
                // farther than 8 blocks.
                double moveSpeed = distanceSq > 64.0D ? 0.26D : 0.19D;

                if (aiDecision != null) {
                    // RETREAT is ignored whenever the NPC must keep pressure on the player, so it
                    // keeps advancing.
                    if ("RETREAT".equals(aiDecision.action) && !normalNpcMustPressurePlayer(npc, target)) {
                        moveDirection = direction.scale(-1.0D);
                        moveSpeed = 0.18D;
                    } else if ("STRAFE_LEFT".equals(aiDecision.action) || "STRAFE_RIGHT".equals(aiDecision.action)) {
                        double side = "STRAFE_LEFT".equals(aiDecision.action) ? -1.0D : 1.0D;
                        // (-z, x) is the horizontal direction turned 90 degrees. A 0.7 weight
                        // blends it with the approach direction before normalizing.
                        moveDirection = direction.add(new Vec3(-direction.z, 0.0D, direction.x).scale(0.7D * side)).normalize();
                        moveSpeed += 0.03D;
                    }
                }

                // Only one tap applies per tick. Advanced W-tap wins over diamond S-tap, which
                // wins over diamond W-tap.
                if (isAdvancedPvp && isAdvancedWTapActive(npc, now)) {
                    moveDirection = direction.scale(-0.55D);
                    moveSpeed = 0.17D;
                } else if (isDiamondSTapActive(npc, now)) {
                    moveDirection = direction.scale(-0.6D);
                    moveSpeed = 0.15D;
                } else if (isDiamondWTapActive(npc, now)) {
                    moveSpeed += 0.07D;
                }
                // Strafe bias is added on top of whatever direction the tap logic chose, so it
                // also bends a backward S-tap.
                if (isAdvancedPvp && isAdvancedStrafeActive(npc, now)) {
                    double side = getAdvancedStrafeDirection(npc);
                    moveDirection = moveDirection.add(new Vec3(-direction.z, 0.0D, direction.x).scale(0.18D * side)).normalize();
                    moveSpeed += 0.04D;
                }
                if (isDiamondStrafeActive(npc, now)) {
                    double side = getDiamondStrafeDirection(npc);
                    moveDirection = moveDirection.add(new Vec3(-direction.z, 0.0D, direction.x).scale(0.12D * side)).normalize();
                    moveSpeed += 0.03D;
                }

                Vec3 step = new Vec3(moveDirection.x * moveSpeed, 0.0D, moveDirection.z * moveSpeed);

                if (isBattleArmyNpc(npc)) {
                    step = applyArmyFormationBias(level, npc, direction, step);
                }

                Vec3 movedStep = moveNpcSafely(npc, step, true);

                // This inverts the convention used by getFrontSpawnPos, so the NPC faces along the
                // chase direction rather than the possibly strafed step.
                float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                npc.setYRot(yaw);
                npc.setYBodyRot(yaw);
                npc.setYHeadRot(yaw);
                boolean sprintByAi = aiDecision != null && aiDecision.sprint;
                // Sprinting is always off during an S-tap. Otherwise the NPC sprints beyond 6
                // blocks (36 = 6²), during a W-tap, or when the AI asks for it.
                npc.setSprinting(!isDiamondSTapActive(npc, now) && (distanceSq > 36.0D || isDiamondWTapActive(npc, now) || sprintByAi));

                // Jump when the target is more than 1 block higher, when the step moved less than
                // 0.05 blocks (0.0025 = 0.05²), or when the NPC hit a wall.
                if (npc.onGround() && (target.getY() > npc.getY() + 1.0D || movedStep.horizontalDistanceSqr() < 0.0025D || npc.horizontalCollision)) {
                    npc.jumpFromGround();
                }

                if (aiDecision != null && "JUMP_ATTACK".equals(aiDecision.action) && npc.onGround()) {
                    npc.jumpFromGround();
                }
            }

        } else {
            if (isAdvancedPvp) {
                handleAdvancedCloseRangeMovement(npc, target, now);
            }
            if (aiDecision != null && "RETREAT".equals(aiDecision.action) && !normalNpcMustPressurePlayer(npc, target)) {
                moveWithDirection(level, npc, target, -1.0D, -0.18D, false);
                return;
            }
            if (aiDecision != null && ("STRAFE_LEFT".equals(aiDecision.action) || "STRAFE_RIGHT".equals(aiDecision.action))) {
                moveWithDirection(level, npc, target, "STRAFE_LEFT".equals(aiDecision.action) ? 1.0D : -1.0D, 0.17D, false);
                // While strafing, the code falls through to the stop-and-attack steps only on
                // every 14th tick.
                if (npc.tickCount % 14 != 0) {
                    return;
                }
            }
            // Horizontal velocity is cleared but vertical velocity is kept, so jumps and falls
            // continue.
            npc.setDeltaMovement(0.0D, npc.getDeltaMovement().y, 0.0D);
            npc.setSprinting(isAdvancedPvp && !isAdvancedWTapActive(npc, now));

            if (aiDecision != null && "HOLD".equals(aiDecision.action)) {
                return;
            }

            // Attacks happen on every 10th tick, or at once when the decision is ATTACK.
            if (npc.tickCount % 10 == 0 || (aiDecision != null && "ATTACK".equals(aiDecision.action))) {
                attackTarget(level, npc, target);
            }
        }
    }

    private static boolean isAiControlEnabled(ServerLevel level) {
        AiControlState state = AiControlState.get(level);
        // Requires both the enabled flag and a mode other than VANILLA.
        return state.enabled && state.mode != AiMode.VANILLA;
    }

    private static void runFullyAiControlledTick(
            ServerLevel level,
            Mannequin npc,
            LivingEntity target,
            long now,
            double attackRange
    ) {
        double distanceSq = target == null ? 0.0D : npc.distanceToSqr(target);
        AiDecision decision = getAiDecision(level, npc, target, now, distanceSq, attackRange);
        // If the AI gives no decision, the NPC builds when it has no target and chases when it has
        // one.
        if (decision == null) {
            decision = target == null
                    ? new AiDecision("BUILD_HOUSE", true, "fallback")
                    : new AiDecision("CHASE", true, "fallback");
        }

        if (target == null) {
            // The decision is applied first and then executed as a free-roam action.
            applyFreeRoamAiDecision(level, npc, now, decision);
            executeFreeRoamDecision(level, npc, now, decision);
            return;
        }

        executeCombatAiDecision(level, npc, target, now, attackRange, distanceSq, decision);
    }

    private static void executeFreeRoamDecision(
            ServerLevel level,
            Mannequin npc,
            long now,
            AiDecision decision
    ) {
        switch (decision.action) {
            case "BUILD_HOUSE", "BUILD", "HOUSE" -> tryRunAutonomousBuildStep(level, npc, now);
            case "BREAK_BLOCK" -> breakObstacleInFront(level, npc);
            case "EXPLORE" -> wanderRandomly(npc);
            case "COLLECT" -> moveTowardNearbyDrops(level, npc);
            case "IDLE" -> npc.setSprinting(false);
            // An unknown action falls back to a build step and stops sprinting only if no build
            // step ran.
            default -> {
                if (!tryRunAutonomousBuildStep(level, npc, now)) {
                    npc.setSprinting(false);
                }
            }
        }
    }

	private enum ArmyRole {
		VANGUARD,
		FLANK_LEFT,
		FLANK_RIGHT,
		REAR
	}

	private static void executeCombatAiDecision(ServerLevel level, Mannequin npc, LivingEntity target, long now, double attackRange, double distanceSq, AiDecision aiDecision) {
		CombatDifficulty difficulty = DifficultyState.get(level).difficulty;
		trackTargetLikePlayer(level, npc, target, difficulty);

		// Actions not listed, such as ATTACK and CHASE, use the default branch to attack in range
		// or close in.
		switch (aiDecision.action) {
			case "BUILD_HOUSE", "BUILD", "HOUSE" -> {
				tryRunAutonomousBuildStep(level, npc, now);
				npc.setSprinting(false);
			}
			case "BREAK_BLOCK" -> breakObstacleInFront(level, npc);
			case "EXPLORE" -> wanderRandomly(npc);
			case "COLLECT" -> moveTowardNearbyDrops(level, npc);
			case "RETREAT" -> {
				if (normalNpcMustPressurePlayer(npc, target)) {
					moveWithDirection(level, npc, target, 1.0, 0.20, true);
				} else {
					moveWithDirection(level, npc, target, -1.0, -0.16, false);
				}
			}
			case "STRAFE_LEFT" -> moveWithDirection(level, npc, target, 1.0, 0.18, true);
			case "STRAFE_RIGHT" -> moveWithDirection(level, npc, target, -1.0, 0.18, true);
			case "JUMP_ATTACK" -> {
				if (npc.onGround()) {
					npc.jumpFromGround();
				}
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(level, npc, target);
				}
			}
			case "BOW" -> {
				if (!npc.getMainHandItem().is(Items.BOW) && hasTierFamily(npc, NpcTier.OP)) {
					equipOpBow(level, npc);
				}
				// Fire once per second while holding a bow
				if (npc.getMainHandItem().is(Items.BOW) && now % 20L == 0L) {
					shootBow(level, npc, target, DifficultyState.get(level).difficulty);
				}
			}
			case "PEARL" -> {
				// The threshold is in squared blocks, so the pearl is thrown only beyond 10
				// blocks.
				if (distanceSq > 100.0) {
					throwEnderPearl(level, npc, target);
				}
			}
			case "MACE" -> {
				equipOpMace(level, npc);
				if (npc.onGround() && npc.fallDistance > 3.0) {
					npc.jumpFromGround();
				}
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(level, npc, target);
				}
			}
			case "HOLD" -> npc.setSprinting(false);
			default -> {
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(level, npc, target);
				} else {
					moveWithDirection(level, npc, target, 1.0, 0.20, true);
				}
			}
		}
	}

	private static void moveWithDirection(ServerLevel level, Mannequin npc, LivingEntity target, double sideFactor, double speed, boolean sprint) {
		Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
		if (direction.lengthSqr() < 0.0001) {
			return;
		}
		Vec3 normalized = direction.normalize();
		// (-z, x) is the horizontal perpendicular. Leaning by 0.55 turns the heading about 29
		// degrees, and renormalizing keeps the step exactly at speed, e.g. 0.18 blocks per call.
		// A negative speed steps away from the target.
		Vec3 side = new Vec3(-normalized.z, 0.0, normalized.x).scale(0.55 * sideFactor);
		Vec3 move = normalized.add(side).normalize().scale(speed);
		if (isBattleArmyNpc(npc)) {
			move = applyArmyFormationBias(level, npc, normalized, move);
		}
		if (!hasClearLineOfSight(level, npc, target)) {
			// The wall bypass replaces the whole move, including any formation bias applied just
			// above.
			move = chooseWallBypassMove(level, npc, target, normalized, speed, sideFactor);
		}
		Vec3 moved = moveNpcSafely(npc, move, true);
		// The yaw uses the Minecraft convention where 0 faces +Z, so facing +X gives -90 degrees.
		npc.setYRot((float) Math.toDegrees(Math.atan2(-normalized.x, normalized.z)));
		npc.setYBodyRot(npc.getYRot());
		npc.setYHeadRot(npc.getYRot());
		npc.setSprinting(sprint);
		// A grounded NPC that barely moved or hit a wall jumps, so it can clear one-block ledges
		// on later ticks.
		if (npc.onGround() && (moved.horizontalDistanceSqr() < 0.001 || npc.horizontalCollision)) {
			npc.jumpFromGround();
		}
	}

	private static Vec3 moveNpcSafely(Mannequin npc, Vec3 requestedMove, boolean allowStepUp) {
		Vec3 flatMove = new Vec3(requestedMove.x, 0.0, requestedMove.z);
		if (flatMove.horizontalDistanceSqr() < 0.000001) {
			return Vec3.ZERO;
		}
		Vec3 beforeMove = new Vec3(npc.getX(), npc.getY(), npc.getZ());
		if (canNpcOccupyOffset(npc, flatMove)) {
			npc.move(MoverType.SELF, flatMove);
		} else if (!allowStepUp || !npc.onGround() || !tryNpcStepUp(npc, flatMove)) {
			// Slide along whichever axis is still free
			tryNpcAxisMove(npc, new Vec3(flatMove.x, 0.0, 0.0));
			tryNpcAxisMove(npc, new Vec3(0.0, 0.0, flatMove.z));
		}
		Vec3 moved = new Vec3(npc.getX(), npc.getY(), npc.getZ()).subtract(beforeMove);
		// Horizontal velocity is set to the actual displacement while vertical velocity is kept,
		// so gravity and jumps are undisturbed.
		npc.setDeltaMovement(moved.x, npc.getDeltaMovement().y, moved.z);
		return moved;
	}

	private static Vec3 chooseWallBypassMove(ServerLevel level, Mannequin npc, LivingEntity target, Vec3 normalized, double speed, double sideFactor) {
		Vec3 lateral = new Vec3(-normalized.z, 0.0, normalized.x);
		Vec3[] candidates = new Vec3[] {
			normalized.add(lateral.scale(0.95 * sideFactor)),
			normalized.add(lateral.scale(-0.95 * sideFactor)),
			normalized.add(lateral.scale(0.55 * sideFactor)),
			normalized.add(lateral.scale(-0.55 * sideFactor)),
			lateral.scale(sideFactor),
			lateral.scale(-sideFactor),
			normalized,
			normalized.scale(0.65).add(lateral.scale(0.80 * sideFactor)),
			normalized.scale(0.65).add(lateral.scale(-0.80 * sideFactor))
		};

		// If no candidate fits the bounding box, the NPC still tries the straight move at the
		// requested speed.
		Vec3 bestMove = normalized.scale(speed);
		double bestScore = Double.POSITIVE_INFINITY;
		boolean bestClear = false;
		for (Vec3 candidate : candidates) {
			if (candidate.lengthSqr() < 0.0001) {
				continue;
			}
			Vec3 move = candidate.normalize().scale(speed);
			if (!canNpcOccupyOffset(npc, move)) {
				continue;
			}
			Vec3 futureEye = npc.getEyePosition().add(move);
			boolean clear = hasClearLineOfSightFrom(level, futureEye, target, npc);
			double afterDistance = futureEye.distanceToSqr(target.getEyePosition());
			// A clear candidate gets -12 and a blocked one +12 on the squared eye distance. A
			// clear move about 4.9 blocks farther (24 in squared units) ties with a blocked one.
			double score = afterDistance + (clear ? -12.0 : 12.0);
			// Prefer moves that regain sight of the target; fall back to the closest blocked one
			if (clear && score < bestScore) {
				bestScore = score;
				bestMove = move;
				bestClear = true;
			} else if (!clear && !bestClear && score < bestScore) {
				bestScore = score;
				bestMove = move;
			}
		}
		return bestMove;
	}

	private static boolean tryNpcStepUp(Mannequin npc, Vec3 flatMove) {
		// This checks space a full block up, but the body is lifted only 0.6 and then moved flat.
		Vec3 stepOffset = new Vec3(flatMove.x, 1.0, flatMove.z);
		if (!canNpcOccupyOffset(npc, stepOffset)) {
			return false;
		}
		npc.jumpFromGround();
		npc.move(MoverType.SELF, new Vec3(0.0, 0.6, 0.0));
		npc.move(MoverType.SELF, flatMove);
		return true;
	}

	private static void tryNpcAxisMove(Mannequin npc, Vec3 axisMove) {
		if (axisMove.horizontalDistanceSqr() > 0.000001 && canNpcOccupyOffset(npc, axisMove)) {
			npc.move(MoverType.SELF, axisMove);
		}
	}

	private static boolean canNpcOccupyOffset(Mannequin npc, Vec3 offset) {
		return npc.level().noCollision(npc.getBoundingBox().move(offset));
	}

	private static Vec3 applyArmyFormationBias(ServerLevel level, Mannequin npc, Vec3 normalized, Vec3 move) {
		ArmyRole role = getArmyRole(npc);
		Vec3 side = new Vec3(-normalized.z, 0.0, normalized.x);
		// The original horizontal speed is saved so the biased direction can be rescaled to it,
		// meaning formation only steers and never speeds up or slows down.
		double length = Math.sqrt(move.x * move.x + move.z * move.z);
		Vec3 adjusted = switch (role) {
			case VANGUARD -> move.add(side.scale(0.08 * getArmySideSign(npc)));
			case FLANK_LEFT -> move.add(side.scale(0.32));
			case FLANK_RIGHT -> move.add(side.scale(-0.32));
			case REAR -> normalized.scale(-0.28).add(side.scale(0.10 * getArmySideSign(npc)));
		};
		Mannequin commander = findTeamCommander(level, npc);
		if (commander != null) {
			// Pull toward this role's slot relative to the commander
			Vec3 desiredOffset = switch (role) {
				case VANGUARD -> normalized.scale(2.8).add(side.scale(1.2 * getArmySideSign(npc)));
				case FLANK_LEFT -> side.scale(4.0).add(normalized.scale(0.5));
				case FLANK_RIGHT -> side.scale(-4.0).add(normalized.scale(0.5));
				case REAR -> normalized.scale(-5.0).add(side.scale(2.4 * getArmySideSign(npc)));
			};
			Vec3 desired = new Vec3(commander.getX(), npc.getY(), commander.getZ()).add(desiredOffset);
			Vec3 correction = new Vec3(desired.x - npc.getX(), 0.0, desired.z - npc.getZ());
			// The pull applies only when the NPC is more than about 1.73 blocks (sqrt 3) from its
			// slot, which avoids jitter near the slot.
			if (correction.horizontalDistanceSqr() > 3.0) {
				adjusted = adjusted.add(correction.normalize().scale(0.14));
			}
		}
		if (adjusted.lengthSqr() < 0.0001) {
			return move;
		}
		return adjusted.normalize().scale(length);
	}

	private static Mannequin findTeamCommander(ServerLevel level, Mannequin npc) {
		// Commanders never follow another commander, so their moves get only the role bias.
		if (isCommander(npc)) {
			return null;
		}
		BattleFaction faction = getBattleFaction(npc);
		if (faction == null) {
			return null;
		}
		return level.getEntitiesOfClass(
				Mannequin.class,
				npc.getBoundingBox().inflate(48.0, 16.0, 48.0),
				entity -> entity.isAlive()
					&& entity != npc
					&& isManagedNpc(entity)
					&& isCommander(entity)
					&& getBattleFaction(entity) == faction
			).stream()
			.min((a, b) -> Double.compare(npc.distanceToSqr(a), npc.distanceToSqr(b)))
			.orElse(null);
	}

	private static int getArmySideSign(Mannequin npc) {
		// floorMod keeps negative hash codes in range, giving each UUID a fixed side of +1 or -1.
		return Math.floorMod(npc.getUUID().hashCode(), 2) == 0 ? 1 : -1;
	}

	private static boolean hasClearLineOfSight(ServerLevel level, Mannequin npc, LivingEntity target) {
		return hasClearLineOfSightFrom(level, npc.getEyePosition(), target, npc);
	}

	private static boolean hasClearLineOfSightFrom(ServerLevel level, Vec3 start, LivingEntity target, Mannequin npc) {
		Vec3 end = target.getEyePosition();
		// Only collider shapes block sight; fluids are ignored, and the npc is passed as the clip
		// context entity.
		HitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
		return hit.getType() == HitResult.Type.MISS;
	}

	private static void recoverNpcFromBlocks(ServerLevel level, Mannequin npc) {
		if (level.noCollision(npc.getBoundingBox())) {
			return;
		}

		AABB box = npc.getBoundingBox();
		BlockPos base = BlockPos.containing(npc.getX(), npc.getY(), npc.getZ());
		// Search upward and around for the first free spot
		for (int y = 0; y <= 4; y++) {
			for (int x = -1; x <= 1; x++) {
				for (int z = -1; z <= 1; z++) {
					double safeX = base.getX() + x + 0.5;
					double safeY = base.getY() + y;
					double safeZ = base.getZ() + z + 0.5;
					Vec3 offset = new Vec3(safeX - npc.getX(), safeY - npc.getY(), safeZ - npc.getZ());
					if (level.noCollision(box.move(offset))) {
						npc.snapTo(safeX, safeY, safeZ, npc.getYRot(), npc.getXRot());
						npc.setDeltaMovement(0.0, Math.max(0.0, npc.getDeltaMovement().y), 0.0);
						return;
					}
				}
			}
		}
	}

	private static AiDecision getAiDecision(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq, double attackRange) {
		AiControlState aiState = AiControlState.get(level);
		// Returning null lets callers fall back to preset or default behaviour. LOCAL is answered
		// immediately without the request maps.
		if (!aiState.enabled || aiState.mode == AiMode.VANILLA) {
			return null;
		}

		if (aiState.mode == AiMode.LOCAL) {
			return getLocalAiDecision(level, npc, target, now, distanceSq, attackRange, aiState);
		} else if (aiState.mode == AiMode.OPENAI) {
			if (getOpenAiApiKey().isBlank()) {
				return null;
			}
		} else if (aiState.mode == AiMode.CLAUDE) {
			if (getClaudeApiKey().isBlank()) {
				return null;
			}
		} else {
			return null;
		}

		CompletableFuture<AiDecision> pending = AI_PENDING_REQUESTS.get(npc.getUUID());
		if (pending != null && pending.isDone()) {
			// The finally block drops the finished future even if getNow throws for a failed
			// request, so it never blocks later requests.
			try {
				AiDecision finishedDecision = pending.getNow(null);
				if (finishedDecision != null) {
					LAST_AI_DECISIONS.put(npc.getUUID(), finishedDecision);
				}
			} finally {
				AI_PENDING_REQUESTS.remove(npc.getUUID());
			}
		}

		// Start a new request at most every 40 ticks while none is in flight
		Long lastRequest = LAST_AI_REQUEST_TICKS.get(npc.getUUID());
		// pending was read before the cleanup above, so a request that finished this tick is
		// cleared and a new one may start on the same tick. Requests are at most one per NPC and
		// at least 40 ticks apart.
		if ((pending == null || pending.isDone()) && (lastRequest == null || now - lastRequest >= AI_REQUEST_INTERVAL_TICKS)) {
			LAST_AI_REQUEST_TICKS.put(npc.getUUID(), now);
			AI_PENDING_REQUESTS.put(
				npc.getUUID(),
				aiState.mode == AiMode.CLAUDE
					? requestClaudeDecisionAsync(aiState.model, npc, target, distanceSq, attackRange)
					: requestOpenAiDecisionAsync(aiState.model, npc, target, distanceSq, attackRange)
			);
		}

		// This returns the last finished decision while a newer request runs. It is null until the
		// first request completes with a non-null result, and a null result keeps the older
		// decision.
		return LAST_AI_DECISIONS.get(npc.getUUID());
	}

	private static void handleFreeRoamBehavior(ServerLevel level, Mannequin npc, long now, double attackRange) {
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		if ((preset == NpcBehaviorPreset.BUILDER || preset == NpcBehaviorPreset.BOSS) && tryRunAutonomousBuildStep(level, npc, now)) {
			return;
		}
		if (preset == NpcBehaviorPreset.RUNNER) {
			wanderRandomly(npc);
			return;
		}

		if (tryRunAutonomousBuildStep(level, npc, now)) {
			return;
		}

		// In free roam the request has no target, and distance is passed as 0.
		AiDecision aiDecision = getAiDecision(level, npc, null, now, 0.0, attackRange);
		if (aiDecision == null) {
			aiDecision = getPresetFreeRoamDecision(preset);
		}
		if (aiDecision == null) {
			aiDecision = new AiDecision("EXPLORE", false, "default");
		}
		applyFreeRoamAiDecision(level, npc, now, aiDecision);
	}

	private static AiDecision withBehaviorPresetDecision(ServerLevel level, Mannequin npc, LivingEntity target, double distanceSq, double attackRange, AiDecision existing) {
		// An AI decision always wins, and the preset is used only when a target exists.
		if (existing != null || target == null) {
			return existing;
		}
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		if (preset == NpcBehaviorPreset.DEFAULT) {
			return null;
		}
		double distance = Math.sqrt(distanceSq);
		// A player-pressure rule overrides every non-default preset.
		if (normalNpcMustPressurePlayer(npc, target)) {
			return distance <= attackRange + 0.6 ? new AiDecision("ATTACK", true, "player_priority_pressure") : new AiDecision("CHASE", true, "player_priority_pressure");
		}
		return switch (preset) {
			case DEFAULT -> null;
			case AGGRESSIVE -> distance <= attackRange + 0.6 ? new AiDecision("ATTACK", true, "preset_aggressive") : new AiDecision("CHASE", true, "preset_aggressive");
			case DEFENSIVE -> distance <= attackRange + 1.2 ? new AiDecision("RETREAT", false, "preset_defensive") : new AiDecision(level.getRandom().nextBoolean() ? "STRAFE_LEFT" : "STRAFE_RIGHT", false, "preset_defensive");
			case BUILDER -> distance <= attackRange + 0.5 ? new AiDecision("RETREAT", false, "preset_builder") : new AiDecision("HOLD", false, "preset_builder");
			case ARCHER -> distance < 9.0 ? new AiDecision("RETREAT", false, "preset_archer") : new AiDecision("BOW", false, "preset_archer");
			case RUNNER -> new AiDecision("RETREAT", false, "preset_runner");
			// Order matters here: a far OP-tier NPC pearls first, then it uses the mace while
			// falling more than 3 blocks, then it jump-attacks in range, and otherwise it chases.
			case BOSS -> hasTierFamily(npc, NpcTier.OP) && distance > 12.0 ? new AiDecision("PEARL", true, "preset_boss") : npc.getMainHandItem().is(Items.MACE) && npc.fallDistance > 3.0 ? new AiDecision("MACE", true, "preset_boss") : distance <= attackRange + 1.0 ? new AiDecision("JUMP_ATTACK", true, "preset_boss") : new AiDecision("CHASE", true, "preset_boss");
		};
	}

    private record BlockPlacement(BlockPos pos, BlockState state) {
    }

	private static AiDecision getPresetFreeRoamDecision(NpcBehaviorPreset preset) {
		return switch (preset) {
			// DEFAULT gives null, which callers treat as having no preset action.
			case DEFAULT -> null;
			case AGGRESSIVE, ARCHER -> new AiDecision("EXPLORE", true, "preset_patrol");
			case DEFENSIVE -> new AiDecision("IDLE", false, "preset_guard");
			case BUILDER, BOSS -> new AiDecision("BUILD_HOUSE", true, "preset_build");
			case RUNNER -> new AiDecision("EXPLORE", false, "preset_runner");
		};
	}

	private static void applyAiDecision(ServerLevel level, Mannequin npc, LivingEntity target, long now,
			AiDecision aiDecision, boolean isOp) {
		if (aiDecision == null) {
			return;
		}

		// OP bow mode lasts 60 ticks and does not apply to archer-tier NPCs.
		if ("BOW".equals(aiDecision.action) && isOp && !isArcherTier(npc)) {
			BOW_MODE_UNTIL.put(npc.getUUID(), now + 60);
			equipOpBow(level, npc);
		} else if ("PEARL".equals(aiDecision.action) && isOp) {
			Long lastPearl = LAST_PEARL_TICKS.get(npc.getUUID());
			// A pearl needs a target and has a 60-tick cooldown, which is recorded only when a
			// pearl is thrown.
			if (target != null && (lastPearl == null || now - lastPearl >= OP_PEARL_COOLDOWN_TICKS)) {
				throwEnderPearl(level, npc, target);
				LAST_PEARL_TICKS.put(npc.getUUID(), now);
			}
		} else if ("MACE".equals(aiDecision.action) && isOp) {
			MACE_MODE_UNTIL.put(npc.getUUID(), now + OP_MACE_MODE_TICKS);
			equipOpMace(level, npc);
		}

		// Build actions also make sure a job exists on the combat path, on top of any combat
		// action above.
		if ("BUILD".equals(aiDecision.action) || "BUILD_HOUSE".equals(aiDecision.action)
				|| "HOUSE".equals(aiDecision.action)) {
			ensureAutonomousBuildJob(level, npc, now);
		}
	}

	private static void applyFreeRoamAiDecision(ServerLevel level, Mannequin npc, long now, AiDecision aiDecision) {
		if (aiDecision == null) {
			return;
		}

		if ("BUILD".equals(aiDecision.action) || "BUILD_HOUSE".equals(aiDecision.action)
				|| "HOUSE".equals(aiDecision.action)) {
			if (!tryRunAutonomousBuildStep(level, npc, now)) {
				npc.setSprinting(false);
			}
			return;
		}

		switch (aiDecision.action) {
			case "BREAK_BLOCK" -> breakObstacleInFront(level, npc);
			case "EXPLORE" -> wanderRandomly(npc);
			case "COLLECT" -> moveTowardNearbyDrops(level, npc);
			case "IDLE" -> {
				npc.setSprinting(false);
				// Once every 20 ticks, an idle NPC takes a random wander step.
				if (npc.tickCount % 20 == 0) {
					wanderRandomly(npc);
				}
			}
			default -> {
				if (!tryRunAutonomousBuildStep(level, npc, now)) {
					npc.setSprinting(false);
					if (npc.tickCount % 20 == 0) {
						wanderRandomly(npc);
					}
				}
			}
		}
	}

	private static AiDecision getLocalAiDecision(ServerLevel level, Mannequin npc, LivingEntity target, long now,
			double distanceSq, double attackRange, AiControlState aiState) {
		LocalMindState mind = getLocalMindState(npc);
		updateLocalMind(level, npc, target, now, distanceSq, attackRange, aiState, mind);
		AiDecision decision = target == null
				? decideLocalFreeRoam(level, npc, aiState, mind)
				: decideLocalCombat(level, npc, target, distanceSq, attackRange, aiState, mind);
		LAST_LOCAL_AI_TICKS.put(npc.getUUID(), now);
		// A null decision keeps the previous stored decision.
		if (decision != null) {
			LAST_AI_DECISIONS.put(npc.getUUID(), decision);
		}
		return decision;
	}

	private static AiDecision decideLocalCombat(ServerLevel level, Mannequin npc, LivingEntity target,
			double distanceSq, double attackRange, AiControlState aiState, LocalMindState mind) {
		double distance = Math.sqrt(distanceSq);
		// The divisor is at least 1, so a zero max health cannot divide by zero.
		double healthRatio = npc.getHealth() / Math.max(1.0f, npc.getMaxHealth());
		double targetHealthRatio = target.getHealth() / Math.max(1.0f, target.getMaxHealth());
		boolean targetBlocking = target instanceof Player player && player.isBlocking();
		boolean hasMace = npc.getMainHandItem().is(Items.MACE);
		boolean isOp = hasTierFamily(npc, NpcTier.OP);
		boolean isLightTier = isLightArmorTier(npc);
		boolean canUseBow = hasTierFamily(npc, NpcTier.OP) || npc.getMainHandItem().is(Items.BOW);
		boolean lowHealth = healthRatio < 0.30;
		boolean nearDeath = healthRatio < 0.18 || mind.fear > 0.85f;
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		double pressure = targetHealthRatio - healthRatio;

		double retreatScore = (nearDeath ? 3.5 : 0.0) + (lowHealth ? 2.0 : 0.0)
				+ (isLightTier ? 1.35 : 0.0)
				+ Math.max(0.0, pressure * 2.1)
				+ (distance < attackRange ? (isLightTier ? 1.25 : 0.75) : 0.15)
				+ (npc.hurtTime > 0 ? 0.65 : 0.0);
		// Example with the default mind and the target in reach: 0.55 * 1.3 + 1.9 + 0.5 * 0.8 =
		// 3.015.
		double attackScore = mind.aggression * 1.3 + (distance <= attackRange + 0.5 ? 1.9 : 0.2)
				+ mind.confidence * 0.8 - (isLightTier ? 0.25 : 0.0);
		// The sine term swings strafeScore by ±1 with a period of about 45 ticks (2π / 0.14).
		// Adding the entity id shifts the phase, so NPCs do not strafe in step.
		double strafeScore = 0.55 + Math.sin((level.getGameTime() + npc.getId()) * 0.14)
				+ (distance < 5.0 ? 0.25 : 0.0)
				+ (isLightTier ? 0.30 : 0.0);
		double jumpScore = (npc.onGround() && distance <= attackRange + 1.25 ? 1.0 : 0.0)
				+ (target.getY() > npc.getY() + 1.0 ? 0.85 : 0.0);
		double bowScore = canUseBow && distance > 8.0 ? 1.7 : 0.0;
		double pearlScore = isOp && distance > 12.0 ? 1.5 : 0.0;
		double maceScore = hasMace && npc.fallDistance > 3.0 ? 2.0 : 0.0;
		double shieldBreakScore = targetBlocking && isAxe(npc.getOffhandItem()) ? 1.8 : 0.0;

		// Retreat is pushed to -999 so no later preset bonus can bring it back for this NPC.
		if (normalNpcMustPressurePlayer(npc, target)) {
			retreatScore = -999.0;
			attackScore += 1.15;
			strafeScore += 0.15;
		}

		switch (preset) {
			case AGGRESSIVE -> {
				attackScore += 1.15;
				strafeScore += 0.20;
				retreatScore -= 0.80;
			}
			case DEFENSIVE -> {
				retreatScore += 1.35;
				strafeScore += 0.35;
				attackScore -= 0.35;
			}
			case BUILDER -> {
				retreatScore += 0.85;
				attackScore -= 0.25;
			}
			case ARCHER -> {
				bowScore += 2.15;
				if (distance < 9.0) {
					retreatScore += 1.50;
				}
			}
			case RUNNER -> {
				retreatScore += 3.0;
				attackScore -= 1.0;
			}
			case BOSS -> {
				attackScore += 1.0;
				jumpScore += 0.75;
				pearlScore += 0.65;
				maceScore += 0.90;
				retreatScore -= 0.55;
			}
			case DEFAULT -> {
			}
		}

		// Candidates replace the choice only on a strictly higher score, so ties keep the earlier
		// action in this order: attack, retreat, shield break, strafe, jump, bow, pearl, mace.
		String action = "ATTACK";
		double best = attackScore;
		if (retreatScore > best) {
			action = "RETREAT";
			best = retreatScore;
		}
		if (shieldBreakScore > best) {
			action = "ATTACK";
			best = shieldBreakScore;
		}
		if (strafeScore > best) {
			action = level.getRandom().nextBoolean() ? "STRAFE_LEFT" : "STRAFE_RIGHT";
			best = strafeScore;
		}
		if (jumpScore > best) {
			action = "JUMP_ATTACK";
			best = jumpScore;
		}
		// ARCHER adds to bowScore without checking for a bow, so the canUseBow check is what keeps
		// a bowless archer from choosing BOW.
		if (bowScore > best && canUseBow) {
			action = "BOW";
			best = bowScore;
		}
		// BOSS raises pearlScore even when the NPC is not OP, so isOp is checked again here.
		if (pearlScore > best && isOp) {
			action = "PEARL";
			best = pearlScore;
		}
		if (maceScore > best) {
			action = "MACE";
		}

		boolean sprint = !"RETREAT".equals(action) && !"HOLD".equals(action) && mind.confidence > 0.25f;
		return new AiDecision(action, sprint, "local:" + mind.strategy);
	}

	private static AiDecision decideLocalFreeRoam(ServerLevel level, Mannequin npc, AiControlState aiState,
			LocalMindState mind) {
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		if (preset == NpcBehaviorPreset.BUILDER || preset == NpcBehaviorPreset.BOSS) {
			return new AiDecision("BUILD_HOUSE", true, "local_preset_build");
		}
		if (preset == NpcBehaviorPreset.RUNNER) {
			return new AiDecision("EXPLORE", true, "local_preset_runner");
		}
		if (preset == NpcBehaviorPreset.DEFENSIVE) {
			return new AiDecision("IDLE", false, "local_preset_guard");
		}

		int step = AUTONOMOUS_BUILD_STEPS.getOrDefault(npc.getUUID(), 0);
		// Between build jobs nothing is due, and the NPC hides, collects or explores instead.
		if (("search".equals(mind.strategy) || step < 40) && isAutonomousBuildDue(level, npc, level.getGameTime())) {
			return new AiDecision("BUILD_HOUSE", true, "local_build");
		}
		if ("hide".equals(mind.strategy)) {
			return new AiDecision("IDLE", false, "local_hide");
		}
		// Without high fear, the odds are about 20% sprinting explore, 13% collect and 67% walking
		// explore.
		if (mind.fear > 0.65f && level.getRandom().nextInt(3) == 0) {
			return new AiDecision("COLLECT", true, "local_collect");
		}
		if (level.getRandom().nextInt(5) == 0) {
			return new AiDecision("EXPLORE", true, "local_explore");
		}
		if (level.getRandom().nextInt(6) == 0) {
			return new AiDecision("COLLECT", true, "local_collect");
		}
		return new AiDecision("EXPLORE", false, "local_idle");
	}

	private static boolean tryRunAutonomousBuildStep(ServerLevel level, Mannequin npc, long now) {
		// isAutonomousBuildDue may start a job as a side effect. The result is true even when the
		// step is then throttled or the NPC is still walking.
		if (!isAutonomousBuildDue(level, npc, now) && !AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false)) {
			return false;
		}
		runAutonomousBuildStep(level, npc, now);
		return true;
	}

	private static boolean isAutonomousBuildDue(ServerLevel level, Mannequin npc, long now) {
		if (AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false)) {
			return true;
		}
		long nextTick = AUTONOMOUS_BUILD_NEXT_TICKS.getOrDefault(npc.getUUID(), 0L);
		if (now < nextTick) {
			return false;
		}
		ensureAutonomousBuildJob(level, npc, now);
		return true;
	}

	private static void ensureAutonomousBuildJob(ServerLevel level, Mannequin npc, long now) {
		UUID uuid = npc.getUUID();
		if (AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
			return;
		}
		// The first request only schedules a job, so an NPC starts its first build no sooner than
		// 1200 ticks after this point.
		if (!AUTONOMOUS_BUILD_NEXT_TICKS.containsKey(uuid)) {
			AUTONOMOUS_BUILD_NEXT_TICKS.put(uuid, now + randomBuildDelay(level));
		}
		if (now < AUTONOMOUS_BUILD_NEXT_TICKS.getOrDefault(uuid, Long.MAX_VALUE)) {
			return;
		}

		AUTONOMOUS_BUILD_ACTIVE.put(uuid, true);
		AUTONOMOUS_BUILD_STEPS.put(uuid, 0);
		// Setting 0 rather than removing the entry lets the first step run at once, as long as the
		// game time is at least 8.
		AUTONOMOUS_BUILD_LAST_STEP_TICKS.put(uuid, 0L);
		// The style is in the range 0..19.
		AUTONOMOUS_BUILD_STYLES.put(uuid, level.getRandom().nextInt(AUTONOMOUS_BUILD_STYLE_COUNT));
		AUTONOMOUS_BUILD_ANCHORS.put(uuid, chooseBuildCenter(level, npc));
	}

	private static long randomBuildDelay(ServerLevel level) {
		// nextInt(2401) gives 0..2400, so the delay falls in 1200..3600 ticks inclusive.
		return MIN_AUTONOMOUS_BUILD_DELAY_TICKS + level.getRandom().nextInt((int) (MAX_AUTONOMOUS_BUILD_DELAY_TICKS - MIN_AUTONOMOUS_BUILD_DELAY_TICKS + 1L));
	}

	private static void finishAutonomousBuildJob(ServerLevel level, Mannequin npc) {
		UUID uuid = npc.getUUID();
		AUTONOMOUS_BUILD_ACTIVE.put(uuid, false);
		AUTONOMOUS_BUILD_ANCHORS.remove(uuid);
		// The step goes back to 0 instead of being removed, so decideLocalFreeRoam still sees step
		// < 40 between jobs.
		AUTONOMOUS_BUILD_STEPS.put(uuid, 0);
		AUTONOMOUS_BUILD_LAST_STEP_TICKS.remove(uuid);
		AUTONOMOUS_BUILD_STYLES.remove(uuid);
		AUTONOMOUS_BUILD_NEXT_TICKS.put(uuid, level.getGameTime() + randomBuildDelay(level));
		restoreBuildLoadout(level, npc);
	}

	private static void runAutonomousBuildStep(ServerLevel level, Mannequin npc, long now) {
		UUID uuid = npc.getUUID();
		if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
			ensureAutonomousBuildJob(level, npc, now);
			if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
				return;
			}
		}

		Long lastStep = AUTONOMOUS_BUILD_LAST_STEP_TICKS.get(uuid);
		// At most one build step runs per 8 ticks. The tick is recorded before walking, so an NPC
		// still approaching a placement also moves only once per 8 ticks.
		if (lastStep != null && now - lastStep < AUTONOMOUS_BUILD_STEP_INTERVAL_TICKS) {
			return;
		}
		AUTONOMOUS_BUILD_LAST_STEP_TICKS.put(uuid, now);

		BlockPos center = AUTONOMOUS_BUILD_ANCHORS.computeIfAbsent(uuid, ignored -> chooseBuildCenter(level, npc));
		int style = AUTONOMOUS_BUILD_STYLES.getOrDefault(uuid, 0);
		// The plan is rebuilt from the anchor and style on every step, so the stored step index
		// only points at the same block if createBuildPlan returns the same list for the same
		// center and style.
		List<BlockPlacement> plan = createBuildPlan(level, center, style);
		int step = AUTONOMOUS_BUILD_STEPS.getOrDefault(uuid, 0);

		if (step >= plan.size()) {
			finishAutonomousBuildJob(level, npc);
			return;
		}

		BlockPlacement placement = plan.get(step);
		if (level.getBlockState(placement.pos()).equals(placement.state())) {
			AUTONOMOUS_BUILD_STEPS.put(uuid, step + 1);
			return;
		}

		if (!moveNpcToBuildPlacement(level, npc, placement)) {
			return;
		}

		BlockState currentState = level.getBlockState(placement.pos());
		// A block in the way is cleared on this step and the step index is left unchanged, so the
		// placement happens on a later step. Bedrock is never force-cleared.
		if (!currentState.isAir()) {
			// Clearing swinging first lets the swing animation restart even if one is already
			// playing.
			npc.swinging = false;
			npc.swing(InteractionHand.MAIN_HAND, true);
			boolean destroyed = level.destroyBlock(placement.pos(), true, npc);
			if (!destroyed && !currentState.is(Blocks.BEDROCK)) {
				level.setBlock(placement.pos(), Blocks.AIR.defaultBlockState(), 3);
			}
			level.sendParticles(
					new BlockParticleOption(ParticleTypes.BLOCK, currentState),
					placement.pos().getX() + 0.5,
					placement.pos().getY() + 0.5,
					placement.pos().getZ() + 0.5,
					6,
					0.2,
					0.2,
					0.2,
					0.02);
			return;
		}

		equipBuildBlock(npc, placement.state());
		lookAtBlock(npc, placement.pos());
		swingNpcHand(npc, InteractionHand.MAIN_HAND);
		npc.stopUsingItem();
		level.setBlock(placement.pos(), placement.state(), 3);
		level.sendParticles(
				ParticleTypes.CLOUD,
				placement.pos().getX() + 0.5,
				placement.pos().getY() + 0.5,
				placement.pos().getZ() + 0.5,
				3,
				0.12,
				0.12,
				0.12,
				0.01);
		AUTONOMOUS_BUILD_STEPS.put(uuid, step + 1);
	}

	private static boolean moveNpcToBuildPlacement(ServerLevel level, Mannequin npc, BlockPlacement placement) {
		Vec3 placeCenter = Vec3.atCenterOf(placement.pos());
		double horizontalSq = new Vec3(placeCenter.x - npc.getX(), 0.0, placeCenter.z - npc.getZ())
				.horizontalDistanceSqr();
		double vertical = Math.abs(placeCenter.y - npc.getEyeY());

		// The NPC places from where it stands when it is within √7 ≈ 2.65 blocks horizontally,
		// within 5 blocks of eye height, and the block is in line of sight.
		if (horizontalSq <= 7.0 && vertical <= 5.0 && hasBuildLineOfSight(level, npc, placement.pos())) {
			npc.setSprinting(false);
			return true;
		}

		Vec3 standTarget = findBuildStandTarget(level, npc, placement.pos());
		Vec3 direction = new Vec3(standTarget.x - npc.getX(), 0.0, standTarget.z - npc.getZ());
		// When the stand target is on top of the NPC, turning and moving are skipped.
		if (direction.lengthSqr() > 0.0001) {
			Vec3 normalized = direction.normalize();
			Vec3 moved = moveNpcSafely(npc, normalized.scale(0.15), true);
			// Yaw uses the convention where 0 faces +Z. Example: a direction of (1, 0, 0) gives
			// atan2(-1, 0) = -90°.
			npc.setYRot((float) (Math.toDegrees(Math.atan2(-normalized.x, normalized.z))));
			npc.setYBodyRot(npc.getYRot());
			npc.setYHeadRot(npc.getYRot());
			npc.setSprinting(false);
			// The NPC jumps when it barely moved, bumped into something, or the target block is
			// more than one block above its feet.
			if (npc.onGround() && (moved.horizontalDistanceSqr() < 0.001
					|| npc.horizontalCollision
					|| placement.pos().getY() > npc.getY() + 1.0)) {
				npc.jumpFromGround();
			}
		}

		lookAtBlock(npc, placement.pos());
		equipBuildBlock(npc, placement.state());
		return false;
	}

    private record HousePreset(
            HouseShape shape,
            int width,
            int depth,
            int wallHeight,
            BlockState floor,
            BlockState wall,
            BlockState accent,
            BlockState roof,
            boolean porch,
            boolean chimney,
            boolean windows
    ) {
    }

    private static class BuildModeState extends SavedData {
        /**
         * Persists only the mode id. A missing "mode" field decodes as "house".
         */
        private static final Codec<BuildModeState> CODEC = RecordCodecBuilder.create(
                (instance) -> instance.group(
                        Codec.STRING.optionalFieldOf("mode", BuildMode.HOUSE.id).forGetter((state) -> state.mode.id)
                ).apply(instance, BuildModeState::new)
        );
        private static final SavedDataType<BuildModeState> TYPE =
                new SavedDataType<>(BUILD_MODE_STATE_KEY, BuildModeState::new, CODEC, null);

        private BuildMode mode;

        private BuildModeState() {
            this(BuildMode.HOUSE.id);
        }

        private BuildModeState(final String mode) {
            this.mode = BuildMode.fromName(mode);
        }

        /**
         * Creates and registers a default HOUSE state on first access, so this never returns null
         * for a level.
         */
        private static BuildModeState get(final ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    /**
     * Returns the centre of the nearest cell to the NPC within a 5x3x5 box around buildPos where
     * an NPC could stand: air with a non-air block below. Squared distance is enough for ordering,
     * so no square root. If no cell qualifies, buildPos itself is returned, even if it is solid.
     */
    private static Vec3 findBuildStandTarget(final ServerLevel level, final Mannequin npc, final BlockPos buildPos) {
        BlockPos bestPos = buildPos;
        double bestDistance = Double.MAX_VALUE;

        for (BlockPos testPos : BlockPos.betweenClosedStream(buildPos.offset(-2, -1, -2), buildPos.offset(2, 1, 2)).toList()) {
            if (!level.isEmptyBlock(testPos) || level.isEmptyBlock(testPos.below())) {
                continue;
            }

            final double dx = testPos.getX() + 0.5D - npc.getX();
            final double dy = testPos.getY() - npc.getY();
            final double dz = testPos.getZ() + 0.5D - npc.getZ();
            final double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = testPos;
            }
        }

        return new Vec3(bestPos.getX() + 0.5D, bestPos.getY(), bestPos.getZ() + 0.5D);
    }

    private static boolean hasBuildLineOfSight(final ServerLevel level, final Mannequin npc, final BlockPos buildPos) {
        final Vec3 from = npc.getEyePosition();
        final Vec3 to = Vec3.atCenterOf(buildPos);
        final HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // Counts as visible if the ray hits nothing or its first collider hit lies in the target
        // block. Fluids never block the ray.
        return hit.getType() == HitResult.Type.MISS || BlockPos.containing(hit.getLocation()).equals(buildPos);
    }

    /**
     * Blocks with no item form (asItem gives AIR) leave the hand unchanged. The stack is only
     * replaced when the item differs, so repeated calls do not reset it. Whatever was in the main
     * hand is overwritten.
     */
    private static void equipBuildBlock(final Mannequin npc, final BlockState state) {
        final Item item = state.getBlock().asItem();
        if (item == Items.AIR) {
            return;
        }

        if (!npc.getMainHandItem().is(item)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    private static void lookAtBlock(final Mannequin npc, final BlockPos pos) {
        final Vec3 delta = Vec3.atCenterOf(pos).subtract(npc.getEyePosition());
        final double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Minecraft yaw is 0 toward +Z and grows toward -X, hence atan2(-dx, dz). A target
        // straight at +X gives -90.
        final float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        // Pitch is negative when looking up, so the sign is flipped.
        final float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));

        // Turns by at most 14 degrees per call, so the NPC needs several ticks to face a distant
        // angle. Body and head are snapped to the new yaw.
        npc.setYRot(rotateToward(npc.getYRot(), targetYaw, 14.0F));
        npc.setYBodyRot(npc.getYRot());
        npc.setYHeadRot(npc.getYRot());
        // Pitch steps at most 10 degrees per call and is held within ±75 degrees.
        npc.setXRot(Math.clamp(rotateToward(npc.getXRot(), targetPitch, 10.0F), -75.0F, 75.0F));
    }

    /**
     * Only NPCs with an exact tier that are still holding a block item get their tier gear back.
     * Anything else they hold is kept.
     */
    private static void restoreBuildLoadout(final ServerLevel level, final Mannequin npc) {
        NpcTier tier = getExactNpcTier(npc);
        if (tier == null) {
            return;
        }

        if (npc.getMainHandItem().getItem() instanceof BlockItem) {
            equipTier(level, npc, tier);
        }
    }

    /**
     * Aims 8 blocks ahead along the facing, using the same yaw convention as lookAtBlock: yaw 0
     * gives +8 Z. It then drops up to 10 blocks, stopping 2 above the world floor, until the block
     * below is non-air. If no ground is found, the NPC's own block is used.
     */
    private static BlockPos chooseBuildCenter(final ServerLevel level, final Mannequin npc) {
        final double yawRadians = Math.toRadians(npc.getYRot());
        final double distance = 8.0D;
        final double offsetX = -Math.sin(yawRadians) * distance;
        final double offsetZ = Math.cos(yawRadians) * distance;
        BlockPos center = BlockPos.containing(npc.getX() + offsetX, npc.getY(), npc.getZ() + offsetZ);

        for (int i = 0; i < 10 && center.getY() > level.getMinY() + 2; i++) {
            if (!level.isEmptyBlock(center.below())) {
                return center;
            }

            center = center.below();
        }

        return BlockPos.containing(npc.getX(), npc.getY(), npc.getZ());
    }

    /**
     * Always sizes the cleared box from a house preset, whatever build mode is active. For width
     * 7, halfWidth is 3 and x spans center-4..center+4, 9 columns. Height runs from the floor up
     * to wallHeight+4 above it. Flag 3 updates neighbours and sends the change to clients.
     */
    private static void clearBuildSite(final ServerLevel level, final BlockPos center, final int style) {
        // An out-of-range style uses the first or last preset rather than throwing.
        final HousePreset preset = HOUSE_PRESETS[Math.clamp(style, 0, HOUSE_PRESETS.length - 1)];
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth - 1;
        final int maxX = center.getX() + halfWidth + 1;
        final int minZ = center.getZ() - halfDepth - 1;
        final int maxZ = center.getZ() + halfDepth + 1;
        final int floorY = center.getY();
        final int maxY = floorY + preset.wallHeight + 4;

        for (int x = minX; x <= maxX; x++) {
            for (int y = floorY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    private static List<BlockPlacement> createBuildPlan(final ServerLevel level, final BlockPos center, final int style) {
        BuildMode mode = BuildModeState.get(level).mode;
        // RANDOM is resolved from style, not a random source, so the same style always gives the
        // same structure. floorMod keeps negative styles in range.
        if (mode == BuildMode.RANDOM) {
            final BuildMode[] choices = new BuildMode[]{
                    BuildMode.HOUSE,
                    BuildMode.TOWER,
                    BuildMode.BRIDGE,
                    BuildMode.BARRICADE,
                    BuildMode.ARCHER_PLATFORM
            };
            mode = choices[Math.floorMod(style, choices.length)];
        }

        return switch (mode) {
            // RANDOM cannot reach here after the remap above. It is listed so the switch stays
            // exhaustive.
            case HOUSE, RANDOM -> createHousePlan(center, style);
            case TOWER -> buildWatchTowerPlan(center, style);
            case BRIDGE -> buildBridgePlan(center, style);
            case BARRICADE -> buildBarricadePlan(center, style);
            case ARCHER_PLATFORM -> buildArcherPlatformPlan(center, style);
        };
    }

    /**
     * A 5x5 tower with a floor at y and walls on the ring up to y+6. Each side has a one-block gap
     * at mid-width on level 3. The 3x3 interior gets a second floor at y+6, and the ring gets a
     * fence at y+7. No doorway is left.
     */
    private static List<BlockPlacement> buildWatchTowerPlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState wall = style % 2 == 0 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        final BlockState floor = Blocks.OAK_PLANKS.defaultBlockState();
        final BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        final int y = center.getY();
        final int minX = center.getX() - 2;
        final int maxX = center.getX() + 2;
        final int minZ = center.getZ() - 2;
        final int maxZ = center.getZ() + 2;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                plan.add(new BlockPlacement(new BlockPos(x, y, z), floor));
                final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                for (int h = 1; h <= 6; h++) {
                    final boolean windowGap = h == 3 && ((x == center.getX() && (z == minZ || z == maxZ)) || (z == center.getZ() && (x == minX || x == maxX)));
                    if (edge && !windowGap) {
                        plan.add(new BlockPlacement(new BlockPos(x, y + h, z), wall));
                    }
                }

                if (edge) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 7, z), fence));
                } else {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 6, z), floor));
                }
            }
        }

        return plan;
    }

    /**
     * A deck 15 long in x and 3 wide in z, with fence rails at z±2. For x in -7..7, floorMod(x, 4)
     * == 0 picks x = -4, 0 and 4. There, logs run 3 blocks down under the outer deck rows.
     */
    private static List<BlockPlacement> buildBridgePlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState deck = style % 2 == 0 ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
        final BlockState rail = Blocks.OAK_FENCE.defaultBlockState();
        final BlockState support = Blocks.OAK_LOG.defaultBlockState();
        final int y = center.getY();

        for (int x = -7; x <= 7; x++) {
            for (int z = -1; z <= 1; z++) {
                plan.add(new BlockPlacement(center.offset(x, 0, z), deck));
            }

            plan.add(new BlockPlacement(center.offset(x, 1, -2), rail));
            plan.add(new BlockPlacement(center.offset(x, 1, 2), rail));

            if (Math.floorMod(x, 4) == 0) {
                for (int sy = y - 1; sy >= y - 3; sy--) {
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, sy, center.getZ() - 1), support));
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, sy, center.getZ() + 1), support));
                }
            }
        }

        return plan;
    }

    /**
     * A wall along x from -5 to 5, two base blocks plus a slab high. It is open at x = -1 and x =
     * 1, leaving a centre segment at x = 0. Two-high stakes stand at |x| = 2 and 5 on the z-1
     * side. Dirt lines the z+1 side at floor level.
     */
    private static List<BlockPlacement> buildBarricadePlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState base = style % 2 == 0 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
        final BlockState top = style % 2 == 0 ? Blocks.STONE_BRICK_SLAB.defaultBlockState() : Blocks.OAK_SLAB.defaultBlockState();
        final BlockState stake = Blocks.OAK_LOG.defaultBlockState();
        final int y = center.getY();

        for (int x = -5; x <= 5; x++) {
            final boolean gap = Math.abs(x) == 1;
            if (!gap) {
                plan.add(new BlockPlacement(center.offset(x, 0, 0), base));
                plan.add(new BlockPlacement(center.offset(x, 1, 0), base));
                plan.add(new BlockPlacement(center.offset(x, 2, 0), top));
            }

            if (Math.abs(x) == 5 || Math.abs(x) == 2) {
                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y, center.getZ() - 1), stake));
                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y + 1, center.getZ() - 1), stake));
            }

            plan.add(new BlockPlacement(center.offset(x, 0, 1), Blocks.DIRT.defaultBlockState()));
        }

        return plan;
    }

    /**
     * The deck sits 4 above the floor. Corner posts run up to and including the deck level, so
     * those four positions get both a post and a later deck entry. The fence ring leaves (0, -2)
     * open.
     */
    private static List<BlockPlacement> buildArcherPlatformPlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState deck = style % 2 == 0 ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.BAMBOO_PLANKS.defaultBlockState();
        final BlockState post = style % 2 == 0 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.BAMBOO_BLOCK.defaultBlockState();
        final BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        final int topY = center.getY() + 4;

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                final boolean corner = Math.abs(x) == 2 && Math.abs(z) == 2;
                if (corner) {
                    for (int y = center.getY(); y <= topY; y++) {
                        plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y, center.getZ() + z), post));
                    }
                }

                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, topY, center.getZ() + z), deck));

                final boolean border = Math.abs(x) == 2 || Math.abs(z) == 2;
                if (border && !(x == 0 && z == -2)) {
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, topY + 1, center.getZ() + z), fence));
                }
            }
        }

        // Steps rise one block per block of z up to the deck's edge under the fence opening:
        // (0,0,-6), (0,1,-5), (0,2,-4), (0,3,-3).
        for (int i = 0; i < 4; i++) {
            plan.add(new BlockPlacement(center.offset(0, i, -6 + i), Blocks.OAK_PLANKS.defaultBlockState()));
        }

        return plan;
    }

    private static List<BlockPlacement> createHousePlan(final BlockPos center, final int style) {
        final HousePreset preset = HOUSE_PRESETS[Math.clamp(style, 0, HOUSE_PRESETS.length - 1)];

        return switch (preset.shape) {
            case RECT -> buildRectHouse(center, preset);
            case LONG -> buildLongHouse(center, preset);
            case L_SHAPE -> buildLHouse(center, preset);
            case TOWER -> buildTowerHouse(center, preset);
            case COURTYARD -> buildCourtyardHouse(center, preset);
            case CROSS -> buildCrossHouse(center, preset);
        };
    }

    private static List<BlockPlacement> buildRectHouse(final BlockPos center, final HousePreset preset) {
        return buildOutlineHouse(center, preset, false, false, false);
    }

    private static List<BlockPlacement> buildLongHouse(final BlockPos center, final HousePreset preset) {
        return buildOutlineHouse(center, preset, true, false, false);
    }

    private static List<BlockPlacement> buildLHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = buildOutlineHouse(center, preset, false, true, false);
        addPorch(plan, center, preset);
        return plan;
    }

    private static List<BlockPlacement> buildTowerHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = buildOutlineHouse(center, preset, false, false, true);
        addTowerRoof(plan, center, preset);
        return plan;
    }

    /**
     * The perimeter is wall from floor to y+2. The interior at y+1 is filled with accent except
     * the centre block. The single roof layer comes from addFlatRoof at height 3.
     */
    private static List<BlockPlacement> buildCourtyardHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                final BlockState state = edge ? preset.wall : preset.floor;
                plan.add(new BlockPlacement(new BlockPos(x, y, z), state));
                if (edge) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.wall));
                    plan.add(new BlockPlacement(new BlockPos(x, y + 2, z), preset.wall));
                }
            }
        }

        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                if (x == center.getX() && z == center.getZ()) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.accent));
            }
        }

        addFlatRoof(plan, center, preset, 3);
        return plan;
    }

    private static List<BlockPlacement> buildCrossHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        // Arms reach width/2 from the centre, with at least 1. Width 7 gives a plus 7 blocks
        // across. Windows use the bounding square of the arms.
        final int arm = Math.max(1, preset.width / 2);
        final int minX = center.getX() - arm;
        final int maxX = center.getX() + arm;
        final int minZ = center.getZ() - arm;
        final int maxZ = center.getZ() + arm;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                final boolean arms = x == center.getX() || z == center.getZ();
                if (!arms) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.floor));
                plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.wall));
                plan.add(new BlockPlacement(new BlockPos(x, y + 2, z), preset.wall));
                plan.add(new BlockPlacement(new BlockPos(x, y + 3, z), preset.roof));
            }
        }

        addWindows(plan, center, preset, minX, maxX, minZ, maxZ, y);
        return plan;
    }

    /**
     * width/2 on both sides means an even width still yields an odd span. Width 6 gives 7 blocks.
     * longHouse adds 2 to width only.
     */
    private static List<BlockPlacement> buildOutlineHouse(final BlockPos center, final HousePreset preset, final boolean longHouse, final boolean lShape, final boolean tower) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        final int width = preset.width + (longHouse ? 2 : 0);
        final int depth = preset.depth;
        final int halfWidth = width / 2;
        final int halfDepth = depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The L shape drops the quadrant with both x and z greater than the centre. Wall
                // placement still only looks at the outer bounds.
                final boolean inside = !lShape || x <= center.getX() || z <= center.getZ();
                if (!inside) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.floor));
                for (int h = 1; h <= preset.wallHeight; h++) {
                    // The tower variant adds a full-height interior column at (center+2, center).
                    final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ || (tower && x == center.getX() + 2 && z == center.getZ());
                    // Leaves a two-high opening in the middle of the minZ wall.
                    final boolean doorway = z == minZ && x == center.getX() && h <= 2;
                    if (edge && !doorway) {
                        // Wall blocks one step in from a corner get the accent block at height 2.
                        // For example, (minX+1, minZ) or (minX, minZ+1).
                        final BlockState state = h == 2 && (x == minX + 1 || x == maxX - 1 || z == minZ + 1 || z == maxZ - 1) ? preset.accent : preset.wall;
                        plan.add(new BlockPlacement(new BlockPos(x, y + h, z), state));
                    }
                }
            }
        }

        // Window and roof entries are appended after the wall entries, so they come later in the
        // list for any shared position.
        addWindows(plan, center, preset, minX, maxX, minZ, maxZ, y);
        // The roof sits directly on top of the walls and is flat, one layer thick.
        addRoof(plan, center, preset, minX, maxX, minZ, maxZ, y + preset.wallHeight + 1);

        if (preset.chimney) {
            addChimney(plan, center, preset, maxX, maxZ, y);
        }

        if (preset.porch) {
            addPorch(plan, center, preset);
        }

        return plan;
    }

    /**
     * Covers every x,z in the given bounds, whatever the house shape.
     */
    private static void addRoof(final List<BlockPlacement> plan, final BlockPos center, final HousePreset preset, final int minX, final int maxX, final int minZ, final int maxZ, final int y) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.roof));
            }
        }
    }

    /**
     * Layers from 3 up to height-1 are accent and the top layer is roof. A height below 3 adds
     * nothing.
     */
    private static void addFlatRoof(final List<BlockPlacement> plan, final BlockPos center, final HousePreset preset, final int height) {
        final int y = center.getY();
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int h = 3; h <= height; h++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + h, z), h == height ? preset.roof : preset.accent));
                }
            }
        }
    }

    private enum HouseShape {
        RECT,
        LONG,
        L_SHAPE,
        TOWER,
        COURTYARD,
        CROSS
    }

    /**
     * Each entry gives shape, width, depth, wall height, floor, wall, accent and roof blocks, then
     * the porch, chimney and window flags. Towers and some stone or nether presets have windows
     * switched off.
     */
    private static final HousePreset[] HOUSE_PRESETS = {
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.LONG, 7, 5, 3, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.BIRCH_LOG.defaultBlockState(), Blocks.BIRCH_SLAB.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.L_SHAPE, 6, 6, 3, Blocks.ACACIA_PLANKS.defaultBlockState(), Blocks.ACACIA_PLANKS.defaultBlockState(), Blocks.ACACIA_LOG.defaultBlockState(), Blocks.ACACIA_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 7, 7, 4, Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_SLAB.defaultBlockState(), false, true, true),
            new HousePreset(HouseShape.TOWER, 5, 5, 4, Blocks.COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.LONG, 8, 4, 3, Blocks.BRICKS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(), Blocks.BRICK_SLAB.defaultBlockState(), Blocks.BRICKS.defaultBlockState(), true, true, true),
            new HousePreset(HouseShape.RECT, 7, 7, 3, Blocks.SANDSTONE.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(), Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.RECT, 7, 7, 3, Blocks.RED_SANDSTONE.defaultBlockState(), Blocks.RED_SANDSTONE.defaultBlockState(), Blocks.CUT_RED_SANDSTONE.defaultBlockState(), Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.TOWER, 5, 5, 5, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(), Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState(), false, true, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.QUARTZ_BLOCK.defaultBlockState(), Blocks.QUARTZ_BLOCK.defaultBlockState(), Blocks.QUARTZ_PILLAR.defaultBlockState(), Blocks.SMOOTH_QUARTZ.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.COURTYARD, 7, 7, 3, Blocks.MUD_BRICKS.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState(), Blocks.PACKED_MUD.defaultBlockState(), Blocks.MUD_BRICK_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.TOWER, 4, 4, 6, Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.TUFF.defaultBlockState(), Blocks.POLISHED_TUFF_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE_WALL.defaultBlockState(), Blocks.COBBLESTONE_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.L_SHAPE, 7, 5, 3, Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.CHERRY_LOG.defaultBlockState(), Blocks.CHERRY_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 6, 6, 3, Blocks.BAMBOO_MOSAIC.defaultBlockState(), Blocks.BAMBOO_MOSAIC.defaultBlockState(), Blocks.BAMBOO_BLOCK.defaultBlockState(), Blocks.BAMBOO_MOSAIC_SLAB.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.WARPED_PLANKS.defaultBlockState(), Blocks.WARPED_PLANKS.defaultBlockState(), Blocks.WARPED_STEM.defaultBlockState(), Blocks.WARPED_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.CRIMSON_PLANKS.defaultBlockState(), Blocks.CRIMSON_PLANKS.defaultBlockState(), Blocks.CRIMSON_STEM.defaultBlockState(), Blocks.CRIMSON_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.LONG, 9, 3, 3, Blocks.JUNGLE_PLANKS.defaultBlockState(), Blocks.JUNGLE_PLANKS.defaultBlockState(), Blocks.JUNGLE_LOG.defaultBlockState(), Blocks.JUNGLE_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.CROSS, 7, 7, 4, Blocks.MANGROVE_PLANKS.defaultBlockState(), Blocks.MANGROVE_PLANKS.defaultBlockState(), Blocks.MANGROVE_LOG.defaultBlockState(), Blocks.MANGROVE_SLAB.defaultBlockState(), true, false, true)
    };

    // Hollow 3x3 spire on top of the walls, closed by a cap layer at the top.
    private static void addTowerRoof(List<BlockPlacement> plan, BlockPos center, HousePreset preset) {
        int floorY = center.getY();
        int minX = center.getX() - 1;
        int maxX = center.getX() + 1;
        int minZ = center.getZ() - 1;
        int maxZ = center.getZ() + 1;
        // Spire layers run from wallHeight+1 to wallHeight+4 above the floor. The lower three
        // layers place only the 8-block ring, and the top layer fills all 9 blocks. With
        // wallHeight 4, that is y 5 to 8: 3 × 8 + 9 = 33 placements.
        for (int y = preset.wallHeight + 1; y <= preset.wallHeight + 4; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || z == minZ || z == maxZ || y == preset.wallHeight + 4) {
                        plan.add(new BlockPlacement(new BlockPos(x, floorY + y, z), preset.roof));
                    }
                }
            }
        }
    }

    private static void addPorch(List<BlockPlacement> plan, BlockPos center, HousePreset preset) {
        int floorY = center.getY();
        int minX = center.getX() - 1;
        int maxX = center.getX() + 1;
        // The porch row sits one block outside the wall on the low-z side. With integer division,
        // depth 5 gives z = centerZ - 3. It is three blocks wide, with the accent block at floor
        // level and the wall block above it.
        int z = center.getZ() - (preset.depth / 2) - 1;
        for (int x = minX; x <= maxX; x++) {
            plan.add(new BlockPlacement(new BlockPos(x, floorY, z), preset.accent));
            plan.add(new BlockPlacement(new BlockPos(x, floorY + 1, z), preset.wall));
        }
    }

    private static void addChimney(List<BlockPlacement> plan, BlockPos center, HousePreset preset,
                                   int maxX, int maxZ, int floorY) {
        // The chimney column is one block in from the max-x, max-z corner. It rises from floorY+1
        // to wallHeight+2, which is two blocks above the wall top.
        int x = maxX - 1;
        int z = maxZ - 1;
        for (int y = 1; y <= preset.wallHeight + 2; y++) {
            plan.add(new BlockPlacement(new BlockPos(x, floorY + y, z), preset.accent));
        }
    }

    private static void addWindows(List<BlockPlacement> plan, BlockPos center, HousePreset preset,
                                   int minX, int maxX, int minZ, int maxZ, int floorY) {
        // Presets with windows off get no glass at all.
        if (!preset.windows) {
            return;
        }
        int midX = center.getX();
        int midZ = center.getZ();
        // There are six panes, all at floorY+2: two on each z wall at midX±1, and one on each x
        // wall at midZ-1.
        plan.add(new BlockPlacement(new BlockPos(midX - 1, floorY + 2, minZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new BlockPos(midX + 1, floorY + 2, minZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new BlockPos(midX - 1, floorY + 2, maxZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new BlockPos(midX + 1, floorY + 2, maxZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new BlockPos(minX, floorY + 2, midZ - 1), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new BlockPos(maxX, floorY + 2, midZ - 1), Blocks.GLASS.defaultBlockState()));
    }

    private static void breakObstacleInFront(ServerLevel level, Mannequin npc) {
        // Turns yaw into a horizontal unit vector with x = -sin and z = cos. For example, yaw 0
        // gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        Vec3 look = new Vec3(-Math.sin(Math.toRadians(npc.getYRot())), 0.0, Math.cos(Math.toRadians(npc.getYRot())));
        // Looks one block ahead at feet and head height and breaks only blocks that are not air,
        // dropping their items.
        BlockPos feet = BlockPos.containing(npc.getX() + look.x, npc.getY(), npc.getZ() + look.z);
        BlockPos head = feet.above();
        if (!level.getBlockState(feet).isAir()) {
            level.destroyBlock(feet, true, npc);
        }
        if (!level.getBlockState(head).isAir()) {
            level.destroyBlock(head, true, npc);
        }
    }

    private static void wanderRandomly(Mannequin npc) {
        // The heading turns 37 degrees every tick. For example, tickCount 10 gives 370 % 360 = 10
        // degrees. Each call moves 0.08 blocks that way.
        double angle = Math.toRadians((npc.tickCount * 37) % 360);
        Vec3 step = new Vec3(Math.cos(angle) * 0.08D, 0.0D, Math.sin(angle) * 0.08D);
        moveNpcSafely(npc, step, true);
        npc.setSprinting(false);
    }

    private static void moveTowardNearbyDrops(ServerLevel level, Mannequin npc) {
        // Searches 8 blocks out horizontally and 4 vertically, then picks the living item with the
        // smallest squared distance.
        ItemEntity item = level.getEntitiesOfClass(
                        ItemEntity.class,
                        npc.getBoundingBox().inflate(8.0D, 4.0D, 8.0D),
                        Entity::isAlive
                ).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(npc), b.distanceToSqr(npc)))
                .orElse(null);
        // With no drop nearby, the NPC wanders instead.
        if (item == null) {
            wanderRandomly(npc);
            return;
        }
        Vec3 direction = new Vec3(item.getX() - npc.getX(), 0.0, item.getZ() - npc.getZ());
        // Already standing horizontally on the item, so there is no direction to normalize.
        if (direction.lengthSqr() < 0.0001D) {
            return;
        }
        Vec3 step = direction.normalize().scale(0.11D);
        moveNpcSafely(npc, step, true);
    }

    private static boolean isLightArmorTier(Mannequin npc) {
        NpcTier tier = getExactNpcTier(npc);
        // Only the "ciplak" and "deri" families count as light. An NPC without an exact tier is
        // never light.
        return tier != null && ("ciplak".equals(tier.familyId) || "deri".equals(tier.familyId));
    }

    private static boolean normalNpcMustPressurePlayer(Mannequin npc, LivingEntity target) {
        // Every NPC that is not an archer must press a player target; a target that is not a
        // player never forces this.
        return target instanceof Player && !isArcherTier(npc);
    }

    private static void handleArcherBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq,
                                             CombatDifficulty difficulty) {
        // If the main hand does not hold a bow, the tier's gear is equipped again. With no exact
        // tier, the hand stays as it is.
        if (!npc.getMainHandItem().is(Items.BOW)) {
            NpcTier bowTier = getExactNpcTier(npc);
            if (bowTier != null) {
                equipTier(level, npc, bowTier);
            }
        }
        trackTargetLikePlayer(level, npc, target, difficulty);
        double distance = Math.sqrt(distanceSq);
        boolean backingOffAfterShot = ARCHER_BACKOFF_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
        // 9.0 is 3 blocks squared. Inside that range, or during post-shot backoff, the archer
        // takes the retreat branch. It moves faster when close (0.12) than during backoff alone
        // (0.10), and it jumps only when close and on the ground.
        if (distanceSq < ARCHER_PANIC_DISTANCE_SQ || backingOffAfterShot) {
            moveWithDirection(level, npc, target, -1.0D, distanceSq < ARCHER_PANIC_DISTANCE_SQ ? -0.12D : -0.10D, false);
            npc.setSprinting(false);
            if (distanceSq < ARCHER_PANIC_DISTANCE_SQ && npc.onGround()) {
                npc.jumpFromGround();
            }
        } else if (distance > 24.0D) {
            moveWithDirection(level, npc, target, 0.22D, 0.08D, false);
            npc.setSprinting(false);
        } else if (distance > 6.0D) {
            npc.setSprinting(false);
            Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
            // Strafing runs for only 16 ticks out of every 40. It also needs a non-degenerate
            // direction, because a zero vector cannot be normalized.
            if (direction.lengthSqr() > 0.0001D && now % 40L < 16L) {
                Vec3 normalized = direction.normalize();
                // Strafe sideways, switching sides every 30 ticks.
                Vec3 side = new Vec3(-normalized.z, 0.0, normalized.x).scale((((npc.getId() + now / 30L) % 2L == 0) ? 1.0D : -1.0D) * 0.08D);
                // With a clear line of sight it sidesteps directly; otherwise it asks for a move
                // that gets around the wall.
                if (hasClearLineOfSight(level, npc, target)) {
                    moveNpcSafely(npc, side, true);
                } else {
                    moveNpcSafely(npc, chooseWallBypassMove(level, npc, target, normalized, 0.08D, getAdvancedStrafeDirection(npc)), true);
                }
            }
        } else {
            npc.setSprinting(false);
        }
        boolean bowReadyToRelease = BOW_DRAW_RELEASE_TICKS.getOrDefault(npc.getUUID(), Long.MAX_VALUE) <= now;
        // Shots happen only between 3 and 34 blocks away, and only when the draw is due or the
        // tick falls on the archer's shot interval.
        if (distanceSq < ARCHER_PANIC_DISTANCE_SQ || distance > 34.0D || !(bowReadyToRelease || now % getArcherShotInterval(npc) == 0L)) {
            return;
        }

        if (!chargeOrShootBow(level, npc, target, difficulty, now)) {
            return;
        }
        // Backoff is recorded only when chargeOrShootBow reports true, and it lasts 24 ticks from
        // now.
        ARCHER_BACKOFF_UNTIL.put(npc.getUUID(), now + ARCHER_POST_SHOT_BACKOFF_TICKS);
    }

    private static CompletableFuture<AiDecision> requestOpenAiDecisionAsync(
            String model,
            Mannequin npc,
            LivingEntity target,
            double distanceSq,
            double attackRange
    ) {
        // With a blank key, no request is sent and the future is already complete with null.
        String apiKey = getOpenAiApiKey();
        if (apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        String tierName = getNpcTierId(npc);
        String prompt = buildAiPrompt(npc, target, tierName, distanceSq, attackRange);
        // The request JSON is built by hand. Only the model and the prompt go through escapeJson.
        // The fixed system text must keep its quotes written as \\\" so they reach the JSON as \"
        // inside the string value.
        String requestBody = (
                "{\"model\":\"" + escapeJson(model) + "\",\"input\":[" +
                        "{\"role\":\"system\",\"content\":[{\"type\":\"input_text\",\"text\":\"" +
                        "You control a Minecraft NPC. " +
                        "Reply with only compact JSON like {\\\"action\\\":\\\"CHASE\\\",\\\"sprint\\\":true,\\\"reason\\\":\\\"short\\\"}. " +
                        "Allowed actions in combat: CHASE, ATTACK, RETREAT, STRAFE_LEFT, STRAFE_RIGHT, JUMP_ATTACK, HOLD, BOW, PEARL, MACE. " +
                        "Allowed free-roam actions: BUILD_HOUSE, BREAK_BLOCK, EXPLORE, COLLECT, IDLE." +
                        "\"}]}" +
                        ",{\"role\":\"user\",\"content\":[{\"type\":\"input_text\",\"text\":\"" +
                        escapeJson(prompt) +
                        "\"}]}]" +
                        ",\"text\":{\"format\":{\"type\":\"text\"}}}"
        );
        // This 20-second limit covers the whole request. It is separate from the client's
        // 10-second connect timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(System.getProperty("playersnpcmod.openai.url", "https://api.openai.com/v1/responses")))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
        // The project header is added only when the environment variable is set and non-blank.
        String projectId = System.getenv("OPENAI_PROJECT_ID");
        if (projectId != null && !projectId.isBlank()) {
            builder.header("OpenAI-Project", projectId);
        }
        // Whatever the response status, its body goes to parseOpenAiDecision. Send failures and
        // exceptions thrown while parsing both end as a null decision with a warning, so callers
        // must accept null.
        return AI_HTTP_CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> parseOpenAiDecision(response.body()))
                .exceptionally(error -> {
                    LOGGER.warn("NPC AI request failed: {}", error.getMessage());
                    return null;
                });
    }

    /**
     * A null target selects the free-roam prompt. That prompt reports distance as 0 and includes
     * the build anchor instead of target fields.
     */
    private static String buildAiPrompt(Mannequin npc, LivingEntity target, String tierName, double distanceSq, double attackRange) {
        double distance = Math.sqrt(distanceSq);
        if (target == null) {
            // With no anchor for this NPC, the prompt says "unset" instead of coordinates.
            BlockPos anchor = AUTONOMOUS_BUILD_ANCHORS.get(npc.getUUID());
            return "tier=" + tierName +
                    ", npc_health=" + npc.getHealth() +
                    ", target_type=null" +
                    ", distance=0" +
                    ", attack_range=" + attackRange +
                    ", npc_y=" + npc.getY() +
                    ", build_anchor=" + (anchor == null ? "unset" : anchor.getX() + "," + anchor.getY() + "," + anchor.getZ()) +
                    ", on_ground=" + npc.onGround() +
                    ", fall_distance=" + npc.fallDistance +
                    ". Choose a free-roam action: build a small house, break an obstacle, explore, collect drops, or idle.";
        }
        return "tier=" + tierName +
                ", npc_health=" + npc.getHealth() +
                ", target_type=" + target.getType().getDescriptionId() +
                ", target_health=" + target.getHealth() +
                ", distance=" + distance +
                ", attack_range=" + attackRange +
                ", npc_y=" + npc.getY() +
                ", target_y=" + target.getY() +
                ", on_ground=" + npc.onGround() +
                ", fall_distance=" + npc.fallDistance +
                ". Decide the best next combat action.";
    }

	private record OutputText(String text) {
	}

	/**
	 * Completes with null when no key is set, when the send fails, or when the reply cannot be
	 * parsed. Callers must treat null as "no decision". The body is parsed whatever the HTTP
	 * status is.
	 */
	private static CompletableFuture<AiDecision> requestClaudeDecisionAsync(
			String model,
			Mannequin npc,
			LivingEntity target,
			double distanceSq,
			double attackRange
	) {
		String apiKey = getClaudeApiKey();
		if (apiKey.isBlank()) {
			return CompletableFuture.completedFuture(null);
		}

		String tierName = getNpcTierId(npc);
		String prompt = buildAiPrompt(npc, target, tierName, distanceSq, attackRange);
		// The JSON is built by concatenation, so model and prompt must pass through escapeJson, or
		// a quote or newline in them ends the string early.
		String requestBody = "{"
				+ "\"model\":\"" + escapeJson(model) + "\","
				+ "\"max_tokens\":256,"
				+ "\"system\":\"You control a Minecraft NPC. "
				+ "Reply with only compact JSON like {\\\"action\\\":\\\"CHASE\\\",\\\"sprint\\\":true,\\\"reason\\\":\\\"short\\\"}. "
				+ "Allowed combat actions: CHASE, ATTACK, RETREAT, STRAFE_LEFT, STRAFE_RIGHT, JUMP_ATTACK, HOLD, BOW, PEARL, MACE. "
				+ "Allowed free-roam actions: BUILD_HOUSE, BREAK_BLOCK, EXPLORE, COLLECT, IDLE.\",\"messages\":[{\"role\":\"user\",\"content\":\""
				+ escapeJson(prompt)
				+ "\"}]"
				+ "}";

		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(System.getProperty("playersnpcmod.claude.url", "https://api.anthropic.com/v1/messages")))
				.timeout(Duration.ofSeconds(20))
				.header("Content-Type", "application/json")
				.header("x-api-key", apiKey)
				.header("anthropic-version", "2023-06-01")
				.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));

		// The HTTP client is shared with the OpenAI path. exceptionally also catches anything
		// thrown inside thenApply, although the parser already turns its own errors into null.
		return AI_HTTP_CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(response -> parseClaudeDecision(response.body()))
				.exceptionally(error -> {
					LOGGER.warn("NPC Claude request failed: {}", error.getMessage());
					return null;
				});
	}

	/**
	 * Slices from the first '{' to the last '}' so that text around the object is dropped. For
	 * example, 'Sure: {"action":"bow"} ok' gives {"action":"bow"}, which becomes action "BOW". If
	 * action is missing it becomes "CHASE", and a missing sprint becomes true.
	 */
	private static AiDecision parseOpenAiDecision(String responseBody) {
		try {
			JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
			OutputText outputText = getFirstOutputComponent(root);
			if (outputText == null || outputText.text.isBlank()) {
				return null;
			}

			String text = outputText.text.trim();
			int start = text.indexOf('{');
			int end = text.lastIndexOf('}');
			// Also rejects a '}' that appears only before the first '{'.
			if (start < 0 || end <= start) {
				return null;
			}

			JsonObject decisionJson = JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
			String action = getJsonString(decisionJson, "action", "CHASE").toUpperCase();
			boolean sprint = getJsonBoolean(decisionJson, "sprint", true);
			String reason = getJsonString(decisionJson, "reason", "");
			return new AiDecision(action, sprint, reason);
		} catch (Exception error) {
			LOGGER.warn("Failed to parse NPC AI response: {}", error.getMessage());
			return null;
		}
	}

	/**
	 * Takes the first content item of type "text" that contains a brace pair. Items without
	 * braces are skipped. A slice that fails to parse throws, which ends the whole parse with null
	 * instead of trying the next item.
	 */
	private static AiDecision parseClaudeDecision(String responseBody) {
		try {
			JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
			JsonElement contentElement = root.get("content");
			if (contentElement == null || !contentElement.isJsonArray()) {
				return null;
			}

			for (JsonElement contentItem : contentElement.getAsJsonArray()) {
				if (!contentItem.isJsonObject()) {
					continue;
				}

				JsonObject contentObject = contentItem.getAsJsonObject();
				if (!"text".equals(getJsonString(contentObject, "type", ""))) {
					continue;
				}

				String text = getJsonString(contentObject, "text", "").trim();
				int start = text.indexOf('{');
				int end = text.lastIndexOf('}');
				if (start < 0 || end <= start) {
					continue;
				}

				JsonObject decisionJson = JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
				String action = getJsonString(decisionJson, "action", "CHASE").toUpperCase();
				boolean sprint = getJsonBoolean(decisionJson, "sprint", true);
				String reason = getJsonString(decisionJson, "reason", "");
				return new AiDecision(action, sprint, reason);
			}

			return null;
		} catch (Exception error) {
			LOGGER.warn("Failed to parse Claude AI response: {}", error.getMessage());
			return null;
		}
	}

	/**
	 * Returns the first output_text across all messages, even when its text is empty. The
	 * caller then rejects the blank text rather than searching further.
	 */
	private static OutputText getFirstOutputComponent(JsonObject root) {
		JsonElement outputElement = root.get("output");
		if (outputElement == null || !outputElement.isJsonArray()) {
			return null;
		}

		for (JsonElement messageElement : outputElement.getAsJsonArray()) {
			if (!messageElement.isJsonObject()) {
				continue;
			}

			JsonElement contentElement = messageElement.getAsJsonObject().get("content");
			if (contentElement == null || !contentElement.isJsonArray()) {
				continue;
			}

			for (JsonElement contentItem : contentElement.getAsJsonArray()) {
				if (!contentItem.isJsonObject()) {
					continue;
				}

				JsonObject contentObject = contentItem.getAsJsonObject();
				if ("output_text".equals(getJsonString(contentObject, "type", ""))) {
					return new OutputText(getJsonString(contentObject, "text", ""));
				}
			}
		}

		return null;
	}

	/**
	 * Objects, arrays and JSON null give the fallback. Numbers and booleans come back in their
	 * string form.
	 */
	private static String getJsonString(JsonObject json, String key, String fallback) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
	}

	/**
	 * A primitive that is not a boolean is read through its string, so "1" or "yes" gives false,
	 * not the fallback.
	 */
	private static boolean getJsonBoolean(JsonObject json, String key, boolean fallback) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
	}

	/**
	 * A non-blank manual key wins and is returned untrimmed. An unset variable gives "", which
	 * callers test with isBlank.
	 */
	private static String getOpenAiApiKey() {
		if (!MANUAL_OPENAI_API_KEY.isBlank()) {
			return MANUAL_OPENAI_API_KEY;
		}

		String apiKey = System.getenv("OPENAI_API_KEY");
		return apiKey == null ? "" : apiKey.trim();
	}

	private static String getClaudeApiKey() {
		if (!MANUAL_CLAUDE_API_KEY.isBlank()) {
			return MANUAL_CLAUDE_API_KEY;
		}

		String apiKey = System.getenv("ANTHROPIC_API_KEY");
		return apiKey == null ? "" : apiKey.trim();
	}

	/**
	 * Falls back to "unknown" when the NPC has no exact tier.
	 */
	private static String getNpcTierId(Mannequin npc) {
		NpcTier exact = getExactNpcTier(npc);
		if (exact != null) {
			return exact.id;
		}

		return "unknown";
	}

	/**
	 * Backslashes must be escaped first, or the backslashes added for quotes and line breaks would
	 * be doubled.
	 */
	private static String escapeJson(String value) {
		return value.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	/**
	 * A null target clears every diamond window so none carries over to the next target.
	 */
	private static void handleDiamondPvpMovement(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq,
			boolean damagedRecently
	) {
		if (target == null) {
			DIAMOND_STAP_UNTIL.remove(npc.getUUID());
			DIAMOND_WTAP_UNTIL.remove(npc.getUUID());
			DIAMOND_STRAFE_UNTIL.remove(npc.getUUID());
			DIAMOND_STRAFE_DIRECTION.remove(npc.getUUID());
			LAST_DAMAGE_REACTION_TICKS.remove(npc.getUUID());
			return;
		}

		// 20.25 is 4.5 squared, so this triggers within 4.5 blocks with a 1-in-18 chance per call.
		// The W-tap window outlasts the S-tap by 6 ticks.
		if (distanceSq <= 20.25D && level.getRandom().nextInt(18) == 0) {
			// Short S-tap followed by a longer W-tap window.
			DIAMOND_STAP_UNTIL.put(npc.getUUID(), now + 4L);
			DIAMOND_WTAP_UNTIL.put(npc.getUUID(), now + 10L);
		}

		// 36 is 6 squared, so a strafe can start within 6 blocks.
		if (distanceSq <= 36.0D && level.getRandom().nextInt(14) == 0) {
			// Start a side strafe in a random direction.
			DIAMOND_STRAFE_UNTIL.put(npc.getUUID(), now + 12L);
			DIAMOND_STRAFE_DIRECTION.put(npc.getUUID(), level.getRandom().nextBoolean() ? 1 : -1);
		}

		if (damagedRecently && npc.onGround()) {
			Long lastReaction = LAST_DAMAGE_REACTION_TICKS.get(npc.getUUID());
			// With no earlier reaction recorded, the NPC reacts at once.
			if (lastReaction == null || now - lastReaction >= 10L) {
				// After taking damage, jump and start a W-tap, at most once every 10 ticks.
				npc.jumpFromGround();
				DIAMOND_WTAP_UNTIL.put(npc.getUUID(), now + 8L);
				LAST_DAMAGE_REACTION_TICKS.put(npc.getUUID(), now);
			}
		}
	}

	private static boolean isDiamondSTapActive(LivingEntity npc, long now) {
		return DIAMOND_STAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isDiamondWTapActive(LivingEntity npc, long now) {
		return DIAMOND_WTAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isDiamondStrafeActive(LivingEntity npc, long now) {
		return DIAMOND_STRAFE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static int getDiamondStrafeDirection(LivingEntity npc) {
		return DIAMOND_STRAFE_DIRECTION.getOrDefault(npc.getUUID(), 1);
	}

	/**
	 * Aim is updated on every call with a target. 49 is 7 squared, so strafes start within 7
	 * blocks. Difficulty supplies each chance.
	 */
	private static void handleAdvancedPvpMovement(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq,
			boolean damagedRecently,
			double attackRange,
			CombatDifficulty difficulty
	) {
		if (target == null) {
			ADVANCED_WTAP_UNTIL.remove(npc.getUUID());
			ADVANCED_STRAFE_UNTIL.remove(npc.getUUID());
			ADVANCED_STRAFE_DIRECTION.remove(npc.getUUID());
			ADVANCED_CRIT_JUMP_UNTIL.remove(npc.getUUID());
			return;
		}

		trackTargetLikePlayer(level, npc, target, difficulty);

		if (distanceSq <= 49.0D && level.getRandom().nextFloat() < difficulty.advancedStrafeChance) {
			ADVANCED_STRAFE_UNTIL.put(npc.getUUID(), now + 14L);
			ADVANCED_STRAFE_DIRECTION.put(npc.getUUID(), level.getRandom().nextBoolean() ? 1 : -1);
		}

		// Allows a 0.9-block margin past attack range. For example, a range of 3 gives 3.9² =
		// 15.21.
		if (distanceSq <= Math.pow(attackRange + 0.9D, 2.0D)
				&& npc.onGround()
				&& level.getRandom().nextFloat() < difficulty.critJumpChance) {
			// Jump while close to set up a critical hit.
			npc.jumpFromGround();
			npc.setSprinting(true);
			ADVANCED_CRIT_JUMP_UNTIL.put(npc.getUUID(), now + 8L);
		}

		// Unlike the diamond path there is no cooldown here, only the chance roll.
		if (damagedRecently && npc.onGround() && level.getRandom().nextFloat() < difficulty.damageReactionChance) {
			npc.jumpFromGround();
			ADVANCED_WTAP_UNTIL.put(npc.getUUID(), now + 5L);
		}
	}

	/**
	 * Movement is horizontal only. Under 0.01 squared apart the method returns, because
	 * normalizing a near-zero vector has no usable direction.
	 */
	private static void handleAdvancedCloseRangeMovement(
			Mannequin npc,
			LivingEntity target,
			long now
	) {
		Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0D, target.getZ() - npc.getZ());
		if (direction.lengthSqr() < 0.0001D) {
			return;
		}

		Vec3 normalized = direction.normalize();
		// (-z, x) is perpendicular to the approach direction. For a target due +x, the side vector
		// is (0, 0, ±0.12).
		Vec3 side = new Vec3(-normalized.z, 0.0D, normalized.x)
				.scale(0.12D * getAdvancedStrafeDirection(npc));
		// During a W-tap the NPC backs off at 0.08 per call; otherwise it closes at 0.05.
		Vec3 forward = isAdvancedWTapActive(npc, now)
				? normalized.scale(-0.08D)
				: normalized.scale(0.05D);
		moveNpcSafely(npc, forward.add(side), true);
	}

	private static boolean isAdvancedWTapActive(LivingEntity npc, long now) {
		return ADVANCED_WTAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isAdvancedStrafeActive(LivingEntity npc, long now) {
		return ADVANCED_STRAFE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static int getAdvancedStrafeDirection(LivingEntity npc) {
		return ADVANCED_STRAFE_DIRECTION.getOrDefault(npc.getUUID(), 1);
	}

	/**
	 * Yaw uses atan2(-dx, dz), and pitch is negative when looking up. Aim offsets are resampled
	 * only every reactionTicks, so the error holds steady in between. Pitch error is 55% of yaw
	 * error, and pitch turns at 75% of the yaw rate.
	 */
	private static void trackTargetLikePlayer(ServerLevel level, Mannequin npc, LivingEntity target, CombatDifficulty difficulty) {
		Vec3 delta = target.getEyePosition().subtract(npc.getEyePosition());
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
		long now = level.getGameTime();
		Long lastAim = LAST_HUMAN_AIM_TICKS.get(npc.getUUID());
		if (lastAim == null || now - lastAim >= difficulty.reactionTicks) {
			HUMAN_AIM_YAW_OFFSET.put(npc.getUUID(), randomAimOffset(level, difficulty.aimErrorDegrees));
			HUMAN_AIM_PITCH_OFFSET.put(npc.getUUID(), randomAimOffset(level, difficulty.aimErrorDegrees * 0.55F));
			LAST_HUMAN_AIM_TICKS.put(npc.getUUID(), now);
		}

		targetYaw += HUMAN_AIM_YAW_OFFSET.getOrDefault(npc.getUUID(), 0.0F);
		targetPitch += HUMAN_AIM_PITCH_OFFSET.getOrDefault(npc.getUUID(), 0.0F);

		float yaw = rotateToward(npc.getYRot(), targetYaw, difficulty.maxTurnDegrees);
		// Pitch is clamped to ±75 both as a target and after turning.
		float pitch = rotateToward(npc.getXRot(), Math.clamp(targetPitch, -75.0F, 75.0F), difficulty.maxTurnDegrees * 0.75F);
		npc.setYRot(yaw);
		npc.setYBodyRot(yaw);
		npc.setYHeadRot(yaw);
		npc.setXRot(Math.clamp(pitch, -75.0F, 75.0F));
	}

	/**
	 * Uniform in [-maxOffset, maxOffset).
	 */
	private static float randomAimOffset(ServerLevel level, float maxOffset) {
		return (level.getRandom().nextFloat() * 2.0F - 1.0F) * maxOffset;
	}

	/**
	 * Turns the short way round. From 170 toward -170 the wrapped delta is 20, not -340. The
	 * result is not wrapped and can pass 180.
	 */
	private static float rotateToward(float current, float target, float maxStep) {
		float delta = wrapDegrees(target - current);
		float step = Math.clamp(delta, -maxStep, maxStep);
		return current + step;
	}

	/**
	 * Maps into [-180, 180). Java's % keeps the dividend's sign: 190 becomes -170, and -190
	 * becomes 170.
	 */
	private static float wrapDegrees(float value) {
		float wrapped = value % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}

		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}

		return wrapped;
	}

	/**
	 * Compares against the current rotation, so the turn lag from trackTargetLikePlayer delays
	 * attacks. The pitch cone is 80% of the yaw cone.
	 */
	private static boolean hasHumanAttackAngle(Mannequin npc, LivingEntity target, CombatDifficulty difficulty) {
		Vec3 delta = target.getEyePosition().subtract(npc.getEyePosition());
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
		float yawGap = Math.abs(wrapDegrees(targetYaw - npc.getYRot()));
		float pitchGap = Math.abs(wrapDegrees(Math.clamp(targetPitch, -75.0F, 75.0F) - npc.getXRot()));
		return yawGap <= difficulty.attackConeDegrees && pitchGap <= difficulty.attackConeDegrees * 0.80F;
	}

	private static void handleOpRangedBehavior(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq
	) {
		// 100 is 10 squared, so nothing happens within 10 blocks.
		if (distanceSq <= 100.0D) {
			return;
		}

		Long lastPearl = LAST_PEARL_TICKS.get(npc.getUUID());
		// Pearls are thrown at most every 60 ticks. Each throw opens a 100-tick bow window.
		if (lastPearl == null || now - lastPearl >= OP_PEARL_COOLDOWN_TICKS) {
			throwEnderPearl(level, npc, target);
			LAST_PEARL_TICKS.put(npc.getUUID(), now);
			BOW_MODE_UNTIL.put(npc.getUUID(), now + OP_BOW_MODE_TICKS);
		}
	}

	/**
	 * Expired temporary blocks are removed before any new ones are placed on this call.
	 */
	private static void handleOpMobilityBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		cleanupTemporaryWater(level, npc, now);
		cleanupTemporaryLava(level, now);
		cleanupTemporaryCobwebs(level, now);

		// Math.max only lengthens the mace and MLG windows. A fall never shortens a window already
		// set further ahead.
		if (npc.fallDistance > OP_FALL_MACE_TRIGGER) {
			MACE_MODE_UNTIL.put(npc.getUUID(), Math.max(MACE_MODE_UNTIL.getOrDefault(npc.getUUID(), 0L), now + OP_MACE_MODE_TICKS));
			MLG_READY_UNTIL.put(npc.getUUID(), Math.max(MLG_READY_UNTIL.getOrDefault(npc.getUUID(), 0L), now + 80L));
			equipOpMace(level, npc);
		}

		if (shouldTriggerWindChargeCombo(level, npc, target, now, distanceSq)) {
			triggerWindChargeCombo(level, npc, target, now);
		}

		tryPlaceMlgWater(level, npc, now);
	}

	private static void handleOpEnvironmentBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		if (target == null) {
			return;
		}

		if (isNpcStuckInCobweb(level, npc)) {
			escapeFromCobweb(level, npc, now);
		}

		if (isNpcBurningOrInLava(level, npc)) {
			safelyExtinguishNpc(level, npc, now);
		}

		// A squared distance of 100 means within 10 blocks.
		if (distanceSq <= 100.0D) {
			tryPlaceOpLavaTrap(level, npc, target, now);
			tryPlaceOpCobwebTrap(level, npc, target, now);
		}
	}

	private static void handleOpElytraDiveBehavior(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq,
			CombatDifficulty difficulty
	) {
		Long startedAt = OP_ELYTRA_DIVE_STARTED_AT.get(npc.getUUID());
		// A dive lasts 48 ticks from its start, and a new one needs 160 ticks since the last
		// start. For example, a dive started at tick 1000 is active through 1048, and the next may
		// start at 1160.
		boolean active = startedAt != null && now - startedAt <= OP_ELYTRA_DIVE_TOTAL_TICKS;
		boolean canStart = startedAt == null && now - OP_ELYTRA_DIVE_LAST_TICKS.getOrDefault(npc.getUUID(), 0L) >= OP_ELYTRA_DIVE_COOLDOWN_TICKS;

		// A dive entry past its 48-tick window ends the dive even in mid-air: gear is restored,
		// the entry is cleared and mace mode is held for 80 more ticks.
		if (startedAt != null && !active) {
			ensureOpChestplate(level, npc);
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.NETHERITE_AXE));
			equipOpMace(level, npc);
			OP_ELYTRA_DIVE_STARTED_AT.remove(npc.getUUID());
			MACE_MODE_UNTIL.put(npc.getUUID(), now + OP_MACE_MODE_TICKS);
			return;
		}

		// 16 to 196 squared distance means 4 to 14 blocks away.
		if (!active && canStart && npc.onGround() && distanceSq >= 16.0D && distanceSq <= 196.0D) {
			startOpElytraDive(level, npc, target, now);
			return;
		}

		if (!active) {
			return;
		}

		trackTargetLikePlayer(level, npc, target, difficulty);
		equipOpMace(level, npc);

		long elapsed = now - startedAt;
		// During the first 14 ticks the climb is applied every tick, at 0.95 upward plus 0.28
		// toward the target. Fall distance is reset so the climb builds none.
		if (elapsed <= OP_ELYTRA_DIVE_ASCEND_TICKS) {
			npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.FIREWORK_ROCKET));

			Vec3 chase = new Vec3(target.getX() - npc.getX(), 0.0D, target.getZ() - npc.getZ());
			// When the horizontal gap is 0.01 blocks or less, the vector is left at zero rather
			// than normalizing a near-zero vector.
			Vec3 forward = chase.lengthSqr() > 0.0001D ? chase.normalize().scale(0.28D) : Vec3.ZERO;
			npc.setDeltaMovement(forward.x, 0.95D, forward.z);
			npc.fallDistance = 0.0D;
		} else if (!npc.onGround()) {
			ensureOpChestplate(level, npc);
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.MACE));
			Vec3 velocity = npc.getDeltaMovement();
			// Math.min keeps the descent at least 0.28 per tick. Fall distance is kept at 4 or
			// more, which is above the 3.0 threshold that extends mace mode in
			// handleOpMobilityBehavior.
			double downward = Math.min(velocity.y, -0.28D);
			npc.setDeltaMovement(velocity.x * 1.01D, downward, velocity.z * 1.01D);
			npc.fallDistance = Math.max(npc.fallDistance, 4.0D);
		} else {
			ensureOpChestplate(level, npc);
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.NETHERITE_AXE));
			equipOpMace(level, npc);
			OP_ELYTRA_DIVE_STARTED_AT.remove(npc.getUUID());
			MACE_MODE_UNTIL.put(npc.getUUID(), now + OP_MACE_MODE_TICKS);
		}
	}

	private static void startOpElytraDive(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		OP_ELYTRA_DIVE_STARTED_AT.put(npc.getUUID(), now);
		OP_ELYTRA_DIVE_LAST_TICKS.put(npc.getUUID(), now);
		MACE_MODE_UNTIL.put(npc.getUUID(), now + OP_MACE_MODE_TICKS);
		equipOpMace(level, npc);
		npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
		npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.FIREWORK_ROCKET));

		Vec3 chase = new Vec3(target.getX() - npc.getX(), Math.max(0.0D, target.getEyeY() - npc.getY()), target.getZ() - npc.getZ());
		Vec3 boost = chase.lengthSqr() > 0.0001D ? chase.normalize().scale(0.42D) : Vec3.ZERO;
		npc.setDeltaMovement(boost.x, 1.18D, boost.z);
		npc.fallDistance = 0.0D;
	}

	private static void ensureOpChestplate(ServerLevel level, Mannequin npc) {
		ItemStack chest = npc.getItemBySlot(EquipmentSlot.CHEST);
		if (!chest.is(Items.NETHERITE_CHESTPLATE)) {
			npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
			Holder<Enchantment> protection = getEnchantment(level, Enchantments.PROTECTION);
			Holder<Enchantment> unbreaking = getEnchantment(level, Enchantments.UNBREAKING);
			// This runs only when the chestplate is missing, so an existing netherite chestplate
			// keeps its own enchantments.
			ItemStack equippedChest = npc.getItemBySlot(EquipmentSlot.CHEST);
			equippedChest.enchant(protection, 4);
			equippedChest.enchant(unbreaking, 3);
			npc.setItemSlot(EquipmentSlot.CHEST, equippedChest);
		}
	}

	private static boolean isNpcBurningOrInLava(ServerLevel level, Mannequin npc) {
		BlockPos bodyPos = npc.blockPosition();
		BlockPos feetPos = bodyPos.below();
		return npc.isOnFire()
				|| level.getBlockState(bodyPos).is(Blocks.LAVA)
				|| level.getBlockState(feetPos).is(Blocks.LAVA);
	}

	private static boolean isNpcStuckInCobweb(ServerLevel level, Mannequin npc) {
		// The box is inset by 0.01 so blocks the NPC only touches at a face are not counted.
		BlockPos min = BlockPos.containing(npc.getBoundingBox().minX + 0.01D, npc.getBoundingBox().minY + 0.01D, npc.getBoundingBox().minZ + 0.01D);
		BlockPos max = BlockPos.containing(npc.getBoundingBox().maxX - 0.01D, npc.getBoundingBox().maxY - 0.01D, npc.getBoundingBox().maxZ - 0.01D);

		for (BlockPos pos : BlockPos.betweenClosedStream(min, max).toList()) {
			if (level.getBlockState(pos).is(Blocks.COBWEB)) {
				return true;
			}
		}

		return false;
	}

	private static void safelyExtinguishNpc(ServerLevel level, Mannequin npc, long now) {
		npc.extinguishFire();
		npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.WATER_BUCKET));

		// Water goes one block above the feet, only into an empty cell, and is removed after 20
		// ticks.
		BlockPos waterPos = npc.blockPosition().above();
		if (level.isEmptyBlock(waterPos)) {
			// One water position is kept per NPC, so an earlier one still pending goes first.
			cleanupTemporaryWater(level, npc, Long.MAX_VALUE);
			level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
			WATER_REMOVE_POSITIONS.put(npc.getUUID(), waterPos);
			WATER_REMOVE_TICKS.put(npc.getUUID(), now + 20L);
		}
	}

	private static void tryPlaceOpLavaTrap(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		Long last = OP_LAVA_TRAP_LAST_TICKS.get(npc.getUUID());
		if (last != null && now - last < OP_LAVA_TRAP_COOLDOWN_TICKS) {
			return;
		}

		// After the 140-tick cooldown there is a 1 in 12 chance per call.
		if (level.getRandom().nextInt(12) != 0) {
			return;
		}

		BlockPos targetPos = target.blockPosition();
		BlockPos lavaPos = targetPos.below();
		if (!level.isEmptyBlock(targetPos) && !level.isEmptyBlock(lavaPos)) {
			return;
		}

		if (!level.getBlockState(lavaPos).isSolid()) {
			return;
		}

		BlockPos placePos = level.isEmptyBlock(targetPos) ? targetPos : lavaPos.above();
		if (!level.isEmptyBlock(placePos)) {
			return;
		}

		level.setBlock(placePos, Blocks.LAVA.defaultBlockState(), 3);
		TEMP_LAVA_POSITIONS.put(npc.getUUID(), placePos);
		TEMP_LAVA_REMOVE_TICKS.put(npc.getUUID(), now + 40L);
		OP_LAVA_TRAP_LAST_TICKS.put(npc.getUUID(), now);
	}

	private static void tryPlaceOpCobwebTrap(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		Long last = OP_WEB_TRAP_LAST_TICKS.get(npc.getUUID());
		if (last != null && now - last < OP_WEB_TRAP_COOLDOWN_TICKS) {
			return;
		}

		// After the 80-tick cooldown there is a 1 in 8 chance. The first empty cell on a solid
		// block in the 3x2x3 box around the target gets one web.
		if (level.getRandom().nextInt(8) != 0) {
			return;
		}

		BlockPos center = target.blockPosition();
		for (BlockPos pos : BlockPos.betweenClosedStream(center.offset(-1, 0, -1), center.offset(1, 1, 1)).toList()) {
			if (!level.isEmptyBlock(pos)) {
				continue;
			}

			BlockPos below = pos.below();
			if (!level.getBlockState(below).isSolid()) {
				continue;
			}

			level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), 3);
			TEMP_COBWEB_POSITIONS.putIfAbsent(npc.getUUID(), pos);
			TEMP_COBWEB_REMOVE_TICKS.put(npc.getUUID(), now + 60L);
			OP_WEB_TRAP_LAST_TICKS.put(npc.getUUID(), now);
			return;
		}
	}

	private static void escapeFromCobweb(ServerLevel level, Mannequin npc, long now) {
		Long last = OP_WEB_ESCAPE_LAST_TICKS.get(npc.getUUID());
		// Escapes run at most once every 40 ticks and clear webs in the 3x3x3 box around the NPC.
		if (last != null && now - last < OP_WEB_ESCAPE_COOLDOWN_TICKS) {
			return;
		}

		OP_WEB_ESCAPE_LAST_TICKS.put(npc.getUUID(), now);
		npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.WATER_BUCKET));
		npc.extinguishFire();

		BlockPos center = npc.blockPosition();
		for (BlockPos pos : BlockPos.betweenClosedStream(center.offset(-1, -1, -1), center.offset(1, 1, 1)).toList()) {
			if (level.getBlockState(pos).is(Blocks.COBWEB)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			}
		}

		BlockPos waterPos = center.above();
		if (level.isEmptyBlock(waterPos)) {
			cleanupTemporaryWater(level, npc, Long.MAX_VALUE);
			level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
			WATER_REMOVE_POSITIONS.put(npc.getUUID(), waterPos);
			WATER_REMOVE_TICKS.put(npc.getUUID(), now + 20L);
		}
	}

	private static void updateOpTotemBehavior(ServerLevel level, Mannequin npc) {
		int maxCharges = getOpTotemCharges(level);
		// Charges are clamped to the current maximum, so a lowered maximum takes effect at once.
		// An NPC with no entry starts with the full maximum.
		int remaining = Math.min(OP_TOTEM_REMAINING.getOrDefault(npc.getUUID(), maxCharges), maxCharges);
		OP_TOTEM_REMAINING.put(npc.getUUID(), remaining);

		// Above 10 health the offhand goes back to the axe, and between 8 and 10 nothing changes.
		// A charge is spent only when the totem is not already held, so holding one never costs
		// more than one charge.
		if (npc.getHealth() > OP_TOTEM_RECOVER_HEALTH) {
			if (hasTierFamily(npc, NpcTier.OP) && !npc.getOffhandItem().is(Items.NETHERITE_AXE)) {
				npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.NETHERITE_AXE));
			}
			return;
		}

		if (npc.getHealth() <= OP_TOTEM_TRIGGER_HEALTH && remaining > 0 && !npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
			OP_TOTEM_REMAINING.put(npc.getUUID(), remaining - 1);
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
			level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, npc.getX(), npc.getY() + 1.0D, npc.getZ(), 12, 0.35D, 0.55D, 0.35D, 0.03D);
		}
	}

	private static boolean shouldTriggerWindChargeCombo(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		// A squared distance of 64 means within 8 blocks.
		if (!npc.onGround() || target == null || distanceSq > 64.0D) {
			return false;
		}

		Long lastWindCharge = LAST_WIND_CHARGE_TICKS.get(npc.getUUID());
		return (lastWindCharge == null || now - lastWindCharge >= OP_WIND_CHARGE_COOLDOWN_TICKS) && level.getRandom().nextInt(10) == 0;
	}

	private static void triggerWindChargeCombo(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		ItemStack windCharge = new ItemStack(Items.WIND_CHARGE);
		npc.setItemSlot(EquipmentSlot.MAINHAND, windCharge);

		// Clearing swinging first lets the swing start again even if one is in progress.
		npc.swinging = false;
		npc.swing(InteractionHand.MAIN_HAND, true);

		// The charge is fired straight down from eye height, and the upward jump velocity is set
		// right after.
		Vec3 direction = new Vec3(0.0D, -1.0D, 0.0D);
		WindCharge windChargeEntity = new WindCharge(level, npc.getX(), npc.getEyeY(), npc.getZ(), direction);
		level.addFreshEntity(windChargeEntity);

		Vec3 jumpVector = new Vec3(target.getX() - npc.getX(), 0.0D, target.getZ() - npc.getZ());
		Vec3 horizontalBoost = jumpVector.lengthSqr() > 0.0001D ? jumpVector.normalize().scale(0.55D) : Vec3.ZERO;
		npc.setDeltaMovement(horizontalBoost.x, 1.15D, horizontalBoost.z);

		MACE_MODE_UNTIL.put(npc.getUUID(), now + OP_MACE_MODE_TICKS);
		MLG_READY_UNTIL.put(npc.getUUID(), now + 80L);
		LAST_WIND_CHARGE_TICKS.put(npc.getUUID(), now);
		equipOpMace(level, npc);
	}

	private static void tryPlaceMlgWater(ServerLevel level, Mannequin npc, long now) {
		long readyUntil = MLG_READY_UNTIL.getOrDefault(npc.getUUID(), 0L);
		// Water is placed only while the MLG window is open, the NPC is airborne and it is falling
		// faster than 0.55 per tick.
		if (readyUntil <= now || npc.onGround() || npc.getDeltaMovement().y > -0.55D) {
			return;
		}

		// The target cell is 0.25 below the feet. It must be empty with a non-empty block under
		// it. Clearing the window afterwards allows one placement per window.
		BlockPos waterPos = BlockPos.containing(npc.getX(), npc.getY() - 0.25D, npc.getZ());
		if (!level.isEmptyBlock(waterPos)) {
			return;
		}

		BlockPos below = waterPos.below();
		if (level.isEmptyBlock(below)) {
			return;
		}

		npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.WATER_BUCKET));
		cleanupTemporaryWater(level, npc, Long.MAX_VALUE);
		level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
		WATER_REMOVE_POSITIONS.put(npc.getUUID(), waterPos);
		WATER_REMOVE_TICKS.put(npc.getUUID(), now + 30L);
		MLG_READY_UNTIL.remove(npc.getUUID());
	}

	private static void cleanupTemporaryWater(ServerLevel level, Mannequin npc, long now) {
		Long removeAt = WATER_REMOVE_TICKS.get(npc.getUUID());
		if (removeAt == null || now < removeAt) {
			return;
		}

		BlockPos pos = WATER_REMOVE_POSITIONS.remove(npc.getUUID());
		WATER_REMOVE_TICKS.remove(npc.getUUID());
		// The block is cleared only if it is still water, so a block changed since placement is
		// left alone.
		if (pos != null && level.getBlockState(pos).is(Blocks.WATER)) {
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		}
	}

	private static void cleanupTemporaryLava(ServerLevel level, long now) {
		// Expired keys are collected first, because removing entries while iterating the map would
		// throw ConcurrentModificationException.
		List<UUID> expired = new ArrayList<>();
		for (Map.Entry<UUID, Long> entry : TEMP_LAVA_REMOVE_TICKS.entrySet()) {
			if (now >= entry.getValue()) {
				expired.add(entry.getKey());
			}
		}

		for (UUID uuid : expired) {
			BlockPos pos = TEMP_LAVA_POSITIONS.remove(uuid);
			TEMP_LAVA_REMOVE_TICKS.remove(uuid);
			if (pos != null && level.getBlockState(pos).is(Blocks.LAVA)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			}
		}
	}

	private static void cleanupTemporaryCobwebs(ServerLevel level, long now) {
		List<UUID> expired = new ArrayList<>();
		for (Map.Entry<UUID, Long> entry : TEMP_COBWEB_REMOVE_TICKS.entrySet()) {
			if (now >= entry.getValue()) {
				expired.add(entry.getKey());
			}
		}

		for (UUID uuid : expired) {
			BlockPos pos = TEMP_COBWEB_POSITIONS.remove(uuid);
			TEMP_COBWEB_REMOVE_TICKS.remove(uuid);
			if (pos != null && level.getBlockState(pos).is(Blocks.COBWEB)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			}
		}
	}

	private static boolean isMaceModeActive(LivingEntity npc, long now) {
		// The comparison is strict, so mace mode is already off on the tick equal to the stored
		// value.
		return MACE_MODE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static void throwEnderPearl(ServerLevel level, Mannequin npc, LivingEntity target) {
		ThrownEnderpearl pearl = new ThrownEnderpearl(level, npc, new ItemStack(Items.ENDER_PEARL));
		double dx = target.getX() - npc.getX();
		double dy = target.getEyeY() - npc.getEyeY();
		double dz = target.getZ() - npc.getZ();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// The aim is raised by 5% of the horizontal distance to allow for the pearl's drop. At 20
		// blocks it is aimed 1 block higher, with speed 1.5 and no spread.
		pearl.shoot(dx, dy + horizontal * 0.05D, dz, 1.5F, 0.0F);
		level.addFreshEntity(pearl);
	}

	private static void shootBow(ServerLevel level, Mannequin npc, LivingEntity target, CombatDifficulty difficulty) {
		ItemStack bow = npc.getMainHandItem();
		if (!bow.is(Items.BOW)) {
			return;
		}

		// Clearing swinging lets swing() start a fresh animation even while one is still playing.
		npc.swinging = false;
		npc.swing(InteractionHand.MAIN_HAND, true);
		ItemStack arrowStack = new ItemStack(Items.ARROW);
		Arrow arrow = new Arrow(level, npc, arrowStack, bow);
		double dx = target.getX() - npc.getX();
		double dy = target.getEyeY() - arrow.getY();
		double dz = target.getZ() - npc.getZ();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		float divergence = difficulty.bowDivergenceDegrees;
		// The aim is raised by 4% of horizontal distance to offset arrow drop: a target 20 blocks
		// away gets +0.8. Spread comes from the difficulty.
		arrow.shoot(dx, dy + horizontal * 0.04, dz, 2.6F, divergence);
		arrow.setCritArrow(true);
		arrow.setBaseDamage(5.0D);
		arrow.igniteForTicks(100);
		level.addFreshEntity(arrow);
	}

	/**
	 * The first call records a release 12 ticks ahead, and later calls keep drawing. It returns
	 * true only on the tick the arrow is fired, which also clears the entry so the next call
	 * starts a new draw.
	 */
	private static boolean chargeOrShootBow(ServerLevel level, Mannequin npc, LivingEntity target, CombatDifficulty difficulty, long now) {
		if (!npc.getMainHandItem().is(Items.BOW)) {
			return false;
		}

		Long releaseAt = BOW_DRAW_RELEASE_TICKS.get(npc.getUUID());
		if (releaseAt != null && now >= releaseAt) {
			BOW_DRAW_RELEASE_TICKS.remove(npc.getUUID());
			shootBow(level, npc, target, difficulty);
			return true;
		}

		if (releaseAt == null) {
			BOW_DRAW_RELEASE_TICKS.put(npc.getUUID(), now + BOW_DRAW_TICKS);
		}
		trackTargetLikePlayer(level, npc, target, difficulty);

		npc.startUsingItem(InteractionHand.MAIN_HAND);
		return false;
	}

	public static void scatterDeathLoot(ServerLevel level, Mannequin npc) {
		LootDropState lootState = LootDropState.get(level);
		// A count of zero or less, or the feature being disabled, drops nothing.
		if (!lootState.enabled || lootState.stacksToDrop <= 0) {
			return;
		}

		List<Item> candidates = new ArrayList<>();
		// The candidate list holds every block that has an item form and is rebuilt on each death.
		for (Block block : BuiltInRegistries.BLOCK) {
			Item item = block.asItem();
			if (item != Items.AIR) {
				candidates.add(item);
			}
		}
		if (candidates.isEmpty()) {
			return;
		}

		for (int i = 0; i < lootState.stacksToDrop; i++) {
			Item randomItem = candidates.get(level.getRandom().nextInt(candidates.size()));
			// Each stack holds 1..30 items and lands within ±0.75 horizontally and 0.2..1.0 above
			// the NPC.
			int count = MIN_RANDOM_STACK_COUNT + level.getRandom().nextInt(MAX_RANDOM_STACK_COUNT);
			ItemStack stack = new ItemStack(randomItem, count);
			double offsetX = (level.getRandom().nextDouble() - 0.5) * 1.5;
			double offsetY = 0.2 + level.getRandom().nextDouble() * 0.8;
			double offsetZ = (level.getRandom().nextDouble() - 0.5) * 1.5;
			ItemEntity itemEntity = new ItemEntity(level, npc.getX() + offsetX, npc.getY() + offsetY, npc.getZ() + offsetZ, stack);
			itemEntity.setDeltaMovement(
					(level.getRandom().nextDouble() - 0.5) * 0.35,
					0.15 + level.getRandom().nextDouble() * 0.25,
					(level.getRandom().nextDouble() - 0.5) * 0.35
			);
			level.addFreshEntity(itemEntity);
		}
	}

	private static void attackTarget(ServerLevel level, Mannequin npc, LivingEntity target) {
		AttackCooldownState cooldownState = AttackCooldownState.get(level);
		CombatDifficulty difficulty = DifficultyState.get(level).difficulty;
		// Advanced PvP is off while holding a bow.
		boolean advancedPvp = AdvancedPvpState.get(level).enabled && !npc.getMainHandItem().is(Items.BOW);
		// Peaceful returns before any timer is touched.
		if (difficulty == CombatDifficulty.PEACEFUL) {
			return;
		}

		int weaponCooldown = getWeaponCooldownTicks(npc.getMainHandItem());
		int effectiveCooldown = Math.max(1, weaponCooldown - difficulty.cooldownReductionTicks);
		long now = level.getGameTime();
		Long lastAttack = LAST_ATTACK_TICKS.get(npc.getUUID());
		// Inside the cooldown, the only possible action is an early, missed swing. Effective
		// cooldown is max(1, weapon - reduction): a sword (13) with a reduction of 3 waits 10
		// ticks, and any reduction of 12 or more floors at 1.
		if (cooldownState.enabled && lastAttack != null && now - lastAttack < effectiveCooldown) {
			if (shouldSwingEarly(level, npc, now, lastAttack, effectiveCooldown, difficulty)) {
				trackTargetLikePlayer(level, npc, target, difficulty);
				swingNpcHand(npc, InteractionHand.MAIN_HAND);
				// The early swing counts as an attack, so the cooldown restarts from now and it
				// costs the NPC time.
				LAST_ATTACK_TICKS.put(npc.getUUID(), now);
				LAST_MISTIMED_SWING_TICKS.put(npc.getUUID(), now);
			}
			return;
		}

		ItemStack weapon = npc.getMainHandItem();
		ItemStack axe = npc.getOffhandItem();
		boolean facingTarget = hasHumanAttackAngle(npc, target, difficulty) && hasClearLineOfSight(level, npc, target);
		trackTargetLikePlayer(level, npc, target, difficulty);
		if (advancedPvp) {
			// 高级战斗：假人像玩家一样持续疾跑，攻击瞬间微短停，形成 W-Tap 节奏。
			npc.setSprinting(!isAdvancedWTapActive(npc, now));
		}
		// Late-attack state: the first pass schedules a delay and returns. Later passes return
		// until it is due, then clear it and attack without rerolling, so every delayed attack
		// happens exactly once.
		Long delayUntil = ATTACK_DELAY_UNTIL.get(npc.getUUID());
		if (delayUntil != null) {
			if (now < delayUntil) {
				return;
			}
			ATTACK_DELAY_UNTIL.remove(npc.getUUID());
		} else if (shouldDelayAttack(level, npc, difficulty)) {
			ATTACK_DELAY_UNTIL.put(npc.getUUID(), now + randomLateAttackDelay(level, difficulty));
			return;
		}

		// A wrong facing angle, a blocked view or a rolled mistake becomes a swing that deals no
		// damage but still restarts the cooldown.
		if (!facingTarget || level.getRandom().nextFloat() < difficulty.attackMistakeChance) {
			swingNpcHand(npc, InteractionHand.MAIN_HAND);
			LAST_ATTACK_TICKS.put(npc.getUUID(), now);
			LAST_MISTIMED_SWING_TICKS.put(npc.getUUID(), now);
			return;
		}

		// Only an axe in the off hand breaks a shield, and the hit still uses the main-hand
		// weapon's damage.
		boolean breakingShield = target.isBlocking() && isAxe(axe);
		if (breakingShield) {
			swingNpcHand(npc, InteractionHand.OFF_HAND);
			disableShield(target);
		} else {
			swingNpcHand(npc, InteractionHand.MAIN_HAND);
		}
		float damage = getAttackDamage(weapon);
		damage = EnchantmentHelper.modifyDamage(level, weapon, target, npc.damageSources().mobAttack(npc), damage);
		// Mace smash bonus is 1.5 + min(3.5, fall * 0.35). A fall of 4 gives 2.9x, and falls of 10
		// or more cap at 5.0x. It is applied before the crit multiplier, so the two stack.
		boolean smashAttack = weapon.is(Items.MACE) && npc.fallDistance > 3.0;
		if (smashAttack) {
			float smashBonus = 1.5F + (float) Math.min(3.5, npc.fallDistance * 0.35);
			damage *= smashBonus;
		}
		// In advanced mode, crit chance gains 0.04 on the ground or 0.18 in the air, capped at
		// 0.45.
		float advancedCritChance = advancedPvp
				? Math.min(0.45F, difficulty.critChance + (npc.onGround() ? 0.04F : 0.18F))
				: difficulty.critChance;
		boolean criticalHit = level.getRandom().nextFloat() < advancedCritChance;
		if (criticalHit) {
			damage *= 1.5F;
		}
		boolean hit = target.hurtServer(level, npc.damageSources().mobAttack(npc), damage);
		// If the mob-attack source is rejected, survival and adventure players are retried with a
		// generic source. Creative and spectator players are never retried.
		if (!hit && target instanceof Player player && !player.isCreative() && !player.isSpectator()) {
			hit = target.hurtServer(level, npc.damageSources().generic(), damage);
		}
		// The cooldown restarts whether or not the hit landed.
		LAST_ATTACK_TICKS.put(npc.getUUID(), now);
		if (hit) {
			level.sendParticles(
					criticalHit ? ParticleTypes.CRIT : ParticleTypes.CLOUD,
					target.getX(),
					target.getY() + target.getBbHeight() * 0.55,
					target.getZ(),
					criticalHit ? 8 : 3,
					0.25,
					0.25,
					0.25,
					0.04
			);
			if (criticalHit) {
				target.animateHurt(damage);
			}
			if (smashAttack) {
				target.knockback(1.2, npc.getX() - target.getX(), npc.getZ() - target.getZ(), npc.damageSources().mobAttack(npc), 1.0F);
			}
			// A sprint hit adds knockback and opens a 5-tick W-tap window that turns sprinting off
			// in the toggle above.
			if (advancedPvp && npc.isSprinting()) {
				target.knockback(0.65, npc.getX() - target.getX(), npc.getZ() - target.getZ(), npc.damageSources().mobAttack(npc), 1.0F);
				ADVANCED_WTAP_UNTIL.put(npc.getUUID(), now + 5L);
			}
			int fireAspectLevel = EnchantmentHelper.getItemEnchantmentLevel(getEnchantment(level, Enchantments.FIRE_ASPECT), weapon);
			if (fireAspectLevel > 0) {
				target.igniteForTicks(fireAspectLevel * 80);
			}
			EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, npc.damageSources().mobAttack(npc), weapon);
			// Base knockback applies on every landed hit, on top of any smash or sprint knockback.
			target.knockback(0.4, npc.getX() - target.getX(), npc.getZ() - target.getZ(), npc.damageSources().mobAttack(npc), 1.0F);
		}
	}

	private static boolean shouldSwingEarly(
			ServerLevel level,
			Mannequin npc,
			long now,
			long lastAttack,
			int effectiveCooldown,
			CombatDifficulty difficulty
	) {
		if (difficulty.earlySwingChance <= 0.0F || difficulty.earlySwingWindowTicks <= 0) {
			return false;
		}

		long ticksSinceAttack = now - lastAttack;
		long ticksUntilReady = effectiveCooldown - ticksSinceAttack;
		// The early swing fires only inside (0, window] ticks before ready. For example, with a
		// cooldown of 10 and a last attack 7 ticks ago, 3 ticks remain, so it needs a window of at
		// least 3.
		if (ticksUntilReady <= 0L || ticksUntilReady > difficulty.earlySwingWindowTicks) {
			return false;
		}

		Long lastMistimed = LAST_MISTIMED_SWING_TICKS.get(npc.getUUID());
		// Mistimed swings are spaced at least 6 ticks apart so they cannot chain every tick.
		if (lastMistimed != null && now - lastMistimed < 6L) {
			return false;
		}

		return level.getRandom().nextFloat() < difficulty.earlySwingChance;
	}

	private static boolean shouldDelayAttack(ServerLevel level, Mannequin npc, CombatDifficulty difficulty) {
		if (difficulty.lateSwingChance <= 0.0F || difficulty.maxLateAttackTicks <= 0) {
			return false;
		}

		Long lastMistimed = LAST_MISTIMED_SWING_TICKS.get(npc.getUUID());
		if (lastMistimed != null && level.getGameTime() - lastMistimed < 6L) {
			return false;
		}

		return level.getRandom().nextFloat() < difficulty.lateSwingChance;
	}

	private static long randomLateAttackDelay(ServerLevel level, CombatDifficulty difficulty) {
		// Gives 1..maxLateAttackTicks inclusive. The max(1, ...) keeps nextInt from getting a
		// bound of zero.
		return 1L + level.getRandom().nextInt(Math.max(1, difficulty.maxLateAttackTicks));
	}

	private static void swingNpcHand(Mannequin npc, InteractionHand hand) {
		npc.swinging = false;
		npc.swing(hand, true);
	}

	private static float getAttackDamage(ItemStack weapon) {
		if (weapon.isEmpty()) {
			return 1.0F;
		}
		if (weapon.is(Items.WOODEN_SWORD) || weapon.is(Items.GOLDEN_SWORD)) {
			return 4.0F;
		}
		if (weapon.is(Items.STONE_SWORD)) {
			return 5.0F;
		}
		if (weapon.is(Items.IRON_SWORD)) {
			return 6.0F;
		}
		if (weapon.is(Items.DIAMOND_SWORD)) {
			return 7.0F;
		}
		if (weapon.is(Items.NETHERITE_SWORD)) {
			return 8.0F;
		}
		if (weapon.is(Items.MACE)) {
			return 9.0F;
		}
		return 2.0F;
	}

	private static int getWeaponCooldownTicks(ItemStack weapon) {
		if (weapon.is(Items.WOODEN_SWORD) || weapon.is(Items.GOLDEN_SWORD) || weapon.is(Items.STONE_SWORD) || weapon.is(Items.IRON_SWORD)
				|| weapon.is(Items.DIAMOND_SWORD) || weapon.is(Items.NETHERITE_SWORD)) {
			return 13;
		}
		if (weapon.is(Items.WOODEN_AXE) || weapon.is(Items.GOLDEN_AXE) || weapon.is(Items.STONE_AXE) || weapon.is(Items.COPPER_AXE)) {
			return 25;
		}
		if (weapon.is(Items.IRON_AXE)) {
			return 23;
		}
		if (weapon.is(Items.DIAMOND_AXE) || weapon.is(Items.NETHERITE_AXE)) {
			return 20;
		}
		if (weapon.is(Items.MACE)) {
			return 20;
		}
		return 5;
	}

	private static boolean isAxe(ItemStack stack) {
		return stack.is(Items.WOODEN_AXE) || stack.is(Items.STONE_AXE) || stack.is(Items.GOLDEN_AXE) || stack.is(Items.IRON_AXE)
				|| stack.is(Items.DIAMOND_AXE) || stack.is(Items.NETHERITE_AXE) || stack.is(Items.COPPER_AXE);
	}

	private static void disableShield(LivingEntity target) {
		if (target instanceof Player player) {
			// Only players have a shield cooldown; other blockers are unaffected.
			player.getCooldowns().addCooldown(player.getItemBlockingWith(), 100);
			player.stopUsingItem();
		}
	}

	private static LivingEntity findPriorityTarget(ServerLevel level, Mannequin npc) {
		AABB searchAABB = npc.getBoundingBox().inflate(TARGET_RANGE, 8.0, TARGET_RANGE);
		AABB closeMobAABB = npc.getBoundingBox().inflate(CLOSE_MOB_TARGET_RANGE, 4.0, CLOSE_MOB_TARGET_RANGE);

		// 576 is 24 squared. Any eligible player within 24 blocks is chosen before NPCs or mobs,
		// regardless of faction.
		Player playerTarget = level.players().stream()
				.filter(Player::isAlive)
				.filter(player -> !player.isSpectator() && !player.isCreative())
				.filter(player -> player.distanceToSqr(npc) <= TARGET_RANGE * TARGET_RANGE)
				.min((first, second) -> Double.compare(npc.distanceToSqr(first), npc.distanceToSqr(second)))
				.orElse(null);
		// 24 格内的真人玩家优先于 NPC 和怪物。
		if (playerTarget != null) {
			return playerTarget;
		}

		BattleFaction faction = getBattleFaction(npc);
		// Red and blue NPCs look for the nearest NPC of the other colour. The natural faction
		// skips straight to hostile mobs.
		if (faction == BattleFaction.RED || faction == BattleFaction.BLUE) {
			BattleFaction enemyFaction = faction == BattleFaction.RED ? BattleFaction.BLUE : BattleFaction.RED;
			Mannequin enemyNpc = level.getEntitiesOfClass(
							Mannequin.class,
							searchAABB,
							entity -> entity.isAlive() && entity != npc && isManagedNpc(entity) && getBattleFaction(entity) == enemyFaction
					).stream()
					.min((first, second) -> Double.compare(npc.distanceToSqr(first), npc.distanceToSqr(second)))
					.orElse(null);
			if (enemyNpc != null) {
				return enemyNpc;
			}
		}

		// Mobs are only taken from the smaller 6/4 box, and managed NPCs are never picked as mobs.
		return level.getEntitiesOfClass(
						LivingEntity.class,
						closeMobAABB,
						entity -> entity.isAlive()
								&& entity != npc
								&& entity instanceof Enemy
								&& !(entity instanceof Mannequin mannequin && isManagedNpc(mannequin))
				).stream()
				.min((first, second) -> Double.compare(npc.distanceToSqr(first), npc.distanceToSqr(second)))
				.orElse(null);
	}

	private static void tickRandomSpawns(ServerLevel level) {
		if (level.isClientSide()) {
			return;
		}

		RandomSpawnState state = RandomSpawnState.get(level);
		long time = level.getGameTime();
		for (NpcTier tier : NpcTier.battleValues()) {
			RandomSpawnSettings settings = state.getSettings(tier);
			// A tier spawns only on ticks divisible by its interval and then passes a percent
			// roll: 100 always passes, 0 never does. An interval of zero or less is skipped to
			// avoid a modulo by zero.
			if (!settings.enabled || settings.intervalTicks <= 0 || time % settings.intervalTicks != 0L || level.getRandom().nextInt(100) >= settings.chancePercent) {
				continue;
			}
			// With no players in the level, nothing spawns.
			ServerPlayer target = level.players().isEmpty() ? null : level.players().get(level.getRandom().nextInt(level.players().size()));
			if (target == null) {
				continue;
			}
			// 在随机玩家周围 ±14 格的方形范围内选取生成点。
			Vec3 basePos = new Vec3(target.getX(), target.getY(), target.getZ());
			double offsetX = (level.getRandom().nextDouble() - 0.5) * 28.0;
			double offsetZ = (level.getRandom().nextDouble() - 0.5) * 28.0;
			Vec3 spawnPos = basePos.add(offsetX, 0.0, offsetZ);
			// A tier stops spawning once 6 of its NPCs are near the chosen point.
			if (countNearbyTier(level, tier, spawnPos) >= 6) {
				continue;
			}
			spawnTierAt(level, tier, spawnPos, target.getYRot(), null, null);
		}
	}

	private static int countNearbyTier(ServerLevel level, NpcTier tier, Vec3 center) {
		return level.getEntitiesOfClass(
				Mannequin.class,
				boxAround(center, 48.0, 24.0, 48.0),
				entity -> isManagedNpc(entity) && entity.entityTags().contains(getTierTag(tier))
		).size();
	}

	/**
	 * The attack cooldown is enabled by default, both for new worlds and when the field is
	 * missing.
	 */
	private static class AttackCooldownState extends SavedData {
		private static final Codec<AttackCooldownState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled)
		).apply(instance, AttackCooldownState::new));

		private static final SavedDataType<AttackCooldownState> TYPE = new SavedDataType<>(
				COOLDOWN_STATE_KEY,
				AttackCooldownState::new,
				CODEC,
				null
		);

		private boolean enabled;

		private AttackCooldownState() {
			this(true);
		}

		private AttackCooldownState(boolean enabled) {
			this.enabled = enabled;
		}

		private static AttackCooldownState get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}
	private static int setNearestNpcSkin(CommandSourceStack source, String skinName) {
		Mannequin npc = source.getLevel().getEntitiesOfClass(
				Mannequin.class,
				boxAround(source.getPosition(), 32.0D, 16.0D, 32.0D),
				Playersnpcmod::isManagedNpc
		).stream().min((left, right) -> Double.compare(left.distanceToSqr(source.getPosition()), right.distanceToSqr(source.getPosition()))).orElse(null);

		// A return of 0 marks the command as failed, and a return of 1 marks it as successful.
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_skin_npc"));
			return 0;
		}

		setNpcSkin(npc, skinName);
		// Changes are sent with broadcasting on, so other operators see them. Status queries pass
		// false and reply only to the sender.
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.nearest_skin_set", skinName), true);
		return 1;
	}

	private static int giveItemToNearestNakedNpc(CommandSourceStack source, String itemName, int count) {
		// A bare name gets the vanilla namespace, so "diamond" becomes "minecraft:diamond", while
		// "mod:thing" is kept as typed.
		Identifier itemId = Identifier.tryParse(itemName.contains(":") ? itemName : "minecraft:" + itemName);
		// The item is checked before any NPC lookup, so a bad item name fails even when no naked
		// NPC is nearby.
		if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
			source.sendFailure(Component.translatable("message.playersnpcmod.invalid_item", itemName));
			return 0;
		}

		Mannequin npc = findNearestTierNpc(source.getLevel(), source.getPosition(), NpcTier.NAKED, 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_naked_npc"));
			return 0;
		}

		Item item = BuiltInRegistries.ITEM.getValue(itemId);
		// A count below one is raised to one, so 0 or -5 gives a single item.
		ItemStack stack = new ItemStack(item, Math.max(1, count));
		EquipmentSlot slot = resolveNpcEquipmentSlot(stack);
		// This replaces whatever the NPC already holds in that slot.
		npc.setItemSlot(slot, stack);
		source.sendSuccess(() -> Component.translatable(
                "message.playersnpcmod.naked_item_given",
                itemId.toString(),
                stack.getCount(),
                Component.translatable(formatSlotKey(slot))
        ), true);
		return 1;
	}

	private static void setNpcSkin(Mannequin npc, String skinName) {
		// The profile is set only by name and left unresolved, so the skin appears once that name
		// is resolved.
		npc.setComponent(DataComponents.PROFILE, ResolvableProfile.createUnresolved(skinName));
	}

	private static Mannequin findNearestTierNpc(ServerLevel level, Vec3 pos, NpcTier tier, double radius) {
		return level.getEntitiesOfClass(
				Mannequin.class,
				boxAround(pos, radius, 16.0D, radius),
				entity -> isManagedNpc(entity) && entity.entityTags().contains(getTierTag(tier))
		).stream().min((left, right) -> Double.compare(left.distanceToSqr(pos), right.distanceToSqr(pos))).orElse(null);
	}

	private static EquipmentSlot resolveNpcEquipmentSlot(ItemStack stack) {
		// Totems and shields are forced into the offhand before the equippable check, so their own
		// equippable slot, if any, is never used.
		if (stack.is(Items.TOTEM_OF_UNDYING)) {
			return EquipmentSlot.OFFHAND;
		}
		if (stack.is(Items.SHIELD)) {
			return EquipmentSlot.OFFHAND;
		}
		var equippable = stack.get(DataComponents.EQUIPPABLE);
		if (equippable != null) {
			return equippable.slot();
		}
		// Items with no equippable slot are held in the main hand.
		return EquipmentSlot.MAINHAND;
	}

	private static String formatSlotKey(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> "slot.playersnpcmod.mainhand";
			case OFFHAND -> "slot.playersnpcmod.offhand";
			case HEAD -> "slot.playersnpcmod.head";
			case CHEST -> "slot.playersnpcmod.chest";
			case LEGS -> "slot.playersnpcmod.legs";
			case FEET -> "slot.playersnpcmod.feet";
			case BODY -> "slot.playersnpcmod.body";
			// Slots without their own key fall back to the unknown label.
			default -> "slot.playersnpcmod.unknown";
		};
	}

	private static String getRandomFunnyName(ServerLevel level) {
		// There is a 1 in 25 (4%) chance of a special name. Otherwise the three parts of 10 each
		// give 1000 combinations.
		if (level.getRandom().nextInt(25) == 0) {
			return SPECIAL_FUNNY_NAMES[level.getRandom().nextInt(SPECIAL_FUNNY_NAMES.length)];
		}
		// Each bound comes from its array's length, so a part array can be resized freely but must
		// never be empty.
		int first = level.getRandom().nextInt(FUNNY_NAME_PART_ONE.length);
		int second = level.getRandom().nextInt(FUNNY_NAME_PART_TWO.length);
		int third = level.getRandom().nextInt(FUNNY_NAME_PART_THREE.length);
		return FUNNY_NAME_PART_ONE[first] + " " + FUNNY_NAME_PART_TWO[second] + " " + FUNNY_NAME_PART_THREE[third];
	}

	private static int setRandomEnabled(CommandSourceStack source, NpcTier tier, boolean enabled) {
		RandomSpawnState state = RandomSpawnState.get(source.getLevel());
		RandomSpawnSettings settings = state.getSettings(tier);
		settings.enabled = enabled;
		// The settings object is changed in place, so the state must be marked dirty or the change
		// is not written with the world.
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.random_enabled", getTierName(tier), Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), true);
		return 1;
	}

	private static int setRandomChance(CommandSourceStack source, NpcTier tier, int chance) {
		RandomSpawnState state = RandomSpawnState.get(source.getLevel());
		RandomSpawnSettings settings = state.getSettings(tier);
		// The chance is stored exactly as given, with no clamping here.
		settings.chancePercent = chance;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.random_chance", getTierName(tier), chance), true);
		return 1;
	}

	private static int setRandomInterval(CommandSourceStack source, NpcTier tier, int interval) {
		RandomSpawnState state = RandomSpawnState.get(source.getLevel());
		RandomSpawnSettings settings = state.getSettings(tier);
		// The interval is stored exactly as given, with no clamping here.
		settings.intervalTicks = interval;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.random_interval", getTierName(tier), interval), true);
		return 1;
	}

	private static int showRandomStatus(CommandSourceStack source) {
		RandomSpawnState state = RandomSpawnState.get(source.getLevel());
		// This sends one status line per battle tier, and each message captures its own tier and
		// settings.
		for (NpcTier tier : NpcTier.battleValues()) {
			RandomSpawnSettings settings = state.getSettings(tier);
			source.sendSuccess(() -> Component.translatable(
					"message.playersnpcmod.random_status",
					getTierName(tier),
					Component.translatable(settings.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
					settings.chancePercent,
					settings.intervalTicks
			), false);
		}
		return 1;
	}

	private static int showRandomTierStatus(CommandSourceStack source, NpcTier tier) {
		RandomSpawnSettings settings = RandomSpawnState.get(source.getLevel()).getSettings(tier);
		source.sendSuccess(() -> Component.translatable(
				"message.playersnpcmod.random_status",
				getTierName(tier),
				Component.translatable(settings.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
				settings.chancePercent,
				settings.intervalTicks
		), false);
		return 1;
	}

	private static int setDifficulty(CommandSourceStack source, CombatDifficulty difficulty) {
		DifficultyState state = DifficultyState.get(source.getLevel());
		// Difficulty, range, cooldown and PvP settings are saved per level through getLevel's data
		// storage.
		state.difficulty = difficulty;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.difficulty_set", Component.translatable(difficulty.translationKey)), true);
		return 1;
	}

	private static int showDifficulty(CommandSourceStack source) {
		CombatDifficulty difficulty = DifficultyState.get(source.getLevel()).difficulty;
		source.sendSuccess(() -> Component.translatable(
				"message.playersnpcmod.difficulty_status",
				Component.translatable(difficulty.translationKey),
				difficulty.cooldownReductionTicks,
				difficulty.rangeBonus,
				(int) (difficulty.critChance * 100.0F)
		), false);
		return 1;
	}

	private static int setAttackRange(CommandSourceStack source, double range) {
		AttackRangeState state = AttackRangeState.get(source.getLevel());
		// The range is clamped the same way as on load, and the reply reports the clamped value,
		// so a request of 12 answers with 8.0.
		state.attackRange = Math.clamp(range, MIN_ATTACK_RANGE, MAX_ATTACK_RANGE);
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.attack_range", state.attackRange), true);
		return 1;
	}

	private static int showAttackRange(CommandSourceStack source) {
		double range = AttackRangeState.get(source.getLevel()).attackRange;
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.attack_range", range), false);
		return 1;
	}

	private static int setCooldownEnabled(CommandSourceStack source, boolean enabled) {
		AttackCooldownState state = AttackCooldownState.get(source.getLevel());
		state.enabled = enabled;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.cooldown_set", Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), true);
		return 1;
	}

	private static int showCooldown(CommandSourceStack source) {
		AttackCooldownState state = AttackCooldownState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.cooldown_status", Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), false);
		return 1;
	}
	private static int setAdvancedPvpEnabled(CommandSourceStack source, boolean enabled) {
		AdvancedPvpState state = AdvancedPvpState.get(source.getLevel());
		state.enabled = enabled;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.advanced_pvp_set", Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), true);
		return 1;
	}

	private static int showAdvancedPvp(CommandSourceStack source) {
		AdvancedPvpState state = AdvancedPvpState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.advanced_pvp_status", Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), false);
		return 1;
	}

	private static int setNameVisibility(CommandSourceStack source, boolean visible) {
		NameVisibilityState state = NameVisibilityState.get(source.getLevel());
		state.visible = visible;
		state.setDirty();
		// Only managed NPCs in the box around the sender are updated right away. Others keep their
		// current visibility until applyNameVisibility runs for them.
		for (Mannequin npc : source.getLevel().getEntitiesOfClass(
				Mannequin.class,
				boxAround(source.getPosition(), 512.0D, 512.0D, 512.0D),
				Playersnpcmod::isManagedNpc
		)) {
			npc.setCustomNameVisible(visible);
		}
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.name_visibility_set", Component.translatable(visible ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), true);
		return 1;
	}

	private static int showNameVisibility(CommandSourceStack source) {
		boolean visible = NameVisibilityState.get(source.getLevel()).visible;
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.name_visibility_status", Component.translatable(visible ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), false);
		return 1;
	}

	/**
	 * This applies the saved world setting, so an NPC matches the last value chosen with the
	 * command.
	 */
	private static void applyNameVisibility(ServerLevel level, Mannequin npc) {
		npc.setCustomNameVisible(NameVisibilityState.get(level).visible);
	}

	private static int setNearestNpcBehavior(CommandSourceStack source, NpcBehaviorPreset preset) {
		Mannequin npc = findNearestManagedNpc(source.getLevel(), source.getPosition(), 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
			return 0;
		}
		setBehaviorPreset(npc, preset);
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.behavior_set", npc.getName(), Component.translatable(preset.translationKey)), true);
		return 1;
	}

	private static int clearNearestNpcBehavior(CommandSourceStack source) {
		Mannequin npc = findNearestManagedNpc(source.getLevel(), source.getPosition(), 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
			return 0;
		}
		clearBehaviorTags(npc);
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.behavior_cleared", npc.getName()), true);
		return 1;
	}

	private static int showNearestNpcBehavior(CommandSourceStack source) {
		Mannequin npc = findNearestManagedNpc(source.getLevel(), source.getPosition(), 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
			return 0;
		}
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.behavior_status", npc.getName(), Component.translatable(preset.translationKey)), false);
		return 1;
	}

	private static int setNearestCommander(CommandSourceStack source, boolean enabled) {
		Mannequin npc = findNearestManagedNpc(source.getLevel(), source.getPosition(), 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
			return 0;
		}
		// An NPC with no battle faction cannot be made or unmade commander, and nothing changes
		// when this check fails.
		if (getBattleFaction(npc) == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.commander_needs_team"));
			return 0;
		}
		if (enabled) {
			npc.addTag(COMMANDER_TAG);
		} else {
			// Removing the tag when it is absent has no effect, so turning commander off is
			// repeatable.
			npc.entityTags().remove(COMMANDER_TAG);
		}
		source.sendSuccess(() -> Component.translatable(
				"message.playersnpcmod.commander_set",
				npc.getName(),
				Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")
		), true);
		return 1;
	}

	private static int showNearestCommander(CommandSourceStack source) {
		Mannequin npc = findNearestManagedNpc(source.getLevel(), source.getPosition(), 32.0D);
		if (npc == null) {
			source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable(
				"message.playersnpcmod.commander_status",
				npc.getName(),
				Component.translatable(isCommander(npc) ? "state.playersnpcmod.on" : "state.playersnpcmod.off")
		), false);
		return 1;
	}

	/**
	 * Old behavior tags are cleared first, so an NPC carries at most one behavior tag. DEFAULT is
	 * stored as the absence of any tag.
	 */
	private static void setBehaviorPreset(Mannequin npc, NpcBehaviorPreset preset) {
		clearBehaviorTags(npc);
		if (preset != NpcBehaviorPreset.DEFAULT) {
			npc.addTag(getBehaviorTag(preset));
		}
	}

    private static void clearBehaviorTags(Mannequin npc) {
        // Removes every tag with the behavior prefix, including ones that match no current preset.
        // This keeps getBehaviorPreset from seeing more than one behavior.
        npc.entityTags().removeIf(tag -> tag.startsWith(BEHAVIOR_TAG_PREFIX));
    }

    private static NpcBehaviorPreset getBehaviorPreset(Mannequin npc) {
        for (NpcBehaviorPreset preset : NpcBehaviorPreset.values()) {
            // If an NPC carries several behavior tags, the first preset in declaration order wins.
            // DEFAULT is skipped because an NPC with no behavior tag is DEFAULT.
            if (preset != NpcBehaviorPreset.DEFAULT && npc.entityTags().contains(getBehaviorTag(preset))) {
                return preset;
            }
        }
        return NpcBehaviorPreset.DEFAULT;
    }

    private static String getBehaviorTag(NpcBehaviorPreset preset) {
        return BEHAVIOR_TAG_PREFIX + preset.id;
    }

    private static boolean isCommander(Mannequin npc) {
        return npc.entityTags().contains(COMMANDER_TAG);
    }

    private static int setLootDropsEnabled(CommandSourceStack source, boolean enabled) {
        LootDropState state = LootDropState.get(source.getLevel());
        state.enabled = enabled;
        // Without setDirty the change would only live in memory and would not be written on save.
        state.setDirty();
        // Passing true also reports the change to other operators. The read-only status commands
        // pass false.
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_status",
                Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
                state.stacksToDrop), true);
        // A return of 1 tells Brigadier the command succeeded once.
        return 1;
    }

    private static int setLootDropStacks(CommandSourceStack source, int stacks) {
        LootDropState state = LootDropState.get(source.getLevel());
        // Stack counts outside 0 to 100 are clamped, so -5 is saved as 0.
        state.stacksToDrop = Math.clamp(stacks, MIN_LOOT_STACKS, MAX_LOOT_STACKS);
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_amount_set", state.stacksToDrop), true);
        return 1;
    }

    private static int showLootDrops(CommandSourceStack source) {
        LootDropState state = LootDropState.get(source.getLevel());
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_status",
                Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
                state.stacksToDrop), false);
        return 1;
    }

    private static int setBuildMode(CommandSourceStack source, BuildMode mode) {
        BuildModeState state = BuildModeState.get(source.getLevel());
        state.mode = mode;
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.build_mode_set", Component.translatable(mode.translationKey)), true);
        return 1;
    }

    private static int showBuildMode(CommandSourceStack source) {
        BuildMode mode = BuildModeState.get(source.getLevel()).mode;
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.build_mode_status", Component.translatable(mode.translationKey)), false);
        return 1;
    }

    private static int setPerformanceInterval(CommandSourceStack source, int tickInterval) {
        PerformanceState state = PerformanceState.get(source.getLevel());
        // Same bounds as the PerformanceState constructor, so a command value of 50 is saved and
        // reported as 20.
        state.aiTickInterval = Math.clamp(tickInterval, MIN_AI_TICK_INTERVAL, MAX_AI_TICK_INTERVAL);
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.performance_set", state.aiTickInterval), true);
        return 1;
    }

    private static int showPerformance(CommandSourceStack source) {
        int tickInterval = PerformanceState.get(source.getLevel()).aiTickInterval;
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.performance_status", tickInterval), false);
        return 1;
    }

    private static int showBalance(CommandSourceStack source) {
        source.sendSuccess(() -> createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    private static int openBalanceGui(CommandSourceStack source) throws CommandSyntaxException {
        // This throws a command syntax exception when the command comes from a non-player source
        // such as the console.
        ServerPlayer player = source.getPlayerOrException();
        player.openMenu(new BalanceScreenFactory());
        player.sendSystemMessage(createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    private static int openNpcControlChest(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.openMenu(new NpcControlChestScreenFactory());
        player.sendSystemMessage(createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    public static void populateNpcControlChest(ServerPlayer player, SimpleContainer inventory) {
        ServerLevel level = player.level();
        // Every slot first gets a filler pane, so slots that are never set below, such as 3, 7 and
        // 16, show a pane instead of staying empty. The later setItem calls overwrite the filler.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            inventory.setItem(slot, controlItem(Items.GLASS_PANE, "control.playersnpcmod.empty"));
        }

        CombatDifficulty difficulty = DifficultyState.get(level).difficulty;
        AttackRangeState range = AttackRangeState.get(level);
        AttackCooldownState cooldown = AttackCooldownState.get(level);
        AdvancedPvpState advancedPvp = AdvancedPvpState.get(level);
        LootDropState loot = LootDropState.get(level);
        OpTotemState.get(level);
        AiControlState ai = AiControlState.get(level);
        BuildModeState build = BuildModeState.get(level);
        PerformanceState performance = PerformanceState.get(level);
        RandomSummary random = getRandomSummary(level);
        // Looks only within 32 blocks. When nothing is found, the nearest-NPC labels show "none"
        // instead of a name.
        Mannequin nearest = findNearestManagedNpc(level, playerPosition(player), 32.0D);
        Component nearestName = nearest == null ? Component.translatable("control.playersnpcmod.none") : nearest.getName();
        Component nearestBehavior = nearest == null
                ? Component.translatable("control.playersnpcmod.none")
                : Component.translatable(getBehaviorPreset(nearest).translationKey);
        Component commander = nearest == null
                ? Component.translatable("control.playersnpcmod.none")
                : Component.translatable(isCommander(nearest) ? "state.playersnpcmod.on" : "state.playersnpcmod.off");

        // These slot numbers are the contract with handleNpcControlChestSlot. Moving an item here
        // without changing the matching case there makes the slot do the wrong thing. Slot 53
        // needs a container of at least 54 slots.
        inventory.setItem(0, controlItem(Items.REDSTONE, "control.playersnpcmod.difficulty_prev"));
        inventory.setItem(1, controlItem(Items.DIAMOND_SWORD, "control.playersnpcmod.difficulty", Component.translatable(difficulty.translationKey)));
        inventory.setItem(2, controlItem(Items.EMERALD, "control.playersnpcmod.difficulty_next"));

        inventory.setItem(4, controlItem(Items.REDSTONE, "control.playersnpcmod.range_down"));
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is, so 2.6 always
        // shows as "2.6".
        inventory.setItem(5, controlItem(Items.SPYGLASS, "control.playersnpcmod.range", String.format(Locale.ROOT, "%.1f", range.attackRange)));
        inventory.setItem(6, controlItem(Items.GLOWSTONE_DUST, "control.playersnpcmod.range_up"));
        inventory.setItem(8, controlItem(Items.BOOK, "control.playersnpcmod.summary"));

        inventory.setItem(9, controlItem(Items.CLOCK, "control.playersnpcmod.cooldown", Component.translatable(cooldown.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(10, controlItem(Items.NETHERITE_SWORD, "control.playersnpcmod.advanced_pvp", Component.translatable(advancedPvp.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(11, controlItem(Items.COMPARATOR, "control.playersnpcmod.ai_mode", Component.translatable(ai.mode.translationKey)));
        inventory.setItem(12, controlItem(Items.CRAFTING_TABLE, "control.playersnpcmod.build_mode", Component.translatable(build.mode.translationKey)));
        inventory.setItem(13, controlItem(Items.REDSTONE_TORCH, "control.playersnpcmod.performance_down"));
        inventory.setItem(14, controlItem(Items.REPEATER, "control.playersnpcmod.performance", performance.aiTickInterval));
        inventory.setItem(15, controlItem(Items.REDSTONE_TORCH, "control.playersnpcmod.performance_up"));

        inventory.setItem(18, controlItem(Items.CHEST, "control.playersnpcmod.loot", Component.translatable(loot.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), loot.stacksToDrop));
        inventory.setItem(19, controlItem(Items.HOPPER, "control.playersnpcmod.loot_down"));
        inventory.setItem(20, controlItem(Items.EMERALD, "control.playersnpcmod.loot_up"));
        inventory.setItem(22, controlItem(Items.TOTEM_OF_UNDYING, "control.playersnpcmod.totem_down"));
        inventory.setItem(23, controlItem(Items.TOTEM_OF_UNDYING, "control.playersnpcmod.totem_up"));

        inventory.setItem(25, controlItem(Items.SPAWNER, "control.playersnpcmod.random_toggle", Component.translatable(random.anyEnabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(26, controlItem(Items.EXPERIENCE_BOTTLE, "control.playersnpcmod.random_status", random.averageChance, random.averageInterval));

        inventory.setItem(27, controlItem(Items.IRON_SWORD, "control.playersnpcmod.behavior_aggressive", nearestName));
        inventory.setItem(28, controlItem(Items.SHIELD, "control.playersnpcmod.behavior_defensive", nearestName));
        inventory.setItem(29, controlItem(Items.BRICKS, "control.playersnpcmod.behavior_builder", nearestName));
        inventory.setItem(30, controlItem(Items.BOW, "control.playersnpcmod.behavior_archer", nearestName));
        inventory.setItem(31, controlItem(Items.FEATHER, "control.playersnpcmod.behavior_runner", nearestName));
        inventory.setItem(32, controlItem(Items.NETHER_STAR, "control.playersnpcmod.behavior_boss", nearestName));
        inventory.setItem(33, controlItem(Items.BARRIER, "control.playersnpcmod.behavior_clear", nearestBehavior));

        inventory.setItem(36, controlItem(Items.PAPER, "control.playersnpcmod.commander_toggle", nearestName, commander));
        inventory.setItem(37, controlItem(Items.NAME_TAG, "control.playersnpcmod.nearest", nearestName, nearestBehavior));
        inventory.setItem(39, controlItem(Items.PLAYER_HEAD, "control.playersnpcmod.open_spawn"));
        inventory.setItem(40, controlItem(Items.WRITABLE_BOOK, "control.playersnpcmod.open_configured"));
        inventory.setItem(41, controlItem(Items.BOOK, "control.playersnpcmod.open_balance"));
        inventory.setItem(45, controlItem(Items.REDSTONE, "control.playersnpcmod.random_chance_down"));
        inventory.setItem(46, controlItem(Items.EMERALD, "control.playersnpcmod.random_chance_up"));
        inventory.setItem(47, controlItem(Items.CLOCK, "control.playersnpcmod.random_interval_down"));
        inventory.setItem(48, controlItem(Items.CLOCK, "control.playersnpcmod.random_interval_up"));
        inventory.setItem(49, controlItem(Items.PAPER, "control.playersnpcmod.refresh"));
        inventory.setItem(53, controlItem(Items.BARRIER, "control.playersnpcmod.close"));
    }

    public static void handleNpcControlChestSlot(ServerPlayer player, int slot) {
        ServerLevel level = player.level();
        // Slots with no case, including the display slots 1, 5 and 14 and every filler pane, fall
        // to default and change nothing, but they still get the status message below.
        switch (slot) {
            case 0 -> cycleDifficulty(level, -1);
            case 2 -> cycleDifficulty(level, 1);
            case 4 -> adjustAttackRange(level, -0.1D);
            case 6 -> adjustAttackRange(level, 0.1D);
            // The summary, random status, nearest and refresh slots send only the status message below.
            case 8, 26, 37, 49 -> {
            }
            case 9 -> {
                AttackCooldownState state = AttackCooldownState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 10 -> {
                AdvancedPvpState state = AdvancedPvpState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 11 -> cycleAiMode(level);
            case 12 -> cycleBuildMode(level);
            case 13 -> adjustPerformance(level, -1);
            case 15 -> adjustPerformance(level, 1);
            case 18 -> {
                LootDropState state = LootDropState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 19 -> adjustLootStacks(level, -1);
            case 20 -> adjustLootStacks(level, 1);
            case 22 -> adjustOpTotems(level, -1);
            case 23 -> adjustOpTotems(level, 1);
            case 25 -> toggleAllRandomSpawns(level);
            case 27 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.AGGRESSIVE);
            case 28 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.DEFENSIVE);
            case 29 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.BUILDER);
            case 30 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.ARCHER);
            case 31 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.RUNNER);
            case 32 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.BOSS);
            case 33 -> clearNearestNpcBehaviorFromPlayer(player);
            case 36 -> toggleNearestCommanderFromPlayer(player);
            case 39 -> openSpawnGuiForPlayer(player, NpcTier.RED_NAKED);
            case 40 -> openConfiguredTemplateGuiForPlayer(player);
            case 41 -> player.openMenu(new BalanceScreenFactory());
            case 45 -> adjustAllRandomChance(level, -5);
            case 46 -> adjustAllRandomChance(level, 5);
            // Each click moves the random interval by 200. The chance buttons above step by 5.
            case 47 -> adjustAllRandomInterval(level, -200);
            case 48 -> adjustAllRandomInterval(level, 200);
            case 53 -> player.closeContainer();
            default -> {
            }
        }

        // Slots that open another screen or close the chest skip the status message
        if (slot != 39 && slot != 40 && slot != 41 && slot != 53) {
            player.sendSystemMessage(createBalanceStatusComponent(level), false);
        }
    }

    private static ItemStack controlItem(Item item, String translationKey, Object... args) {
        ItemStack stack = new ItemStack(item);
        // The style is applied to the custom name so control items stand out from ordinary item
        // names.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(translationKey, args).withStyle(ChatFormatting.AQUA));
        return stack;
    }

    private static void openSpawnGuiForPlayer(ServerPlayer player, NpcTier tier) {
        NpcSpawnDraft draft = new NpcSpawnDraft(tier);
        // Any earlier draft for this player is replaced. The draft is stored before the menu opens
        // so the screen can find it by the player's UUID.
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        player.openMenu(new NpcSpawnScreenFactory(tier));
    }

    private static void openConfiguredTemplateGuiForPlayer(ServerPlayer player) {
        // Any active profile-edit entry for this player is dropped before the template screen
        // opens.
        ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        // The screen is opened with the draft's own tier. RED_NAKED is only the fallback passed to
        // getConfiguredTemplateDraft, so the draft's tier can differ from it.
        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
    }

	private static void setNearestNpcBehaviorFromPlayer(ServerPlayer player, NpcBehaviorPreset preset) {
		Mannequin npc = findNearestManagedNpc(player.level(), playerPosition(player), 32.0);
		if (npc == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.no_nearby_npc"), false);
			return;
		}

		setBehaviorPreset(npc, preset);
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.behavior_set", npc.getName(), Component.translatable(preset.translationKey)), false);
	}

	private static void clearNearestNpcBehaviorFromPlayer(ServerPlayer player) {
		Mannequin npc = findNearestManagedNpc(player.level(), playerPosition(player), 32.0);
		if (npc == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.no_nearby_npc"), false);
			return;
		}

		clearBehaviorTags(npc);
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.behavior_cleared", npc.getName()), false);
	}

	private static void toggleNearestCommanderFromPlayer(ServerPlayer player) {
		Mannequin npc = findNearestManagedNpc(player.level(), playerPosition(player), 32.0);
		if (npc == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.no_nearby_npc"), false);
			return;
		}

		// Only an NPC with a battle faction can be made a commander.
		if (getBattleFaction(npc) == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.commander_needs_team"), false);
			return;
		}

		if (isCommander(npc)) {
			npc.entityTags().remove(COMMANDER_TAG);
		} else {
			npc.addTag(COMMANDER_TAG);
		}

		// isCommander is read again after the toggle, so the message shows the new state.
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.commander_status", npc.getName(), Component.translatable(isCommander(npc) ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), false);
	}

	private static Vec3 playerPosition(ServerPlayer player) {
		return new Vec3(player.getX(), player.getY(), player.getZ());
	}

	/**
	 * Button ids 0 to 14 map to the cases below. Any other id changes nothing but still sends the
	 * status message.
	 */
	public static void handleBalanceButton(ServerPlayer player, int id) {
		ServerLevel level = player.level();
		switch (id) {
			case 0 -> cycleDifficulty(level, -1);
			case 1 -> cycleDifficulty(level, 1);
			case 2 -> {
				AttackCooldownState state = AttackCooldownState.get(level);
				state.enabled = !state.enabled;
				state.setDirty();
			}
			case 3 -> adjustAttackRange(level, -0.1);
			case 4 -> adjustAttackRange(level, 0.1);
			case 5 -> {
				AdvancedPvpState state = AdvancedPvpState.get(level);
				state.enabled = !state.enabled;
				state.setDirty();
			}
			case 6 -> {
				LootDropState state = LootDropState.get(level);
				state.enabled = !state.enabled;
				state.setDirty();
			}
			case 7 -> adjustLootStacks(level, -1);
			case 8 -> adjustLootStacks(level, 1);
			case 9 -> adjustOpTotems(level, -1);
			case 10 -> adjustOpTotems(level, 1);
			case 11 -> cycleAiMode(level);
			case 12 -> cycleBuildMode(level);
			case 13 -> adjustPerformance(level, -1);
			case 14 -> adjustPerformance(level, 1);
			default -> {
			}
		}

		player.sendSystemMessage(createBalanceStatusComponent(level), false);
	}

	private static void cycleDifficulty(ServerLevel level, int direction) {
		DifficultyState state = DifficultyState.get(level);
		CombatDifficulty[] values = CombatDifficulty.values();
		// floorMod wraps in both directions. Going back from ordinal 0 gives the last value, and
		// going forward from the last gives 0.
		int next = Math.floorMod(state.difficulty.ordinal() + direction, values.length);
		state.difficulty = values[next];
		state.setDirty();
	}

	private static void adjustAttackRange(ServerLevel level, double amount) {
		AttackRangeState state = AttackRangeState.get(level);
		// Range stays within 1.5 to 8.0. Repeated 0.1 steps in double arithmetic can leave small
		// rounding residue in the stored value.
		state.attackRange = Math.clamp(state.attackRange + amount, MIN_ATTACK_RANGE, MAX_ATTACK_RANGE);
		state.setDirty();
	}

	private static void adjustLootStacks(ServerLevel level, int amount) {
		LootDropState state = LootDropState.get(level);
		state.stacksToDrop = Math.clamp(state.stacksToDrop + amount, MIN_LOOT_STACKS, MAX_LOOT_STACKS);
		state.setDirty();
	}

	private static void adjustOpTotems(ServerLevel level, int amount) {
		OpTotemState state = OpTotemState.get(level);
		state.charges = Math.clamp(state.charges + amount, MIN_OP_TOTEM_CHARGES, MAX_OP_TOTEM_CHARGES);
		state.setDirty();
	}

	private static void cycleAiMode(ServerLevel level) {
		AiControlState state = AiControlState.get(level);
		AiMode[] values = AiMode.values();
		// Advances in declaration order and wraps. The enabled flag is kept true exactly when the
		// mode is not VANILLA.
		state.mode = values[Math.floorMod(state.mode.ordinal() + 1, values.length)];
		state.enabled = state.mode != AiMode.VANILLA;
		state.setDirty();
	}

	private static void cycleBuildMode(ServerLevel level) {
		BuildModeState state = BuildModeState.get(level);
		BuildMode[] values = BuildMode.values();
		state.mode = values[Math.floorMod(state.mode.ordinal() + 1, values.length)];
		state.setDirty();
	}

	private static void adjustPerformance(ServerLevel level, int direction) {
		PerformanceState state = PerformanceState.get(level);
		state.aiTickInterval = Math.clamp(state.aiTickInterval + direction, MIN_AI_TICK_INTERVAL, MAX_AI_TICK_INTERVAL);
		state.setDirty();
	}

	private static RandomSummary getRandomSummary(ServerLevel level) {
		RandomSpawnState state = RandomSpawnState.get(level);
		boolean anyEnabled = false;
		int chanceTotal = 0;
		int intervalTotal = 0;
		int count = 0;
		for (NpcTier tier : NpcTier.battleValues()) {
			RandomSpawnSettings settings = state.getSettings(tier);
			anyEnabled |= settings.enabled;
			chanceTotal += settings.chancePercent;
			intervalTotal += settings.intervalTicks;
			count++;
		}
		// These are integer averages, so they truncate: chances of 10 and 15 average to 12. With
		// no battle tiers, the defaults are 20 and 6000.
		return new RandomSummary(anyEnabled, count == 0 ? DEFAULT_CHANCE : chanceTotal / count, count == 0 ? DEFAULT_INTERVAL : intervalTotal / count);
	}

	private static void toggleAllRandomSpawns(ServerLevel level) {
		RandomSpawnState state = RandomSpawnState.get(level);
		// If any tier is off, all tiers are turned on. All tiers are turned off only when every
		// tier is already on.
		boolean enable = false;
		for (NpcTier tier : NpcTier.battleValues()) {
			if (!state.getSettings(tier).enabled) {
				enable = true;
				break;
			}
		}

		for (NpcTier tier : NpcTier.battleValues()) {
			state.getSettings(tier).enabled = enable;
		}
		state.setDirty();
	}

	private static void adjustAllRandomChance(ServerLevel level, int direction) {
		RandomSpawnState state = RandomSpawnState.get(level);
		for (NpcTier tier : NpcTier.battleValues()) {
			RandomSpawnSettings settings = state.getSettings(tier);
			// Chance stays within 1 to 100 percent, applied to each tier separately.
			settings.chancePercent = Math.clamp(settings.chancePercent + direction, 1, 100);
		}
		state.setDirty();
	}

	private static void adjustAllRandomInterval(ServerLevel level, int direction) {
		RandomSpawnState state = RandomSpawnState.get(level);
		for (NpcTier tier : NpcTier.battleValues()) {
			RandomSpawnSettings settings = state.getSettings(tier);
			// Interval stays within 20 to 72000 ticks for each tier.
			settings.intervalTicks = Math.clamp(settings.intervalTicks + direction, MIN_INTERVAL, MAX_INTERVAL);
		}
		state.setDirty();
	}

	private static Component createBalanceStatusComponent(ServerLevel level) {
		DifficultyState difficulty = DifficultyState.get(level);
		AttackRangeState range = AttackRangeState.get(level);
		AttackCooldownState cooldown = AttackCooldownState.get(level);
		AdvancedPvpState combat = AdvancedPvpState.get(level);
		LootDropState loot = LootDropState.get(level);
		OpTotemState totem = OpTotemState.get(level);
		AiControlState ai = AiControlState.get(level);
		BuildModeState build = BuildModeState.get(level);
		PerformanceState performance = PerformanceState.get(level);
		// These arguments fill the translation's placeholders in order. Reordering them means
		// changing every language file.
		return Component.translatable("message.playersnpcmod.balance_status", Component.translatable(difficulty.difficulty.translationKey), range.attackRange, Component.translatable(cooldown.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(combat.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(loot.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), loot.stacksToDrop, totem.charges, Component.translatable(ai.mode.translationKey), Component.translatable(build.mode.translationKey), performance.aiTickInterval);
	}

	private static int setOpTotemCharges(CommandSourceStack source, int charges) {
		ServerLevel level = source.getLevel();
		OpTotemState state = OpTotemState.get(level);
		// Values outside 0 to 999 are clamped, and the clamped value is both saved and reported.
		state.charges = Math.clamp(charges, MIN_OP_TOTEM_CHARGES, MAX_OP_TOTEM_CHARGES);
		state.setDirty();
		// Only managed OP-tier NPCs inside the box around the command source get their remaining
		// charges reset. NPCs elsewhere keep their current count.
		for (Mannequin npc : level.getEntitiesOfClass(Mannequin.class, boxAround(source.getPosition(), 512.0, 256.0, 512.0), entity -> isManagedNpc(entity) && hasTierFamily(entity, NpcTier.OP))) {
			OP_TOTEM_REMAINING.put(npc.getUUID(), state.charges);
		}
		// Passing true lets the change be echoed to other operators and the log. The status
		// queries pass false.
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.op_totem_set", state.charges), true);
		return 1;
	}

	private static int showOpTotemStatus(CommandSourceStack source) {
		int charges = OpTotemState.get(source.getLevel()).charges;
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.op_totem_status", charges), false);
		return 1;
	}

	private static int getOpTotemCharges(ServerLevel level) {
		return OpTotemState.get(level).charges;
	}

	private static int setAiEnabled(CommandSourceStack source, boolean enabled) {
		AiControlState state = AiControlState.get(source.getLevel());
		state.enabled = enabled;
		// Turning AI on from VANILLA switches to LOCAL; an existing non-vanilla mode is kept.
		// Turning AI off always forces VANILLA, so enabled and mode stay consistent.
		if (enabled && state.mode == AiMode.VANILLA) {
			state.mode = AiMode.LOCAL;
		}
		if (!enabled) {
			state.mode = AiMode.VANILLA;
		}
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_set", Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")), true);
		return 1;
	}

	private static int setAiMode(CommandSourceStack source, AiMode mode) {
		AiControlState state = AiControlState.get(source.getLevel());
		state.mode = mode;
		state.enabled = mode != AiMode.VANILLA;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_mode_set", Component.translatable(mode.translationKey)), true);
		return 1;
	}

	private static int showAiModeStatus(CommandSourceStack source) {
		AiControlState state = AiControlState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_mode_status", Component.translatable(state.mode.translationKey)), false);
		return 1;
	}

	private static int showAiModelStatus(CommandSourceStack source) {
		AiControlState state = AiControlState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_model_status", state.model), false);
		return 1;
	}

	private static int setAiModel(CommandSourceStack source, String model) {
		AiControlState state = AiControlState.get(source.getLevel());
		// A blank argument restores the default model name. Anything else is stored trimmed.
		state.model = model.isBlank() ? DEFAULT_AI_MODEL : model.trim();
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_model_set", state.model), true);
		return 1;
	}

	private static int showAiStatus(CommandSourceStack source) {
		AiControlState state = AiControlState.get(source.getLevel());
		// A key counts as present only if it is non-blank, so a key made only of whitespace shows
		// as missing.
		boolean openAiKeyPresent = !getOpenAiApiKey().isBlank();
		boolean claudeKeyPresent = !getClaudeApiKey().isBlank();
		source.sendSuccess(
				() -> Component.translatable(
						"message.playersnpcmod.ai_status",
						Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(state.mode.translationKey), state.model, Component.translatable(openAiKeyPresent ? "state.playersnpcmod.present" : "state.playersnpcmod.missing"), Component.translatable(claudeKeyPresent ? "state.playersnpcmod.present" : "state.playersnpcmod.missing")
				),
				false
		);
		return 1;
	}

	private static int setAiKey(CommandSourceStack source, AiProvider provider, String key) {
		// Any provider other than CLAUDE writes the OpenAI slot. A null key becomes empty, which
		// is then reported as missing.
		if (provider == AiProvider.CLAUDE) {
			MANUAL_CLAUDE_API_KEY = key == null ? "" : key.trim();
		} else {
			MANUAL_OPENAI_API_KEY = key == null ? "" : key.trim();
		}
		// Only the provider name is echoed, never the key.
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_key_set", provider.name().toLowerCase()), true);
		return 1;
	}

	private static int clearAiKey(CommandSourceStack source, AiProvider provider) {
		if (provider == AiProvider.CLAUDE) {
			MANUAL_CLAUDE_API_KEY = "";
		} else {
			MANUAL_OPENAI_API_KEY = "";
		}
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_key_cleared", provider.name().toLowerCase()), true);
		return 1;
	}

	private static int showAiKeyStatus(CommandSourceStack source) {
		showAiKeyStatus(source, AiProvider.OPENAI);
		showAiKeyStatus(source, AiProvider.CLAUDE);
		return 1;
	}

	private static int showAiKeyStatus(CommandSourceStack source, AiProvider provider) {
		boolean present = provider == AiProvider.CLAUDE ? !getClaudeApiKey().isBlank() : !getOpenAiApiKey().isBlank();
		source.sendSuccess(
				() -> Component.translatable(
						provider == AiProvider.CLAUDE ? "message.playersnpcmod.claude_key_status" : "message.playersnpcmod.openai_key_status",
						Component.translatable(present ? "state.playersnpcmod.present" : "state.playersnpcmod.missing")
				),
				false
		);
		return 1;
	}

	private record RandomSummary(boolean anyEnabled, int averageChance, int averageInterval) {
	}

    /**
     * At 20 ticks per second this is four seconds.
     */
    private static final long SAY_COOLDOWN_TICKS = 80L;
    private static final int MIND_MEMORY_LIMIT = 8;

    private static int chatWithNearestNpc(CommandSourceStack source, String message) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // The search box is a cube of half-width 24, so a corner NPC can be about 41.6 blocks
        // away. The nearest is chosen by squared distance.
        Mannequin npc = findNearestManagedNpc(level, new Vec3(player.getX(), player.getY(), player.getZ()), 24.0D);
        if (npc == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
            return 0;
        }

        LocalMindState mind = getLocalMindState(npc);
        // A missing NPC is reported before an empty message is checked.
        String cleanMessage = message == null ? "" : message.trim();
        if (cleanMessage.isEmpty()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.message_empty"));
            return 0;
        }

        // The reply is built before this message is remembered, so lastPlayerMessage inside it
        // still holds the previous chat.
        String reply = generateLocalChatReply(mind, npc, player, cleanMessage);
        rememberLocalChat(mind, player.getName().getString(), cleanMessage, reply, level.getGameTime());
        source.sendSuccess(() -> Component.literal(player.getName().getString() + ": " + cleanMessage), false);
        sayNpcLine(level, npc, npc.getName().getString() + ": " + reply);
        // Resetting the speak tick here makes a chat reply also hold back spoken thoughts for
        // SAY_COOLDOWN_TICKS.
        mind.lastSpeakTick = level.getGameTime();
        mind.lastThought = reply;
        source.sendSuccess(() -> Component.literal(npc.getName().getString() + " -> " + reply), false);
        return 1;
    }

    private static Mannequin findNearestManagedNpc(ServerLevel level, Vec3 origin, double radius) {
        AABB searchAABB = boxAround(origin, radius, radius, radius);
        Mannequin nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Mannequin npc : level.getEntitiesOfClass(Mannequin.class, searchAABB, Playersnpcmod::isManagedNpc)) {
            if (!npc.isAlive()) {
                continue;
            }
            double distance = npc.distanceToSqr(origin);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = npc;
            }
        }
        return nearest;
    }

    private static AABB boxAround(Vec3 center, double xRadius, double yRadius, double zRadius) {
        return new AABB(center.x - xRadius, center.y - yRadius, center.z - zRadius,
                center.x + xRadius, center.y + yRadius, center.z + zRadius);
    }

    private static LocalMindState getLocalMindState(Mannequin npc) {
        return LOCAL_MIND.computeIfAbsent(npc.getUUID(), ignored -> new LocalMindState());
    }

    private static void rememberLocalChat(LocalMindState mind, String speaker, String message, String reply, long now) {
        mind.lastPlayerMessage = message;
        mind.lastMessageSpeaker = speaker;
        mind.lastMessageTick = now;
        pushLocalMemory(mind, "P: " + speaker + " -> " + message);
        pushLocalMemory(mind, "N: " + reply);
    }

    private static void pushLocalMemory(LocalMindState mind, String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        // Each chat pushes two entries, so at most eight entries hold the last four exchanges when
        // no thoughts interleave.
        while (mind.memory.size() >= MIND_MEMORY_LIMIT) {
            mind.memory.removeFirst();
        }
        mind.memory.addLast(entry);
    }

    private static void sayNpcLine(ServerLevel level, Mannequin npc, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        Component chat = Component.literal(line);
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, so players within 32 blocks of the NPC get the line.
            if (player.distanceToSqr(npc) <= 1024.0D) {
                player.sendSystemMessage(chat, false);
            }
        }
        LOGGER.info("[NPC CHAT] {}", line);
    }

    private static String generateLocalChatReply(LocalMindState mind, Mannequin npc, Player player, String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        // Max health is floored at 1 so the ratio never divides by zero. 7 of 20 health gives
        // 0.35, the boundary used below.
        double healthRatio = npc.getHealth() / Math.max(1.0F, npc.getMaxHealth());
        boolean playerBlocking = player.isBlocking();

        // Checks run in order and match substrings, so the first matching keyword wins. "help me
        // run" gets the build answer, and "running" also matches "run".
        if (lower.contains("help") || lower.contains("build") || lower.contains("house")) {
            return "I can build, scout, and fight. Right now my plan is " + describeLocalStrategy(mind.strategy) + ".";
        }
        if (lower.contains("run") || lower.contains("flee") || lower.contains("escape")) {
            return mind.fear > 0.7F ? "I already want space. One more hit and I'm backing off." : "Not yet. I still think I can win this trade.";
        }
        if (lower.contains("strategy") || lower.contains("plan") || lower.contains("think")) {
            return "I read health, spacing, shield timing, and damage trades. If I get low, I retreat.";
        }
        if (lower.contains("shield")) {
            return "A shield changes the rhythm. I watch for an angle or a break.";
        }
        if (lower.contains("attack") || lower.contains("fight") || lower.contains("pvp")) {
            return healthRatio < 0.35 ? "I'm hurt, so I'm staying sharp and looking for a safer opening." : "Good. I'll keep pressure and punish mistakes.";
        }
        if (playerBlocking) {
            return "Your shield is up. I'm reading your spacing before I commit.";
        }

        if (mind.fear > 0.8F) {
            return "I'm under too much pressure. I need to disengage before I die.";
        }
        if ("flee".equals(mind.strategy)) {
            return "I'm too weak to force it right now. I'm backing out and waiting for a better angle.";
        }
        if ("break_shield".equals(mind.strategy)) {
            return "Your defense is the problem. I'm looking for the break.";
        }
        if ("pressure".equals(mind.strategy)) {
            return "I found an opening. I'm staying close and trading hits.";
        }
        if ("close_distance".equals(mind.strategy)) {
            return "You're too far. I'm closing the gap and narrowing your options.";
        }
        if (!mind.lastPlayerMessage.isBlank()) {
            return "I heard you. I'm still adapting to the last thing you said.";
        }
        return "I hear you. I'm watching your movement and choosing the next angle.";
    }

    /**
     * Strategies with no case here, such as "hide", "patrol" and "circle", and null are described
     * as "observe".
     */
    private static String describeLocalStrategy(String strategy) {
        return switch (strategy == null ? "" : strategy) {
            case "flee" -> "fall back";
            case "break_shield" -> "break the shield";
            case "pressure" -> "pressure the target";
            case "close_distance" -> "close distance";
            case "search" -> "search and build";
            default -> "observe";
        };
    }

    private static void updateLocalMind(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq, double attackRange, AiControlState aiState, LocalMindState mind) {
        double healthRatio = npc.getHealth() / Math.max(1.0F, npc.getMaxHealth());
        double targetHealthRatio = target == null ? 1.0D : target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        double distance = target == null ? Double.MAX_VALUE : Math.sqrt(distanceSq);
        boolean targetBlocking = target instanceof Player player && player.isBlocking();
        // Danger example: half health gives 0.725 and just being hurt adds 0.45. A healthier
        // target at distance 1 with attackRange 3 adds (5.5 - 1) / 5.5 * 0.75 ≈ 0.61 plus 0.35.
        // The sum is about 2.14, which maps to a fear target of about 0.97.
        double danger = (1.0D - healthRatio) * 1.45D;
        if (npc.hurtTime > 0) {
            danger += 0.45D;
        }
        if (target != null) {
            // The proximity term is 0 at attackRange + 2.5 or farther and rises to 0.75 at
            // contact.
            danger += Math.max(0.0D, (attackRange + 2.5D - distance) / (attackRange + 2.5D)) * 0.75D;
            if (targetHealthRatio > healthRatio) {
                danger += 0.35D;
            }
            if (targetBlocking && isAxe(npc.getOffhandItem())) {
                danger += 0.12D;
            }
        }

        float fearTarget = (float) Math.clamp(danger / 2.2D, 0.0D, 1.0D);
        // Fear moves toward 1.6 times its target, not the target itself: 0.1 of the old value is
        // dropped and 0.16 of the target is added. A steady fearTarget of 0.625 or more drives
        // fear to 1. Example: fear 0.25 with target 0.97 gives 0.225 + 0.155 = 0.38.
        mind.fear = clamp01(mind.fear * 0.9F + fearTarget * 0.16F);
        float aggressionTarget = target == null ? 0.2F : clamp01((float) (0.65D + (1.0D - targetHealthRatio) * 0.22D - mind.fear * 0.18D));
        // For the same reason aggression settles at 1.5 times its target (0.08 dropped, 0.12
        // added). With no target that is 0.3.
        mind.aggression = clamp01(mind.aggression * 0.92F + aggressionTarget * 0.12F);
        // Confidence is rebuilt from fear and aggression on every update, so the bump from dealing
        // damage below lasts only until the next call.
        mind.confidence = clamp01(0.3F + mind.aggression * 0.5F - mind.fear * 0.42F);

        double previousNpcHealth = mind.lastNpcHealth;
        double previousTargetHealth = mind.lastTargetHealth;
        // A negative stored health means there is no earlier reading, so the first update never
        // counts as damage taken. The 0.01 margin ignores float noise.
        boolean tookDamage = previousNpcHealth >= 0.0D && npc.getHealth() < previousNpcHealth - 0.01D;
        boolean dealtDamage = target != null && previousTargetHealth >= 0.0D && target.getHealth() < previousTargetHealth - 0.01D;
        if (tookDamage) {
            mind.fear = clamp01(mind.fear + 0.12F);
            mind.aggression = clamp01(mind.aggression - 0.05F);
        }
        if (dealtDamage) {
            mind.confidence = clamp01(mind.confidence + 0.08F);
            mind.aggression = clamp01(mind.aggression + 0.06F);
            mind.fear = clamp01(mind.fear - 0.04F);
        }

        String previousStrategy = mind.strategy;
        // Branch order is priority: with a target, fleeing beats shield-breaking, which beats
        // every distance band. With attackRange 3, up to 3.8 is pressure and below 5.4 is pressure
        // or circle by aggression. Anything farther is close_distance.
        if (target == null) {
            if (mind.fear > 0.75F) {
                mind.strategy = "hide";
            } else if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false) && AUTONOMOUS_BUILD_STEPS.getOrDefault(npc.getUUID(), 0) >= 40) {
                mind.strategy = "patrol";
            } else {
                mind.strategy = "search";
            }
        } else if (mind.fear > 0.78F || healthRatio < 0.28D) {
            mind.strategy = "flee";
        } else if (targetBlocking) {
            mind.strategy = "break_shield";
        } else if (distance > attackRange + 3.0D) {
            mind.strategy = "close_distance";
        } else if (distance <= attackRange + 0.8D) {
            mind.strategy = "pressure";
        } else if (distance < attackRange * 1.8D) {
            mind.strategy = mind.aggression > 0.55F ? "pressure" : "circle";
        } else {
            mind.strategy = "close_distance";
        }

        mind.lastNpcHealth = npc.getHealth();
        // Storing -1 when there is no target keeps the next update with a target from counting a
        // drop as damage dealt.
        mind.lastTargetHealth = target == null ? -1.0D : target.getHealth();
        mind.lastThinkTick = now;

        // "observe" is never assigned here, so the first update always counts as a strategy
        // change.
        boolean strategyChanged = previousStrategy == null || !previousStrategy.equals(mind.strategy);
        String thought = composeLocalThought(mind, npc, target, distance, attackRange, aiState, strategyChanged, tookDamage, dealtDamage);
        mind.lastThought = thought;

        // Thoughts are spoken only on a change or a hit, and at most once per cooldown. Unspoken
        // thoughts still replace lastThought but are not added to memory.
        if ((strategyChanged || tookDamage || dealtDamage) && shouldSpeakLocalThought(now, mind, thought)) {
            mind.lastSpeakTick = now;
            pushLocalMemory(mind, "T: " + thought);
            sayNpcLine(level, npc, npc.getName().getString() + ": " + thought);
        }
    }

    private static boolean shouldSpeakLocalThought(long now, LocalMindState mind, String thought) {
        if (thought == null || thought.isBlank()) {
            return false;
        }
        // Without this check, now minus Long.MIN_VALUE would overflow to a negative number, and
        // the first thought could never pass the cooldown.
        if (mind.lastSpeakTick == Long.MIN_VALUE) {
            return true;
        }
        return now - mind.lastSpeakTick >= SAY_COOLDOWN_TICKS;
    }

    private static String composeLocalThought(LocalMindState mind, Mannequin npc, LivingEntity target, double distance, double attackRange, AiControlState aiState, boolean strategyChanged, boolean tookDamage, boolean dealtDamage) {
        if (target == null) {
            if ("search".equals(mind.strategy)) {
                return "No target. I'm scouting, clearing the path, and getting ready to build.";
            }
            if ("hide".equals(mind.strategy)) {
                return "I'm too exposed. I'll stay quiet until I recover.";
            }
            return "I'm roaming and watching for a new opening.";
        }

        boolean targetBlocking = target instanceof Player player && player.isBlocking();
        // These are the flee thresholds from updateLocalMind, checked first so the retreat line
        // outranks the hit and strategy lines.
        if (mind.fear > 0.78F || npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()) < 0.28D) {
            return "Too risky. I'm retreating before I get finished off.";
        }
        if (tookDamage) {
            return "That hit hurt. I'm changing spacing and looking for safety.";
        }
        if (dealtDamage) {
            return "That trade worked. I'll keep the pressure on.";
        }
        if (targetBlocking) {
            return "Shield up. I need angle control or a shield break.";
        }
        if ("close_distance".equals(mind.strategy)) {
            return "I need to close the gap and stop giving you room.";
        }
        if ("break_shield".equals(mind.strategy)) {
            return "I'm reading your shield timing and waiting for a crack.";
        }
        if ("pressure".equals(mind.strategy)) {
            return distance <= attackRange + 0.2 ? "You're in range. I'm forcing the trade." : "I found the range. I'm keeping the fight tight.";
        }
        if ("circle".equals(mind.strategy)) {
            return "Straight lines are bad. I'm circling for a better angle.";
        }
        if ("flee".equals(mind.strategy)) {
            return "I'm near collapse. Breaking off now.";
        }
        return strategyChanged ? "I'm recalculating. Your movement changed the plan." : "I'm watching your rhythm and adapting.";
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void equipTier(ServerLevel level, LivingEntity npc, NpcTier tier) {
        // The weapon must be in the mainhand first, because applyOpSword and applyOpMace read it
        // back from there to enchant it.
        npc.setItemSlot(EquipmentSlot.MAINHAND, tier.weapon == null ? ItemStack.EMPTY : new ItemStack(tier.weapon));
        npc.setItemSlot(EquipmentSlot.OFFHAND, tier.axe == null ? ItemStack.EMPTY : new ItemStack(tier.axe));
        npc.setItemSlot(EquipmentSlot.HEAD, createStack(tier.helmet));
        npc.setItemSlot(EquipmentSlot.CHEST, createStack(tier.chestplate));
        npc.setItemSlot(EquipmentSlot.LEGS, createStack(tier.leggings));
        npc.setItemSlot(EquipmentSlot.FEET, createStack(tier.boots));

        // Crystal tiers return here, so the hands and armor set above are replaced and the op
        // enchantments are never applied.
        if (isCrystalTier(tier)) {
            applyCrystalSet(level, npc);
            return;
        }

        if ("op".equals(tier.familyId)) {
            applyProtectionSet(level, npc);
            // putIfAbsent keeps an existing charge count when the NPC is re-equipped, while the
            // crystal path resets its count to 10.
            OP_TOTEM_REMAINING.putIfAbsent(npc.getUUID(), getOpTotemCharges(level));

            if (tier.weapon == Items.MACE) {
                applyOpMace(level, npc);
            } else if (tier.weapon == Items.BOW) {
                applyArcherBow(level, npc, tier);
            } else {
                applyOpSword(level, npc);
            }
        } else if (tier.weapon == Items.BOW) {
            applyArcherBow(level, npc, tier);
        }
    }

    private static ItemStack createStack(Item item) {
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static void applyCrystalSet(ServerLevel level, LivingEntity npc) {
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.END_CRYSTAL));
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING, 10));
        CRYSTAL_TOTEM_REMAINING.put(npc.getUUID(), 10);

        npc.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        npc.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        npc.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));

        Holder<Enchantment> protection = getEnchantment(level, Enchantments.PROTECTION);
        Holder<Enchantment> blastProtection = getEnchantment(level, Enchantments.BLAST_PROTECTION);
        Holder<Enchantment> unbreaking = getEnchantment(level, Enchantments.UNBREAKING);

        // Legs get Blast Protection instead of Protection. Unbreaking is then added to every
        // equipped armor piece.
        enchantStack(npc, EquipmentSlot.HEAD, protection, 4);
        enchantStack(npc, EquipmentSlot.CHEST, protection, 4);
        enchantStack(npc, EquipmentSlot.FEET, protection, 4);
        enchantStack(npc, EquipmentSlot.LEGS, blastProtection, 4);
        enchantEquippedArmor(npc, unbreaking, 3);
    }

    private static void ensureCrystalLoadout(ServerLevel level, LivingEntity npc) {
        if (!npc.getMainHandItem().is(Items.END_CRYSTAL)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.END_CRYSTAL));
        }
        int remaining = getCrystalTotemCharges(npc);
        // The tracked count is the authority, and the offhand stack is rebuilt whenever its item
        // or size differs from it.
        if (remaining > 0 && (!npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING) || npc.getOffhandItem().getCount() != remaining)) {
            npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING, remaining));
        } else if (remaining <= 0 && npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    private static void applyProtectionSet(ServerLevel level, LivingEntity npc) {
        Holder<Enchantment> protection = getEnchantment(level, Enchantments.PROTECTION);
        Holder<Enchantment> unbreaking = getEnchantment(level, Enchantments.UNBREAKING);

        enchantEquippedArmor(npc, protection, 4);
        enchantEquippedArmor(npc, unbreaking, 3);
    }

    private static void applyOpSword(ServerLevel level, LivingEntity npc) {
        ItemStack sword = npc.getMainHandItem();

        sword.enchant(getEnchantment(level, Enchantments.FIRE_ASPECT), 2);
        sword.enchant(getEnchantment(level, Enchantments.SHARPNESS), 5);
        sword.enchant(getEnchantment(level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, sword);
    }

    private static void applyOpMace(ServerLevel level, LivingEntity npc) {
        ItemStack mace = npc.getMainHandItem();

        mace.enchant(getEnchantment(level, Enchantments.WIND_BURST), 3);
        mace.enchant(getEnchantment(level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, mace);
    }

    private static void equipOpBow(ServerLevel level, LivingEntity npc) {
        // A bow already in hand is kept as it is, with no enchantments added.
        if (npc.getMainHandItem().is(Items.BOW)) {
            return;
        }
        ItemStack bow = new ItemStack(Items.BOW);

        bow.enchant(getEnchantment(level, Enchantments.POWER), 5);
        bow.enchant(getEnchantment(level, Enchantments.PUNCH), 2);
        bow.enchant(getEnchantment(level, Enchantments.FLAME), 1);
        bow.enchant(getEnchantment(level, Enchantments.INFINITY), 1);
        bow.enchant(getEnchantment(level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, bow);
    }
	private static void applyArcherBow(ServerLevel level, LivingEntity npc, NpcTier tier) {
		ItemStack bow = npc.getMainHandItem();
		if (!bow.is(Items.BOW)) {
			bow = new ItemStack(Items.BOW);
		}

		// Unknown families fall back to Power 1.
		int power = switch (tier.familyId) {
			case "ciplak", "deri" -> 1;
			case "altin", "bakir", "zincir", "demir" -> 2;
			case "elmas" -> 3;
			case "netherite" -> 4;
			case "op" -> 5;
			default -> 1;
		};

		bow.enchant(getEnchantment(level, Enchantments.POWER), power);
		// Only the op family gets Unbreaking 3 and the extra bow enchantments.
		bow.enchant(getEnchantment(level, Enchantments.UNBREAKING), "op".equals(tier.familyId) ? 3 : 1);
		if ("op".equals(tier.familyId)) {
			bow.enchant(getEnchantment(level, Enchantments.PUNCH), 2);
			bow.enchant(getEnchantment(level, Enchantments.FLAME), 1);
			bow.enchant(getEnchantment(level, Enchantments.INFINITY), 1);
		}

		npc.setItemSlot(EquipmentSlot.MAINHAND, bow);
	}
	private static void equipOpMace(ServerLevel level, LivingEntity npc) {
		if (npc.getMainHandItem().is(Items.MACE)) {
			return;
		}

		ItemStack mace = new ItemStack(Items.MACE);
		mace.enchant(getEnchantment(level, Enchantments.WIND_BURST), 3);
		mace.enchant(getEnchantment(level, Enchantments.UNBREAKING), 3);
		npc.setItemSlot(EquipmentSlot.MAINHAND, mace);
	}
	private static void handleGoldWindChargeBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		// Only fires when the target is 4 to 10 blocks away.
		if (target == null || distanceSq > 100.0 || distanceSq < 16.0) {
			return;
		}

		Long last = LAST_GOLD_WIND_CHARGE_TICKS.get(npc.getUUID());
		// 100 ticks is 5 seconds at 20 ticks per second. After that, each call has a 1 in 8
		// chance.
		if (last != null && now - last < GOLD_WIND_CHARGE_COOLDOWN_TICKS) {
			return;
		}

		if (level.getRandom().nextInt(8) != 0) {
			return;
		}

		Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
		// The charge travels horizontally only. Targets less than about 0.01 blocks away
		// horizontally get zero velocity instead of normalizing a near-zero vector.
		Vec3 velocity = direction.lengthSqr() > 0.0001 ? direction.normalize().scale(0.15) : Vec3.ZERO;

		WindCharge windCharge = new WindCharge(level, npc.getX(), npc.getEyeY(), npc.getZ(), velocity);
		level.addFreshEntity(windCharge);
		// Clearing swinging first makes swing restart the arm animation even if the NPC is already
		// mid-swing.
		npc.swinging = false;
		npc.swing(InteractionHand.MAIN_HAND, true);
		LAST_GOLD_WIND_CHARGE_TICKS.put(npc.getUUID(), now);
	}
	private static void handleGenericMaceWindChargeBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		// Range is 3 to 10 blocks, with the same 100-tick cooldown and a 1 in 10 chance per call.
		if (target == null || distanceSq > 100.0 || distanceSq < 9.0) {
			return;
		}

		Long last = LAST_MACE_WIND_CHARGE_TICKS.get(npc.getUUID());
		if (last != null && now - last < MACE_WIND_CHARGE_COOLDOWN_TICKS) {
			return;
		}

		if (level.getRandom().nextInt(10) != 0) {
			return;
		}

		triggerWindChargeCombo(level, npc, target, now);
		LAST_MACE_WIND_CHARGE_TICKS.put(npc.getUUID(), now);
	}

	private static void handleCrystalPvpBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq, CombatDifficulty difficulty) {
		CrystalTier crystalDifficulty = getCrystalTier(npc);
		ensureCrystalLoadout(level, npc);
		updateCrystalName(npc);
		trackTargetLikePlayer(level, npc, target, difficulty);
		// For example, a range bonus of 2 gives 9 blocks (81 squared) and an approach speed of
		// 0.23 + 0.02 = 0.25. The speed bonus is capped at 0.05.
		double effectiveRange = CRYSTAL_ATTACK_RANGE + crystalDifficulty.rangeBonusBlocks;
		if (distanceSq > effectiveRange * effectiveRange) {
			moveWithDirection(level, npc, target, 1.0, 0.23 + Math.min(0.05, crystalDifficulty.rangeBonusBlocks * 0.01), true);
			return;
		}

		// The order matters here. A pending crystal blocks every other action until it detonates,
		// and an active anchor blocks placing new crystals. Both handlers return true while they
		// are waiting.
		if (handleActiveCrystalExplosion(level, npc, now)) {
			return;
		}

		if (handleCrystalAnchorBehavior(level, npc, target, now, crystalDifficulty)) {
			return;
		}

		Long last = LAST_CRYSTAL_ATTACK_TICKS.get(npc.getUUID());
		// A shorter burst cooldown applies while the target is still in its hurt animation, so
		// hits can follow each other.
		long cooldown = target.hurtTime > 0 ? crystalDifficulty.burstCooldownTicks : crystalDifficulty.cooldownTicks;
		if (last != null && now - last < cooldown) {
			// While waiting, the NPC strafes in a random direction instead of standing still.
			moveWithDirection(level, npc, target, level.getRandom().nextBoolean() ? 1.0 : -1.0, 0.14, false);
			return;
		}

		if (level.getRandom().nextFloat() > crystalDifficulty.attackChance) {
			moveWithDirection(level, npc, target, level.getRandom().nextBoolean() ? 1.0 : -1.0, 0.11, false);
			return;
		}

		BlockPos base = findCrystalBase(level, npc, target);
		if (base == null) {
			moveWithDirection(level, npc, target, 1.0, 0.20, true);
			return;
		}

		if (!level.getBlockState(base).is(Blocks.OBSIDIAN)) {
			// Flag 3 updates neighbours and sends the change to clients.
			level.setBlock(base, Blocks.OBSIDIAN.defaultBlockState(), 3);
		}

		consumeCrystalTotem(npc);
		EndCrystal crystal = new EndCrystal(level, base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5);
		crystal.setShowBottom(false);
		level.addFreshEntity(crystal);
		npc.swinging = false;
		npc.swing(InteractionHand.MAIN_HAND, true);

		CRYSTAL_ACTIVE_CRYSTALS.put(npc.getUUID(), crystal.getUUID());
		CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS.put(npc.getUUID(), now + crystalDifficulty.detonateDelayTicks);
		LAST_CRYSTAL_ATTACK_TICKS.put(npc.getUUID(), now);
	}

	private static boolean handleActiveCrystalExplosion(ServerLevel level, Mannequin npc, long now) {
		UUID crystalUuid = CRYSTAL_ACTIVE_CRYSTALS.get(npc.getUUID());
		if (crystalUuid == null) {
			return false;
		}

		Entity entity = level.getEntity(crystalUuid);
		// The crystal is gone, for example destroyed or unloaded. Drop the stale state and return
		// false so the NPC can act again this tick.
		if (!(entity instanceof EndCrystal crystal)) {
			CRYSTAL_ACTIVE_CRYSTALS.remove(npc.getUUID());
			CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS.remove(npc.getUUID());
			return false;
		}

		// A missing detonate tick defaults to now, so the crystal explodes at once.
		long detonateAt = CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS.getOrDefault(npc.getUUID(), now);
		if (now < detonateAt) {
			return true;
		}

		// ExplosionInteraction.NONE damages entities but breaks no blocks. The NPC is passed as
		// the source of the explosion.
		level.explode(npc, crystal.getX(), crystal.getY(), crystal.getZ(), 6.0F, Level.ExplosionInteraction.NONE);
		crystal.discard();
		CRYSTAL_ACTIVE_CRYSTALS.remove(npc.getUUID());
		CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS.remove(npc.getUUID());
		return true;
	}

	/**
	 * Each crystal placed uses one totem charge. The offhand stack mirrors the remaining count and
	 * is cleared at zero.
	 */
	private static void consumeCrystalTotem(LivingEntity npc) {
		int remaining = getCrystalTotemCharges(npc);
		if (remaining <= 0) {
			npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
			return;
		}

		int next = remaining - 1;
		CRYSTAL_TOTEM_REMAINING.put(npc.getUUID(), next);
		if (next <= 0) {
			npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		} else {
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING, next));
		}
	}

	private static boolean handleCrystalAnchorBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, CrystalTier tier) {
		if (!tier.anchorEnabled) {
			return false;
		}

		BlockPos activeAnchor = CRYSTAL_ACTIVE_ANCHORS.get(npc.getUUID());
		Long detonateAt = CRYSTAL_ACTIVE_ANCHOR_DETONATE_TICKS.get(npc.getUUID());
		if (activeAnchor != null) {
			level.sendParticles(ParticleTypes.GLOW, activeAnchor.getX() + 0.5, activeAnchor.getY() + 0.75, activeAnchor.getZ() + 0.5, 2, 0.15, 0.15, 0.15, 0.01);
			// The anchor is removed after exploding, whatever the blast left behind, and its state
			// is cleared. Until then this returns true every call, which pauses crystal attacks.
			if (detonateAt != null && now >= detonateAt) {
				level.explode(npc, activeAnchor.getX() + 0.5, activeAnchor.getY() + 0.5, activeAnchor.getZ() + 0.5, 7.0F, Level.ExplosionInteraction.NONE);
				level.setBlock(activeAnchor, Blocks.AIR.defaultBlockState(), 3);
				CRYSTAL_ACTIVE_ANCHORS.remove(npc.getUUID());
				CRYSTAL_ACTIVE_ANCHOR_DETONATE_TICKS.remove(npc.getUUID());
			}
			return true;
		}

		// With no earlier placement the default is 0, so the cooldown only counts against game
		// time.
		long lastPlace = CRYSTAL_LAST_ANCHOR_PLACE_TICKS.getOrDefault(npc.getUUID(), 0L);
		if (now - lastPlace < tier.anchorPlaceCooldownTicks) {
			return false;
		}

		BlockPos anchorBase = findAnchorBase(level, npc, target);
		if (anchorBase == null) {
			return false;
		}

		// The anchor goes on the base, into the air cell that canUseAnchorBase checked.
		level.setBlock(anchorBase.above(), Blocks.RESPAWN_ANCHOR.defaultBlockState(), 3);
		level.sendParticles(ParticleTypes.GLOW, anchorBase.getX() + 0.5, anchorBase.getY() + 1.0, anchorBase.getZ() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
		CRYSTAL_ACTIVE_ANCHORS.put(npc.getUUID(), anchorBase.above());
		CRYSTAL_ACTIVE_ANCHOR_DETONATE_TICKS.put(npc.getUUID(), now + tier.detonateDelayTicks);
		CRYSTAL_LAST_ANCHOR_PLACE_TICKS.put(npc.getUUID(), now);
		return true;
	}

	private static void updateCrystalName(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		if (tier == null || !isCrystalTier(tier)) {
			return;
		}

		int totemCount = getCrystalTotemCharges(npc);
		npc.setCustomName(createCrystalName(tier, totemCount));
		npc.setCustomNameVisible(true);
	}

	private static int getCrystalTotemCharges(LivingEntity npc) {
		// Unknown NPCs start with 10 charges. A totem stack in the offhand caps the count at the
		// stack size. If the offhand holds something else, the map value alone decides.
		int remaining = CRYSTAL_TOTEM_REMAINING.getOrDefault(npc.getUUID(), 10);
		ItemStack offhand = npc.getOffhandItem();
		if (offhand.is(Items.TOTEM_OF_UNDYING)) {
			remaining = Math.min(remaining, offhand.getCount());
		}
		return Math.max(0, remaining);
	}

	private static BlockPos findAnchorBase(ServerLevel level, Mannequin npc, LivingEntity target) {
		BlockPos targetPos = target.blockPosition();
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;

		// Candidates form a 5x5 area at the target's feet level and one level below, 50 spots in
		// all.
		for (int y = -1; y <= 0; y++) {
			for (int x = -2; x <= 2; x++) {
				for (int z = -2; z <= 2; z++) {
					BlockPos base = targetPos.offset(x, y, z);
					if (!canUseAnchorBase(level, npc, base)) {
						continue;
					}

					double targetSq = target.distanceToSqr(Vec3.atCenterOf(base.above()));
					double selfSq = npc.distanceToSqr(Vec3.atCenterOf(base.above()));
					// Keep the anchor within 7 blocks of the target and about 1.41 blocks (sqrt 2)
					// or more from the NPC.
					if (targetSq > 49.0 || selfSq < 2.0) {
						continue;
					}

					// Same scoring idea as for crystals, with the bonus capped at 6. For example,
					// targetSq 4 and selfSq 50 give 4 - 1.5 = 2.5.
					double score = targetSq - Math.min(6.0, selfSq * 0.03);
					if (score < bestScore) {
						bestScore = score;
						best = base;
					}
				}
			}
		}

		return best;
	}

	private static boolean canUseAnchorBase(ServerLevel level, Mannequin npc, BlockPos base) {
		if (!isWithinNpcPlaceRange(npc, base)) {
			return false;
		}

		BlockState state = level.getBlockState(base);
		if (state.isAir()) {
			return false;
		}

		BlockPos anchorPos = base.above();
		if (!level.getBlockState(anchorPos).isAir() || !level.getBlockState(anchorPos.above()).isAir()) {
			return false;
		}

		AABB anchorBox = new AABB(
			anchorPos.getX(),
			anchorPos.getY(),
			anchorPos.getZ(),
			anchorPos.getX() + 1.0,
			anchorPos.getY() + 2.0,
			anchorPos.getZ() + 1.0
		);
		return level.noCollision(anchorBox);
	}

	private static Component createCrystalName(NpcTier tier, int totemCount) {
		// Any id without a red_ or blue_ prefix is shown as Natural here. getBattleFactionForTier
		// instead returns null for such ids.
		BattleFaction faction = tier.id.startsWith("red_") ? BattleFaction.RED
			: tier.id.startsWith("blue_") ? BattleFaction.BLUE
			: BattleFaction.NATURAL;
		CrystalTier crystalTier = CrystalTier.fromNpcTierId(tier.id);
		String label = switch (faction) {
			case RED -> "Kirmizi";
			case BLUE -> "Mavi";
			case NATURAL -> "Natural";
		};
		ChatFormatting color = switch (faction) {
			case RED -> ChatFormatting.RED;
			case BLUE -> ChatFormatting.AQUA;
			case NATURAL -> ChatFormatting.GRAY;
		};
		// Locale.ROOT keeps the upper-casing independent of the server locale.
		return Component.literal(label + " " + crystalTier.displayName.toUpperCase(Locale.ROOT) + " [" + totemCount + " Totem]").withStyle(color);
	}

	private static BlockPos findCrystalBase(ServerLevel level, Mannequin npc, LivingEntity target) {
		BlockPos targetPos = target.blockPosition();
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;

		for (int y = -1; y <= 0; y++) {
			for (int x = -2; x <= 2; x++) {
				for (int z = -2; z <= 2; z++) {
					BlockPos base = targetPos.offset(x, y, z);
					if (!canUseCrystalBase(level, npc, base)) {
						continue;
					}

					Vec3 crystalCenter = Vec3.atCenterOf(base.above());
					double targetSq = target.distanceToSqr(crystalCenter);
					double selfSq = npc.distanceToSqr(crystalCenter);
					// Skip a spot farther than 6 blocks from the target, nearer than 2 blocks to
					// the NPC, or nearer the NPC than the target (with 0.5 of slack on the squared
					// distances). The crystal must never sit closer to the NPC than to its target.
					if (targetSq > 36.0 || selfSq < 4.0 || selfSq + 0.5 < targetSq) {
						continue;
					}

					// The score favours spots near the target, with a small bonus for distance
					// from the NPC that is capped at 8. For example, targetSq 9 and selfSq 40 give
					// 9 - 2 = 7. The cap is reached once selfSq is 160.
					double score = targetSq - Math.min(8.0, selfSq * 0.05);
					if (score < bestScore) {
						bestScore = score;
						best = base;
					}
				}
			}
		}

		return best;
	}

	private static boolean canUseCrystalBase(ServerLevel level, Mannequin npc, BlockPos base) {
		if (!isWithinNpcPlaceRange(npc, base)) {
			return false;
		}

		BlockState state = level.getBlockState(base);
		if (!state.isAir() && !state.is(Blocks.OBSIDIAN)) {
			return false;
		}

		// An air base must rest on a non-air block, because the caller fills the base with
		// obsidian and it must not float.
		if (state.isAir() && level.getBlockState(base.below()).isAir()) {
			return false;
		}

		BlockPos crystalPos = base.above();
		// The crystal needs two air blocks above the base and a clear 1x1x2 box, so it can spawn
		// without overlapping anything.
		if (!level.getBlockState(crystalPos).isAir() || !level.getBlockState(crystalPos.above()).isAir()) {
			return false;
		}

		AABB crystalBox = new AABB(
			crystalPos.getX(),
			crystalPos.getY(),
			crystalPos.getZ(),
			crystalPos.getX() + 1.0,
			crystalPos.getY() + 2.0,
			crystalPos.getZ() + 1.0
		);
		return level.noCollision(crystalBox);
	}

	private static boolean isWithinNpcPlaceRange(Mannequin npc, BlockPos base) {
		// The base's center must be within 3 blocks of the NPC.
		return npc.distanceToSqr(Vec3.atCenterOf(base)) <= CRYSTAL_PLACE_RANGE_SQ;
	}

	private static void restoreOpMainHand(ServerLevel level, LivingEntity npc, boolean maceVariant) {
		if (maceVariant) {
			if (npc.getMainHandItem().is(Items.MACE)) {
				return;
			}

			equipOpMace(level, npc);
			return;
		}

		if (npc.getMainHandItem().is(Items.NETHERITE_SWORD)) {
			return;
		}

		ItemStack sword = new ItemStack(Items.NETHERITE_SWORD);
		sword.enchant(getEnchantment(level, Enchantments.FIRE_ASPECT), 2);
		sword.enchant(getEnchantment(level, Enchantments.SHARPNESS), 5);
		sword.enchant(getEnchantment(level, Enchantments.UNBREAKING), 3);
		npc.setItemSlot(EquipmentSlot.MAINHAND, sword);
	}

	private static void enchantEquippedArmor(LivingEntity npc, Holder<Enchantment> enchantment, int level) {
		enchantStack(npc, EquipmentSlot.HEAD, enchantment, level);
		enchantStack(npc, EquipmentSlot.CHEST, enchantment, level);
		enchantStack(npc, EquipmentSlot.LEGS, enchantment, level);
		enchantStack(npc, EquipmentSlot.FEET, enchantment, level);
	}
	private static void enchantStack(LivingEntity npc, EquipmentSlot slot, Holder<Enchantment> enchantment, int level) {
		ItemStack stack = npc.getItemBySlot(slot);
		stack.enchant(enchantment, level);
		npc.setItemSlot(slot, stack);
	}

	private static Holder<Enchantment> getEnchantment(ServerLevel level, ResourceKey<Enchantment> key) {
		// Throws if the enchantment is absent from the level's registry.
		return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
	}

	private static String getTierTag(NpcTier tier) {
		return TIER_TAG_PREFIX + tier.id;
	}
	private static boolean isBattleTier(NpcTier tier) {
		return tier.id.startsWith("red_") || tier.id.startsWith("blue_") || tier.id.startsWith("natural_");
	}

	private static BattleFaction getBattleFactionForTier(NpcTier tier) {
		if (tier.id.startsWith("red_")) {
			return BattleFaction.RED;
		}
		if (tier.id.startsWith("blue_")) {
			return BattleFaction.BLUE;
		}
		if (tier.id.startsWith("natural_")) {
			return BattleFaction.NATURAL;
		}
		// Returns null for ids without a battle prefix, so callers must check for it.
		return null;
	}

	private static String getBattleFactionTag(BattleFaction faction) {
		return FACTION_TAG_PREFIX + faction.name().toLowerCase(Locale.ROOT);
	}

	private static boolean hasBattleFaction(Mannequin npc, BattleFaction faction) {
		return npc.entityTags().contains(getBattleFactionTag(faction));
	}

	/**
	 * If an NPC carries several faction tags, RED wins over BLUE, and BLUE over NATURAL. Returns
	 * null when it has no faction tag.
	 */
	private static BattleFaction getBattleFaction(Mannequin npc) {
		if (hasBattleFaction(npc, BattleFaction.RED)) {
			return BattleFaction.RED;
		}
		if (hasBattleFaction(npc, BattleFaction.BLUE)) {
			return BattleFaction.BLUE;
		}
		if (hasBattleFaction(npc, BattleFaction.NATURAL)) {
			return BattleFaction.NATURAL;
		}
		return null;
	}

	private static Component createBattleName(NpcTier tier) {
		BattleFaction faction = getBattleFactionForTier(tier);
		if (faction == BattleFaction.RED) {
			return Component.literal("Kirmizi").withStyle(ChatFormatting.RED);
		}
		if (faction == BattleFaction.BLUE) {
			return Component.literal("Mavi").withStyle(ChatFormatting.AQUA);
		}
		if (faction == BattleFaction.NATURAL) {
			return Component.literal("Natural").withStyle(ChatFormatting.GRAY);
		}
		// Used only when the tier maps to no faction.
		return Component.literal(tier.displayName);
	}

	private static String getArmyRoleTag(ArmyRole role) {
		return ARMY_ROLE_TAG_PREFIX + role.name().toLowerCase(Locale.ROOT);
	}

	private static ArmyRole getArmyRoleForTier(NpcTier tier, UUID uuid) {
		// The order of checks matters: a crystal tier is FLANK_RIGHT even if it carries a bow or
		// mace, and a bow or mace beats the family rule below.
		if (isCrystalTier(tier)) {
			return ArmyRole.FLANK_RIGHT;
		}
		if (tier.weapon == Items.BOW) {
			return ArmyRole.REAR;
		}
		if (tier.weapon == Items.MACE) {
			return ArmyRole.VANGUARD;
		}
		if ("ciplak".equals(tier.familyId) || "deri".equals(tier.familyId)) {
			return ArmyRole.REAR;
		}
		// floorMod keeps the bucket in 0..3 even when the hash is negative. Buckets 0 and 3 both
		// fall to VANGUARD, so about half of these NPCs lead and a quarter go to each flank. The
		// same UUID always gets the same role.
		int bucket = Math.floorMod(uuid.hashCode(), 4);
		return switch (bucket) {
			case 1 -> ArmyRole.FLANK_LEFT;
			case 2 -> ArmyRole.FLANK_RIGHT;
			default -> ArmyRole.VANGUARD;
		};
	}

	private static ArmyRole getArmyRole(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		if (tier == null) {
			// NPCs with no exact tier tag default to the front line.
			return ArmyRole.VANGUARD;
		}
		return getArmyRoleForTier(tier, npc.getUUID());
	}

	private static boolean isBattleArmyNpc(Mannequin npc) {
		return getBattleFaction(npc) != null;
	}

	private static boolean hasTierFamily(Mannequin npc, NpcTier tier) {
		NpcTier actual = getExactNpcTier(npc);
		if (actual != null) {
			return actual.familyId.equals(tier.familyId);
		}
		// With no exact tier tag, this falls back to any tag that starts with the family prefix.
		String familyPrefix = TIER_TAG_PREFIX + tier.familyId;
		return npc.entityTags().stream().anyMatch(tag -> tag.startsWith(familyPrefix));
	}

	/**
	 * Returns the first tier, in declaration order, whose tag the NPC has, or null if it has none.
	 */
	private static NpcTier getExactNpcTier(Mannequin npc) {
		for (NpcTier tier : NpcTier.values()) {
			if (npc.entityTags().contains(getTierTag(tier))) {
				return tier;
			}
		}
		return null;
	}

	private static boolean isMaceTier(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		return tier != null && tier.weapon == Items.MACE;
	}

	private static boolean isArcherTier(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		return tier != null && tier.weapon == Items.BOW;
	}

	private static boolean isCrystalTier(Mannequin npc) {
		return isCrystalTier(getExactNpcTier(npc));
	}

	private static boolean isCrystalTier(NpcTier tier) {
		return tier != null && tier.id.endsWith("_crystal");
	}

	private static CrystalTier getCrystalTier(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		// An NPC with no tier tag is treated as HT1.
		return tier == null ? CrystalTier.HT1 : CrystalTier.fromNpcTierId(tier.id);
	}

	private static int getArcherShotInterval(Mannequin npc) {
		NpcTier tier = getExactNpcTier(npc);
		if (tier == null) {
			// A smaller interval means more frequent shots. NPCs with no tier, and unknown
			// families, use 35.
			return 35;
		}
		return switch (tier.familyId) {
			case "ciplak" -> 40;
			case "deri" -> 40;
			case "bakir" -> 34;
			case "demir" -> 34;
			case "altin" -> 34;
			case "zincir" -> 34;
			case "elmas" -> 28;
			case "netherite" -> 24;
			case "op" -> 18;
			default -> 35;
		};
	}

	private static Component getTierName(NpcTier tier) {
		return Component.translatable(tier.translationKey);
	}

	private static NpcTier teamTier(BattleFaction faction, String baseId) {
		String prefix = switch (faction) {
			case RED -> "red_";
			case BLUE -> "blue_";
			case NATURAL -> "natural_";
		};
		// For example, BLUE with baseId "iron" looks up the id "blue_iron". An unknown id falls
		// back to that faction's naked tier.
		String id = prefix + baseId;
		for (NpcTier tier : NpcTier.values()) {
			if (tier.id.equals(id)) {
				return tier;
			}
		}
		return switch (faction) {
			case RED -> NpcTier.RED_NAKED;
			case BLUE -> NpcTier.BLUE_NAKED;
			case NATURAL -> NpcTier.NATURAL_NAKED;
		};
	}

	private static class PlayerNpcSummonerItem extends Item {
		private final NpcTier tier;

		private PlayerNpcSummonerItem(NpcTier tier, Properties properties) {
			super(properties);
			this.tier = tier;
		}

		@Override
		public InteractionResult use(Level level, Player user, InteractionHand hand) {
			// Only the server spawns. The client returns SUCCESS without spawning anything.
			if (level instanceof ServerLevel serverLevel) {
				Vec3 spawnPos = getFrontSpawnPos(new Vec3(user.getX(), user.getY(), user.getZ()), user.getYRot());
				int spawned = spawnTierAt(serverLevel, tier, spawnPos, user.getYRot(), null, null);
				// The item is used up only when at least one NPC spawned, and never in creative
				// mode.
				if (spawned > 0 && !user.isCreative()) {
					user.getItemInHand(hand).shrink(1);
				}
				return spawned > 0 ? InteractionResult.SUCCESS : InteractionResult.FAIL;
			}
			return InteractionResult.SUCCESS;
		}

		@Override
		public Component getName(ItemStack stack) {
			return Component.translatable(getDescriptionId());
		}
	}

	private static class ConfiguredNpcSummonerItem extends Item {
		private ConfiguredNpcSummonerItem(Properties properties) {
			super(properties);
		}

		@Override
		public InteractionResult useOn(UseOnContext context) {
			Level level = context.getLevel();
			Player user = context.getPlayer();
			// getPlayer() can be null for a use not made by a player, so nothing is spawned then.
			if (level instanceof ServerLevel serverLevel && user != null) {
				BlockPos spawnBlock = context.getClickedPos().relative(context.getClickedFace());
				// Centers the NPC on the block next to the clicked face, standing on that block's
				// floor.
				Vec3 spawnPos = new Vec3(spawnBlock.getX() + 0.5, spawnBlock.getY(), spawnBlock.getZ() + 0.5);
				return spawnConfiguredNpc(serverLevel, user, context.getHand(), spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		@Override
		public InteractionResult use(Level level, Player user, InteractionHand hand) {
			if (level instanceof ServerLevel serverLevel) {
				Vec3 spawnPos = getFrontSpawnPos(new Vec3(user.getX(), user.getY(), user.getZ()), user.getYRot());
				return spawnConfiguredNpc(serverLevel, user, hand, spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		private InteractionResult spawnConfiguredNpc(
				ServerLevel level,
				Player user,
				InteractionHand hand,
				Vec3 spawnPos
		) {
			NpcSpawnDraft draft = getSelectedProfileDraft(user.getUUID());
			// With no selected profile, the player's RED_NAKED template is used instead.
			if (draft == null) {
				draft = getConfiguredTemplateDraft(user.getUUID(), NpcTier.RED_NAKED);
			}
			int spawned = spawnFromDraftAt(level, draft, spawnPos, user.getYRot());
			if (spawned > 0 && !user.isCreative()) {
				user.getItemInHand(hand).shrink(1);
			}
			return spawned > 0 ? InteractionResult.SUCCESS : InteractionResult.FAIL;
		}

		@Override
		public Component getName(ItemStack stack) {
			return Component.translatable(getDescriptionId());
		}
	}

	private static class RandomNpcSummonerItem extends Item {
		private RandomNpcSummonerItem(Properties properties) {
			super(properties);
		}

		@Override
		public InteractionResult useOn(UseOnContext context) {
			Level level = context.getLevel();
			Player user = context.getPlayer();
			if (level instanceof ServerLevel serverLevel && user != null) {
				BlockPos spawnBlock = context.getClickedPos().relative(context.getClickedFace());
				Vec3 spawnPos = new Vec3(spawnBlock.getX() + 0.5, spawnBlock.getY(), spawnBlock.getZ() + 0.5);
				return spawnRandomNpc(serverLevel, user, context.getHand(), spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		@Override
		public InteractionResult use(Level level, Player user, InteractionHand hand) {
			if (level instanceof ServerLevel serverLevel) {
				Vec3 spawnPos = getFrontSpawnPos(new Vec3(user.getX(), user.getY(), user.getZ()), user.getYRot());
				return spawnRandomNpc(serverLevel, user, hand, spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		private InteractionResult spawnRandomNpc(
				ServerLevel level,
				Player user,
				InteractionHand hand,
				Vec3 spawnPos
		) {
			NpcTier[] tiers = NpcTier.battleValues();
			// Picks uniformly among the battle tiers. battleValues() must not be empty, or nextInt
			// rejects the bound.
			NpcTier tier = tiers[level.getRandom().nextInt(tiers.length)];
			int spawned = spawnTierAt(level, tier, spawnPos, user.getYRot(), null, null);
			if (spawned > 0 && !user.isCreative()) {
				user.getItemInHand(hand).shrink(1);
			}
			return spawned > 0 ? InteractionResult.SUCCESS : InteractionResult.FAIL;
		}

		@Override
		public Component getName(ItemStack stack) {
			return Component.translatable(getDescriptionId());
		}
	}
	public enum NpcTier {
		NAKED("Naked", "naked", "ciplak", Items.WOODEN_SWORD, Items.WOODEN_AXE, null, null, null, null),
		GOLD("Gold", "gold", "altin", Items.GOLDEN_SWORD, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		DIAMOND("Diamond", "diamond", "elmas", Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		OP("OP", "op", "op", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),

		RED_NAKED("Red Naked", "red_naked", "ciplak", Items.WOODEN_SWORD, Items.WOODEN_AXE, null, null, null, null),
		RED_NAKED_MACE("Red Naked Mace", "red_naked_mace", "ciplak", Items.MACE, Items.WOODEN_AXE, null, null, null, null),
		RED_NAKED_ARCHER("Red Naked Archer", "red_naked_archer", "ciplak", Items.BOW, Items.WOODEN_AXE, null, null, null, null),
		RED_LEATHER("Red Leather", "red_leather", "deri", Items.STONE_SWORD, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		RED_LEATHER_MACE("Red Leather Mace", "red_leather_mace", "deri", Items.MACE, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		RED_LEATHER_ARCHER("Red Leather Archer", "red_leather_archer", "deri", Items.BOW, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		RED_GOLD("Red Gold", "red_gold", "altin", Items.GOLDEN_SWORD, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		RED_GOLD_MACE("Red Gold Mace", "red_gold_mace", "altin", Items.MACE, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		RED_GOLD_ARCHER("Red Gold Archer", "red_gold_archer", "altin", Items.BOW, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		RED_IRON("Red Iron", "red_iron", "demir", Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		RED_IRON_MACE("Red Iron Mace", "red_iron_mace", "demir", Items.MACE, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		RED_IRON_ARCHER("Red Iron Archer", "red_iron_archer", "demir", Items.BOW, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		RED_CHAIN("Red Chain", "red_chain", "zincir", Items.STONE_SWORD, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		RED_CHAIN_MACE("Red Chain Mace", "red_chain_mace", "zincir", Items.MACE, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		RED_CHAIN_ARCHER("Red Chain Archer", "red_chain_archer", "zincir", Items.BOW, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		RED_COPPER("Red Copper", "red_copper", "bakir", Items.COPPER_SWORD, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		RED_COPPER_MACE("Red Copper Mace", "red_copper_mace", "bakir", Items.MACE, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		RED_COPPER_ARCHER("Red Copper Archer", "red_copper_archer", "bakir", Items.BOW, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		RED_DIAMOND("Red Diamond", "red_diamond", "elmas", Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		RED_DIAMOND_MACE("Red Diamond Mace", "red_diamond_mace", "elmas", Items.MACE, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		RED_DIAMOND_ARCHER("Red Diamond Archer", "red_diamond_archer", "elmas", Items.BOW, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		RED_NETHERITE("Red Netherite", "red_netherite", "netherite", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_NETHERITE_MACE("Red Netherite Mace", "red_netherite_mace", "netherite", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_NETHERITE_ARCHER("Red Netherite Archer", "red_netherite_archer", "netherite", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_OP("Red OP", "red_op", "op", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_OP_MACE("Red OP Mace", "red_op_mace", "op", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_OP_ARCHER("Red OP Archer", "red_op_archer", "op", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_HT1_CRYSTAL("Red HT1 Crystal", "red_ht1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_LT1_CRYSTAL("Red LT1 Crystal", "red_lt1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_HT2_CRYSTAL("Red HT2 Crystal", "red_ht2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_LT2_CRYSTAL("Red LT2 Crystal", "red_lt2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_HT3_CRYSTAL("Red HT3 Crystal", "red_ht3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_LT3_CRYSTAL("Red LT3 Crystal", "red_lt3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_HT4_CRYSTAL("Red HT4 Crystal", "red_ht4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_LT4_CRYSTAL("Red LT4 Crystal", "red_lt4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_HT5_CRYSTAL("Red HT5 Crystal", "red_ht5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		RED_LT5_CRYSTAL("Red LT5 Crystal", "red_lt5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),

		BLUE_NAKED("Blue Naked", "blue_naked", "ciplak", Items.WOODEN_SWORD, Items.WOODEN_AXE, null, null, null, null),
		BLUE_NAKED_MACE("Blue Naked Mace", "blue_naked_mace", "ciplak", Items.MACE, Items.WOODEN_AXE, null, null, null, null),
		BLUE_NAKED_ARCHER("Blue Naked Archer", "blue_naked_archer", "ciplak", Items.BOW, Items.WOODEN_AXE, null, null, null, null),
		BLUE_LEATHER("Blue Leather", "blue_leather", "deri", Items.STONE_SWORD, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		BLUE_LEATHER_MACE("Blue Leather Mace", "blue_leather_mace", "deri", Items.MACE, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		BLUE_LEATHER_ARCHER("Blue Leather Archer", "blue_leather_archer", "deri", Items.BOW, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		BLUE_GOLD("Blue Gold", "blue_gold", "altin", Items.GOLDEN_SWORD, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		BLUE_GOLD_MACE("Blue Gold Mace", "blue_gold_mace", "altin", Items.MACE, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		BLUE_GOLD_ARCHER("Blue Gold Archer", "blue_gold_archer", "altin", Items.BOW, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		BLUE_IRON("Blue Iron", "blue_iron", "demir", Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		BLUE_IRON_MACE("Blue Iron Mace", "blue_iron_mace", "demir", Items.MACE, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		BLUE_IRON_ARCHER("Blue Iron Archer", "blue_iron_archer", "demir", Items.BOW, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		BLUE_CHAIN("Blue Chain", "blue_chain", "zincir", Items.STONE_SWORD, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		BLUE_CHAIN_MACE("Blue Chain Mace", "blue_chain_mace", "zincir", Items.MACE, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		BLUE_CHAIN_ARCHER("Blue Chain Archer", "blue_chain_archer", "zincir", Items.BOW, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		BLUE_COPPER("Blue Copper", "blue_copper", "bakir", Items.COPPER_SWORD, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		BLUE_COPPER_MACE("Blue Copper Mace", "blue_copper_mace", "bakir", Items.MACE, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		BLUE_COPPER_ARCHER("Blue Copper Archer", "blue_copper_archer", "bakir", Items.BOW, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		BLUE_DIAMOND("Blue Diamond", "blue_diamond", "elmas", Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		BLUE_DIAMOND_MACE("Blue Diamond Mace", "blue_diamond_mace", "elmas", Items.MACE, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		BLUE_DIAMOND_ARCHER("Blue Diamond Archer", "blue_diamond_archer", "elmas", Items.BOW, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		BLUE_NETHERITE("Blue Netherite", "blue_netherite", "netherite", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_NETHERITE_MACE("Blue Netherite Mace", "blue_netherite_mace", "netherite", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_NETHERITE_ARCHER("Blue Netherite Archer", "blue_netherite_archer", "netherite", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_OP("Blue OP", "blue_op", "op", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_OP_MACE("Blue OP Mace", "blue_op_mace", "op", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_OP_ARCHER("Blue OP Archer", "blue_op_archer", "op", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_HT1_CRYSTAL("Blue HT1 Crystal", "blue_ht1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_LT1_CRYSTAL("Blue LT1 Crystal", "blue_lt1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_HT2_CRYSTAL("Blue HT2 Crystal", "blue_ht2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_LT2_CRYSTAL("Blue LT2 Crystal", "blue_lt2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_HT3_CRYSTAL("Blue HT3 Crystal", "blue_ht3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_LT3_CRYSTAL("Blue LT3 Crystal", "blue_lt3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_HT4_CRYSTAL("Blue HT4 Crystal", "blue_ht4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_LT4_CRYSTAL("Blue LT4 Crystal", "blue_lt4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_HT5_CRYSTAL("Blue HT5 Crystal", "blue_ht5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		BLUE_LT5_CRYSTAL("Blue LT5 Crystal", "blue_lt5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),

		NATURAL_NAKED("Natural Naked", "natural_naked", "ciplak", Items.WOODEN_SWORD, Items.WOODEN_AXE, null, null, null, null),
		NATURAL_NAKED_MACE("Natural Naked Mace", "natural_naked_mace", "ciplak", Items.MACE, Items.WOODEN_AXE, null, null, null, null),
		NATURAL_NAKED_ARCHER("Natural Naked Archer", "natural_naked_archer", "ciplak", Items.BOW, Items.WOODEN_AXE, null, null, null, null),
		NATURAL_LEATHER("Natural Leather", "natural_leather", "deri", Items.STONE_SWORD, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		NATURAL_LEATHER_MACE("Natural Leather Mace", "natural_leather_mace", "deri", Items.MACE, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		NATURAL_LEATHER_ARCHER("Natural Leather Archer", "natural_leather_archer", "deri", Items.BOW, Items.STONE_AXE, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		NATURAL_GOLD("Natural Gold", "natural_gold", "altin", Items.GOLDEN_SWORD, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		NATURAL_GOLD_MACE("Natural Gold Mace", "natural_gold_mace", "altin", Items.MACE, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		NATURAL_GOLD_ARCHER("Natural Gold Archer", "natural_gold_archer", "altin", Items.BOW, Items.GOLDEN_AXE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		NATURAL_IRON("Natural Iron", "natural_iron", "demir", Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		NATURAL_IRON_MACE("Natural Iron Mace", "natural_iron_mace", "demir", Items.MACE, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		NATURAL_IRON_ARCHER("Natural Iron Archer", "natural_iron_archer", "demir", Items.BOW, Items.IRON_AXE, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		NATURAL_CHAIN("Natural Chain", "natural_chain", "zincir", Items.STONE_SWORD, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		NATURAL_CHAIN_MACE("Natural Chain Mace", "natural_chain_mace", "zincir", Items.MACE, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		NATURAL_CHAIN_ARCHER("Natural Chain Archer", "natural_chain_archer", "zincir", Items.BOW, Items.STONE_AXE, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		NATURAL_COPPER("Natural Copper", "natural_copper", "bakir", Items.COPPER_SWORD, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		NATURAL_COPPER_MACE("Natural Copper Mace", "natural_copper_mace", "bakir", Items.MACE, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		NATURAL_COPPER_ARCHER("Natural Copper Archer", "natural_copper_archer", "bakir", Items.BOW, Items.COPPER_AXE, Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS),
		NATURAL_DIAMOND("Natural Diamond", "natural_diamond", "elmas", Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		NATURAL_DIAMOND_MACE("Natural Diamond Mace", "natural_diamond_mace", "elmas", Items.MACE, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		NATURAL_DIAMOND_ARCHER("Natural Diamond Archer", "natural_diamond_archer", "elmas", Items.BOW, Items.DIAMOND_AXE, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		NATURAL_NETHERITE("Natural Netherite", "natural_netherite", "netherite", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_NETHERITE_MACE("Natural Netherite Mace", "natural_netherite_mace", "netherite", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_NETHERITE_ARCHER("Natural Netherite Archer", "natural_netherite_archer", "netherite", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_OP("Natural OP", "natural_op", "op", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_OP_MACE("Natural OP Mace", "natural_op_mace", "op", Items.MACE, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_OP_ARCHER("Natural OP Archer", "natural_op_archer", "op", Items.BOW, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_HT1_CRYSTAL("Natural HT1 Crystal", "natural_ht1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_LT1_CRYSTAL("Natural LT1 Crystal", "natural_lt1_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_HT2_CRYSTAL("Natural HT2 Crystal", "natural_ht2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_LT2_CRYSTAL("Natural LT2 Crystal", "natural_lt2_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_HT3_CRYSTAL("Natural HT3 Crystal", "natural_ht3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_LT3_CRYSTAL("Natural LT3 Crystal", "natural_lt3_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_HT4_CRYSTAL("Natural HT4 Crystal", "natural_ht4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_LT4_CRYSTAL("Natural LT4 Crystal", "natural_lt4_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_HT5_CRYSTAL("Natural HT5 Crystal", "natural_ht5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
		NATURAL_LT5_CRYSTAL("Natural LT5 Crystal", "natural_lt5_crystal", "crystal", Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);

		public final String displayName; public final String id; public final String familyId; public final String translationKey;

		public final Item weapon; public final Item axe; public final Item helmet; public final Item chestplate; public final Item leggings; public final Item boots;

		NpcTier(String displayName, String id, String familyId, Item weapon, Item axe, Item helmet, Item chestplate, Item leggings, Item boots) {
			// The translation key is built from id, so changing an id also changes the key the
			// language files must supply.
			this.displayName = displayName; this.id = id; this.familyId = familyId; this.translationKey = "tier.playersnpcmod." + id; this.weapon = weapon; this.axe = axe; this.helmet = helmet; this.chestplate = chestplate; this.leggings = leggings; this.boots = boots;
		}

		public static NpcTier[] battleValues() {
			// Entries are grouped as red, then blue, then natural. Each group runs through the
			// armour tiers (plain, mace, archer) and then the crystal tiers in HT/LT pairs from 1
			// to 5.
			return new NpcTier[] {
					RED_NAKED, RED_NAKED_MACE, RED_NAKED_ARCHER, RED_LEATHER, RED_LEATHER_MACE, RED_LEATHER_ARCHER, RED_GOLD, RED_GOLD_MACE, RED_GOLD_ARCHER, RED_IRON, RED_IRON_MACE, RED_IRON_ARCHER, RED_CHAIN, RED_CHAIN_MACE, RED_CHAIN_ARCHER, RED_COPPER, RED_COPPER_MACE, RED_COPPER_ARCHER, RED_DIAMOND, RED_DIAMOND_MACE, RED_DIAMOND_ARCHER, RED_NETHERITE, RED_NETHERITE_MACE, RED_NETHERITE_ARCHER, RED_OP, RED_OP_MACE, RED_OP_ARCHER, RED_HT1_CRYSTAL, RED_LT1_CRYSTAL, RED_HT2_CRYSTAL, RED_LT2_CRYSTAL, RED_HT3_CRYSTAL, RED_LT3_CRYSTAL, RED_HT4_CRYSTAL, RED_LT4_CRYSTAL, RED_HT5_CRYSTAL, RED_LT5_CRYSTAL,
					BLUE_NAKED, BLUE_NAKED_MACE, BLUE_NAKED_ARCHER, BLUE_LEATHER, BLUE_LEATHER_MACE, BLUE_LEATHER_ARCHER, BLUE_GOLD, BLUE_GOLD_MACE, BLUE_GOLD_ARCHER, BLUE_IRON, BLUE_IRON_MACE, BLUE_IRON_ARCHER, BLUE_CHAIN, BLUE_CHAIN_MACE, BLUE_CHAIN_ARCHER, BLUE_COPPER, BLUE_COPPER_MACE, BLUE_COPPER_ARCHER, BLUE_DIAMOND, BLUE_DIAMOND_MACE, BLUE_DIAMOND_ARCHER, BLUE_NETHERITE, BLUE_NETHERITE_MACE, BLUE_NETHERITE_ARCHER, BLUE_OP, BLUE_OP_MACE, BLUE_OP_ARCHER, BLUE_HT1_CRYSTAL, BLUE_LT1_CRYSTAL, BLUE_HT2_CRYSTAL, BLUE_LT2_CRYSTAL, BLUE_HT3_CRYSTAL, BLUE_LT3_CRYSTAL, BLUE_HT4_CRYSTAL, BLUE_LT4_CRYSTAL, BLUE_HT5_CRYSTAL, BLUE_LT5_CRYSTAL,
					NATURAL_NAKED, NATURAL_NAKED_MACE, NATURAL_NAKED_ARCHER, NATURAL_LEATHER, NATURAL_LEATHER_MACE, NATURAL_LEATHER_ARCHER, NATURAL_GOLD, NATURAL_GOLD_MACE, NATURAL_GOLD_ARCHER, NATURAL_IRON, NATURAL_IRON_MACE, NATURAL_IRON_ARCHER, NATURAL_CHAIN, NATURAL_CHAIN_MACE, NATURAL_CHAIN_ARCHER, NATURAL_COPPER, NATURAL_COPPER_MACE, NATURAL_COPPER_ARCHER, NATURAL_DIAMOND, NATURAL_DIAMOND_MACE, NATURAL_DIAMOND_ARCHER, NATURAL_NETHERITE, NATURAL_NETHERITE_MACE, NATURAL_NETHERITE_ARCHER, NATURAL_OP, NATURAL_OP_MACE, NATURAL_OP_ARCHER, NATURAL_HT1_CRYSTAL, NATURAL_LT1_CRYSTAL, NATURAL_HT2_CRYSTAL, NATURAL_LT2_CRYSTAL, NATURAL_HT3_CRYSTAL, NATURAL_LT3_CRYSTAL, NATURAL_HT4_CRYSTAL, NATURAL_LT4_CRYSTAL, NATURAL_HT5_CRYSTAL, NATURAL_LT5_CRYSTAL
			};
		}
	}

	/**
	 * Per-tier random spawn options: an on/off flag, a percent chance, and an interval in ticks.
	 */
	private static class RandomSpawnSettings {
		/**
		 * Missing fields take the same defaults as the no-argument constructor, so the two must
		 * stay in sync. Decoded values also pass through the clamping constructor.
		 */
		private static final Codec<RandomSpawnSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", false).forGetter(settings -> settings.enabled), Codec.INT.optionalFieldOf("chancePercent", DEFAULT_CHANCE).forGetter(settings -> settings.chancePercent), Codec.INT.optionalFieldOf("intervalTicks", DEFAULT_INTERVAL).forGetter(settings -> settings.intervalTicks)).apply(instance, RandomSpawnSettings::new));

	private boolean enabled; private int chancePercent; private int intervalTicks;

		private RandomSpawnSettings() { this(false, DEFAULT_CHANCE, DEFAULT_INTERVAL); }

		/**
		 * Clamping also applies to loaded data. For example, chancePercent 0 becomes 1 and 150
		 * becomes 100, while intervalTicks 10 becomes 20 and 100000 becomes 72000. The chance
		 * therefore never reaches 0 through this path.
		 */
		private RandomSpawnSettings(boolean enabled, int chancePercent, int intervalTicks) { this.enabled = enabled; this.chancePercent = Math.clamp(chancePercent, 1, 100); this.intervalTicks = Math.clamp(intervalTicks, MIN_INTERVAL, MAX_INTERVAL); }
	}

	/**
	 * World-level saved data holding one RandomSpawnSettings per NPC tier id.
	 */
	private static class RandomSpawnState extends SavedData {
		/**
		 * The state is persisted as a map from tier id string to settings. Tier ids therefore act
		 * as save keys, and changing one orphans its stored settings.
		 */
		private static final Codec<RandomSpawnState> CODEC = Codec.unboundedMap(Codec.STRING, RandomSpawnSettings.CODEC).xmap(RandomSpawnState::fromMap, RandomSpawnState::toMap);
		private static final SavedDataType<RandomSpawnState> TYPE = new SavedDataType<>(RANDOM_STATE_KEY, RandomSpawnState::new, CODEC, null);

		private final Map<String, RandomSpawnSettings> settingsByTier = new HashMap<>();

		/**
		 * Seeds every tier with defaults so a fresh world has an entry for each one.
		 */
		private RandomSpawnState() { for (NpcTier tier : NpcTier.values()) settingsByTier.put(tier.id, new RandomSpawnSettings()); }

		/**
		 * Returns the stored instance for this level, building one with the no-argument
		 * constructor if none exists yet.
		 */
		private static RandomSpawnState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }

		/**
		 * Only ids of the current tiers are kept. Saved entries for ids no longer present are
		 * dropped, and tiers without a saved entry get default settings.
		 */
		private static RandomSpawnState fromMap(Map<String, RandomSpawnSettings> savedSettings) { RandomSpawnState state = new RandomSpawnState(); for (NpcTier tier : NpcTier.values()) state.settingsByTier.put(tier.id, savedSettings.getOrDefault(tier.id, new RandomSpawnSettings())); return state; }

		private Map<String, RandomSpawnSettings> toMap() {
			// Writes an entry for every current tier, so the saved map always covers the full tier
			// list even if settingsByTier lacks some ids.
			Map<String, RandomSpawnSettings> result = new HashMap<>(); for (NpcTier tier : NpcTier.values()) result.put(tier.id, settingsByTier.getOrDefault(tier.id, new RandomSpawnSettings())); return result;
		}

		/**
		 * Creates and stores default settings on first access, so this never returns null for a
		 * tier.
		 */
		private RandomSpawnSettings getSettings(NpcTier tier) { return settingsByTier.computeIfAbsent(tier.id, ignored -> new RandomSpawnSettings()); }
	}

	private enum CombatDifficulty {
		/**
		 * Arguments follow the constructor's parameter order. Declaration order is not sorted by
		 * strength, since EXTREMELY_EASY follows VERY_EASY and PEACEFUL comes last, so ordinal()
		 * does not rank difficulty. PEACEFUL zeroes every chance and swing window and takes a -2.0
		 * range bonus.
		 */
		VERY_EASY("cokkolay", 0, -0.35D, 0.02F, 12, 10.0F, 7.0F, 0.28F, 26.0F, 5.0F, 0.02F, 0.02F, 0.08F, 0.25F, 8, 0.32F, 8),
		EXTREMELY_EASY("dehsetkolay", 0, -0.55D, 0.01F, 15, 13.0F, 6.0F, 0.35F, 30.0F, 6.0F, 0.01F, 0.01F, 0.05F, 0.35F, 10, 0.42F, 10),
		EASY("kolay", 0, 0.0D, 0.05F, 9, 7.5F, 9.0F, 0.20F, 22.0F, 3.8F, 0.04F, 0.03F, 0.12F, 0.16F, 6, 0.22F, 6),
		NORMAL("orta", 1, 0.25D, 0.10F, 6, 4.5F, 13.0F, 0.12F, 18.0F, 2.4F, 0.07F, 0.05F, 0.20F, 0.08F, 4, 0.12F, 4),
		HARD("zor", 3, 0.75D, 0.18F, 3, 1.8F, 21.0F, 0.04F, 14.0F, 1.0F, 0.11F, 0.09F, 0.32F, 0.025F, 2, 0.04F, 2),
		IMPOSSIBLE("imkansiz", 5, 1.25D, 0.28F, 1, 0.45F, 34.0F, 0.01F, 10.0F, 0.25F, 0.17F, 0.14F, 0.48F, 0.005F, 1, 0.01F, 1),
		PEACEFUL("bariscil", 0, -2.0D, 0.0F, 16, 14.0F, 5.0F, 0.40F, 30.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0);

		private final String displayName; private final String translationKey; private final int cooldownReductionTicks; private final double rangeBonus; private final float critChance; private final int reactionTicks; private final float aimErrorDegrees; private final float maxTurnDegrees; private final float attackMistakeChance; private final float attackConeDegrees; private final float bowDivergenceDegrees; private final float advancedStrafeChance; private final float critJumpChance; private final float damageReactionChance; private final float earlySwingChance; private final int earlySwingWindowTicks; private final float lateSwingChance; private final int maxLateAttackTicks;

		CombatDifficulty(String displayName, int cooldownReductionTicks, double rangeBonus, float critChance, int reactionTicks, float aimErrorDegrees, float maxTurnDegrees, float attackMistakeChance, float attackConeDegrees, float bowDivergenceDegrees, float advancedStrafeChance, float critJumpChance, float damageReactionChance, float earlySwingChance, int earlySwingWindowTicks, float lateSwingChance, int maxLateAttackTicks) {
			this.displayName = displayName; this.translationKey = "difficulty.playersnpcmod." + displayName; this.cooldownReductionTicks = cooldownReductionTicks; this.rangeBonus = rangeBonus; this.critChance = critChance; this.reactionTicks = reactionTicks; this.aimErrorDegrees = aimErrorDegrees; this.maxTurnDegrees = maxTurnDegrees; this.attackMistakeChance = attackMistakeChance; this.attackConeDegrees = attackConeDegrees; this.bowDivergenceDegrees = bowDivergenceDegrees; this.advancedStrafeChance = advancedStrafeChance; this.critJumpChance = critJumpChance; this.damageReactionChance = damageReactionChance; this.earlySwingChance = earlySwingChance; this.earlySwingWindowTicks = earlySwingWindowTicks; this.lateSwingChance = lateSwingChance; this.maxLateAttackTicks = maxLateAttackTicks;
		}

		/**
		 * Exact, case-sensitive match. An unknown or renamed saved name silently loads as NORMAL,
		 * so changing a displayName resets that setting in existing worlds.
		 */
		private static CombatDifficulty fromName(String name) { for (CombatDifficulty difficulty : values()) if (difficulty.displayName.equals(name)) return difficulty; return NORMAL; }
	}

	private enum CrystalTier {
		/**
		 * Down the rows, the delay rises in 20 ms steps and the attack chance falls from 1.0 to
		 * 0.10. The range bonus falls from +5.0 to -1.0 blocks. The anchor settings are the same
		 * for every tier.
		 */
		HT1("ht1", 80L, 2L, 2L, 5.0D, 1.0F, true, 600L),
		LT1("lt1", 100L, 2L, 2L, 4.0D, 0.90F, true, 600L),
		HT2("ht2", 120L, 3L, 3L, 3.0D, 0.82F, true, 600L),
		LT2("lt2", 140L, 3L, 3L, 2.0D, 0.72F, true, 600L),
		HT3("ht3", 160L, 4L, 4L, 1.5D, 0.60F, true, 600L),
		LT3("lt3", 180L, 4L, 4L, 1.0D, 0.48F, true, 600L),
		HT4("ht4", 200L, 4L, 4L, 0.5D, 0.36F, true, 600L),
		LT4("lt4", 220L, 5L, 5L, 0.0D, 0.25F, true, 600L),
		HT5("ht5", 240L, 5L, 5L, -0.5D, 0.16F, true, 600L),
		LT5("lt5", 260L, 6L, 6L, -1.0D, 0.10F, true, 600L);

		private final String displayName; private final String translationKey; private final long detonateDelayMs; private final long detonateDelayTicks; private final long cooldownTicks; private final long burstCooldownTicks; private final double rangeBonusBlocks; private final float attackChance; private final boolean anchorEnabled; private final long anchorPlaceCooldownTicks;

		/**
		 * Worked rounding for the rows below: 80 ms gives (80 + 49) / 50 = 2 ticks, 100 ms gives 2
		 * ticks, and 260 ms gives 6 ticks.
		 */
		CrystalTier(String displayName, long detonateDelayMs, long cooldownTicks, long burstCooldownTicks, double rangeBonusBlocks, float attackChance, boolean anchorEnabled, long anchorPlaceCooldownTicks) {
			// delay in ms rounded up to whole ticks (50 ms each), at least one tick
			this.displayName = displayName; this.translationKey = "tier.playersnpcmod." + displayName; this.detonateDelayMs = detonateDelayMs; this.detonateDelayTicks = Math.max(1L, (detonateDelayMs + 49L) / 50L); this.cooldownTicks = cooldownTicks; this.burstCooldownTicks = burstCooldownTicks; this.rangeBonusBlocks = rangeBonusBlocks; this.attackChance = attackChance; this.anchorEnabled = anchorEnabled; this.anchorPlaceCooldownTicks = anchorPlaceCooldownTicks;
		}

		/**
		 * Exact, case-sensitive match on displayName. Any unknown name falls back to HT1.
		 */
		private static CrystalTier fromName(String name) { for (CrystalTier tier : values()) if (tier.displayName.equals(name)) return tier; return HT1; }

		/**
		 * Matches the substring "_<name>_crystal" in an NPC tier id. The leading underscore keeps
		 * "ht1" and "lt1" apart. An id with no match yields HT1, and a null id throws.
		 */
		private static CrystalTier fromNpcTierId(String id) { for (CrystalTier tier : values()) if (id.contains("_" + tier.displayName + "_crystal")) return tier; return HT1; }
	}

	/**
	 * World-level saved data holding the loot drop toggle and the number of stacks to drop.
	 */
	private static class LootDropState extends SavedData {
		/**
		 * Both fields are optional. An absent file or absent field yields enabled = true with 4
		 * stacks.
		 */
		private static final Codec<LootDropState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled), Codec.INT.optionalFieldOf("stacksToDrop", DEFAULT_LOOT_STACKS).forGetter(state -> state.stacksToDrop)).apply(instance, LootDropState::new));
		private static final SavedDataType<LootDropState> TYPE = new SavedDataType<>(LOOT_STATE_KEY, LootDropState::new, CODEC, null);

		private boolean enabled; private int stacksToDrop;

		private LootDropState() { this(true, DEFAULT_LOOT_STACKS); }

		/**
		 * The stack count is clamped to 0 to 100, so a negative stored value loads as 0.
		 */
		private LootDropState(boolean enabled, int stacksToDrop) { this.enabled = enabled; this.stacksToDrop = Math.clamp(stacksToDrop, MIN_LOOT_STACKS, MAX_LOOT_STACKS); }

		private static LootDropState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class OpTotemState extends SavedData {
		/**
		 * A missing "charges" field loads as 5, the same as a new state.
		 */
		private static final Codec<OpTotemState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("charges", DEFAULT_OP_TOTEM_CHARGES).forGetter(state -> state.charges)
		).apply(instance, OpTotemState::new));
		private static final SavedDataType<OpTotemState> TYPE = new SavedDataType<>(OP_TOTEM_STATE_KEY, OpTotemState::new, CODEC, null);

		private int charges;

		private OpTotemState() { this(DEFAULT_OP_TOTEM_CHARGES); }
		/**
		 * Values are clamped on every construction, including loads, so a saved 1500 becomes 999
		 * and -3 becomes 0.
		 */
		private OpTotemState(int charges) { this.charges = Math.clamp(charges, MIN_OP_TOTEM_CHARGES, MAX_OP_TOTEM_CHARGES); }
		/**
		 * When nothing is stored yet, the no-argument constructor supplies the defaults.
		 */
		private static OpTotemState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class NameVisibilityState extends SavedData {
		private static final Codec<NameVisibilityState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("visible", true).forGetter(state -> state.visible)
		).apply(instance, NameVisibilityState::new));
		private static final SavedDataType<NameVisibilityState> TYPE = new SavedDataType<>(NAME_VISIBILITY_STATE_KEY, NameVisibilityState::new, CODEC, null);
		private boolean visible;
		private NameVisibilityState() { this(true); }
		private NameVisibilityState(boolean visible) { this.visible = visible; }
		private static NameVisibilityState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class AiControlState extends SavedData {
		/**
		 * The mode is saved by constant name, so renaming an AiMode constant makes older saves
		 * load as VANILLA.
		 */
		private static final Codec<AiControlState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled),
				Codec.STRING.optionalFieldOf("model", DEFAULT_AI_MODEL).forGetter(state -> state.model),
				Codec.STRING.optionalFieldOf("mode", AiMode.VANILLA.name()).forGetter(state -> state.mode.name())
		).apply(instance, (enabled, model, mode) -> new AiControlState(enabled, model, mode)));
		private static final SavedDataType<AiControlState> TYPE = new SavedDataType<>(AI_STATE_KEY, AiControlState::new, CODEC, null);

		private boolean enabled;
		private String model;
		private AiMode mode;

		private AiControlState() { this(false, DEFAULT_AI_MODEL, AiMode.VANILLA); }
		private AiControlState(boolean enabled, String model) { this(enabled, model, AiMode.VANILLA); }
		private AiControlState(boolean enabled, String model, String modeName) { this(enabled, model, parseAiMode(modeName)); }
		private AiControlState(boolean enabled, String model, AiMode mode) {
			this.enabled = enabled;
			// A null or blank model is replaced with the same default the codec uses.
			this.model = model == null || model.isBlank() ? DEFAULT_AI_MODEL : model;
			this.mode = mode == null ? AiMode.VANILLA : mode;
		}
		private static AiControlState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
		/**
		 * Unlike BuildMode.fromName, only constant names match here, ignoring case. Null or
		 * unknown input gives VANILLA.
		 */
		private static AiMode parseAiMode(String value) {
			if (value != null) {
				for (AiMode mode : AiMode.values()) {
					if (mode.name().equalsIgnoreCase(value)) return mode;
				}
			}
			return AiMode.VANILLA;
		}
	}
}
