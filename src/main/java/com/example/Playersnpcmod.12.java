package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	private static final String[] FUNNY_NAME_PART_ONE = {"Patates", "Maydanoz", "Limonlu", "Karpuz", "Terlik", "F\u00c4\u00b1nd\u00c4\u00b1k", "Hamsi", "Z\u00c4\u00b1p\u00c4\u00b1r", "Yamuk", "Cilal\u00c4\u00b1"};
	private static final String[] FUNNY_NAME_PART_TWO = {"\u00c5\u009e\u00c3\u00b6valye", "Bakan", "M\u00c3\u00bchendis", "Kebap\u00c3\u00a7\u00c4\u00b1", "Komutan", "Kahin", "Dedektif", "Muhtar", "Profes\u00c3\u00b6r", "Korsan"};
	private static final String[] FUNNY_NAME_PART_THREE = {"Efendi", "Reis", "Hazretleri", "Usta", "Pa\u00c5\u0178a", "Junior", "Bey", "Abi", "Han", "Hoca"};
	private static final String[] SPECIAL_FUNNY_NAMES = {"Masaj Profesyoneli", "Jony Sins Baba"};

	private static class DifficultyState extends SavedData {
		/**
		 * The difficulty is saved by its display name rather than by ordinal, and a world without
		 * the field loads as NORMAL.
		 */
		private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> state.difficulty.displayName)
		).apply(instance, DifficultyState::new));

		private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(
				DIFFICULTY_STATE_KEY,
				DifficultyState::new,
				CODEC,
				null
		);

		private CombatDifficulty difficulty;

		private DifficultyState() {
			this(CombatDifficulty.NORMAL.displayName);
		}

		private DifficultyState(String difficultyName) {
			this.difficulty = CombatDifficulty.fromName(difficultyName);
		}

		private static DifficultyState get(ServerLevel level) {
			// This returns the level's existing instance, or creates one with the no-argument
			// constructor. Every command on this level shares that single object.
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}

	/**
	 * The attack range is kept between 1.5 and 8.0 blocks and defaults to 2.6.
	 */
	private static class AttackRangeState extends SavedData {
		private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.DOUBLE.optionalFieldOf("attackRange", 2.6D).forGetter(state -> state.attackRange)
		).apply(instance, AttackRangeState::new));

		private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(
				RANGE_STATE_KEY,
				AttackRangeState::new,
				CODEC,
				null
		);

		private double attackRange;

		private AttackRangeState() {
			this(2.6D);
		}

		private AttackRangeState(double attackRange) {
			// Both the loaded value and the no-argument default pass through this clamp, so a
			// saved 10.0 loads as 8.0 and a saved 0.5 as 1.5.
			this.attackRange = Math.clamp(attackRange, 1.5D, 8.0D);
		}

		private static AttackRangeState get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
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
	/**
	 * Advanced PvP is off by default, both for new worlds and when the field is missing.
	 */
	private static class AdvancedPvpState extends SavedData {
		private static final Codec<AdvancedPvpState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled)
		).apply(instance, AdvancedPvpState::new));

		private static final SavedDataType<AdvancedPvpState> TYPE = new SavedDataType<>(
				ADVANCED_PVP_STATE_KEY,
				AdvancedPvpState::new,
				CODEC,
				null
		);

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
		state.attackRange = Math.clamp(range, 1.5D, 8.0D);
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
			npc.addTag("playersnpcmod.commander");
		} else {
			// Removing the tag when it is absent has no effect, so turning commander off is
			// repeatable.
			npc.entityTags().remove("playersnpcmod.commander");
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

}
