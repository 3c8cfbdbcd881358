package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	/**
	 * Held only in memory: setting or clearing a key never marks any saved data dirty, so keys are
	 * not written with the world. Volatile so a key written by a command is seen by any thread
	 * that reads it.
	 */
	private static volatile String MANUAL_OPENAI_API_KEY = "";
	private static volatile String MANUAL_CLAUDE_API_KEY = "";
	// Remaining OP totem charges per NPC, keyed by entity UUID
	private static final Map<UUID, Integer> OP_TOTEM_REMAINING = new HashMap<>();

	private static void setNearestNpcBehaviorFromPlayer(ServerPlayer player, NpcBehaviorPreset preset) {
		Mannequin npc = findNearestManagedNpc(player.level(), playerPosition(player), 32.0);
		if (npc == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.no_nearby_npc"), false);
			return;
		}

		setBehaviorPreset(npc, preset);
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.behavior_set", new Object[]{npc.getName(), Component.translatable(preset.translationKey)}), false);
	}

	private static void clearNearestNpcBehaviorFromPlayer(ServerPlayer player) {
		Mannequin npc = findNearestManagedNpc(player.level(), playerPosition(player), 32.0);
		if (npc == null) {
			player.sendSystemMessage(Component.translatable("message.playersnpcmod.no_nearby_npc"), false);
			return;
		}

		clearBehaviorTags(npc);
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.behavior_cleared", new Object[]{npc.getName()}), false);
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
			npc.entityTags().remove("playersnpcmod.commander");
		} else {
			npc.addTag("playersnpcmod.commander");
		}

		// isCommander is read again after the toggle, so the message shows the new state.
		player.sendSystemMessage(Component.translatable("message.playersnpcmod.commander_status", new Object[]{npc.getName(), Component.translatable(isCommander(npc) ? "state.playersnpcmod.on" : "state.playersnpcmod.off")}), false);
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
		state.attackRange = Math.clamp(state.attackRange + amount, 1.5, 8.0);
		state.setDirty();
	}

	private static void adjustLootStacks(ServerLevel level, int amount) {
		LootDropState state = LootDropState.get(level);
		state.stacksToDrop = Math.clamp(state.stacksToDrop + amount, 0, 100);
		state.setDirty();
	}

	private static void adjustOpTotems(ServerLevel level, int amount) {
		OpTotemState state = OpTotemState.get(level);
		state.charges = Math.clamp(state.charges + amount, 0, 999);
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
		state.aiTickInterval = Math.clamp(state.aiTickInterval + direction, 1, 20);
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
		return new RandomSummary(anyEnabled, count == 0 ? 20 : chanceTotal / count, count == 0 ? 6000 : intervalTotal / count);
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
			settings.intervalTicks = Math.clamp(settings.intervalTicks + direction, 20, 72000);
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
		return Component.translatable("message.playersnpcmod.balance_status", new Object[]{Component.translatable(difficulty.difficulty.translationKey), range.attackRange, Component.translatable(cooldown.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(combat.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(loot.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), loot.stacksToDrop, totem.charges, Component.translatable(ai.mode.translationKey), Component.translatable(build.mode.translationKey), performance.aiTickInterval});
	}

	private static int setOpTotemCharges(CommandSourceStack source, int charges) {
		ServerLevel level = source.getLevel();
		OpTotemState state = OpTotemState.get(level);
		// Values outside 0 to 999 are clamped, and the clamped value is both saved and reported.
		state.charges = Math.clamp(charges, 0, 999);
		state.setDirty();
		// Only managed OP-tier NPCs inside the box around the command source get their remaining
		// charges reset. NPCs elsewhere keep their current count.
		for (Mannequin npc : level.getEntitiesOfClass(Mannequin.class, boxAround(source.getPosition(), 512.0, 256.0, 512.0), entity -> isManagedNpc(entity) && hasTierFamily(entity, NpcTier.OP))) {
			OP_TOTEM_REMAINING.put(npc.getUUID(), state.charges);
		}
		// Passing true lets the change be echoed to other operators and the log. The status
		// queries pass false.
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.op_totem_set", new Object[]{state.charges}), true);
		return 1;
	}

	private static int showOpTotemStatus(CommandSourceStack source) {
		int charges = OpTotemState.get(source.getLevel()).charges;
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.op_totem_status", new Object[]{charges}), false);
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
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_set", new Object[]{Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")}), true);
		return 1;
	}

	private static int setAiMode(CommandSourceStack source, AiMode mode) {
		AiControlState state = AiControlState.get(source.getLevel());
		state.mode = mode;
		state.enabled = mode != AiMode.VANILLA;
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_mode_set", new Object[]{Component.translatable(mode.translationKey)}), true);
		return 1;
	}

	private static int showAiModeStatus(CommandSourceStack source) {
		AiControlState state = AiControlState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_mode_status", new Object[]{Component.translatable(state.mode.translationKey)}), false);
		return 1;
	}

	private static int showAiModelStatus(CommandSourceStack source) {
		AiControlState state = AiControlState.get(source.getLevel());
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_model_status", new Object[]{state.model}), false);
		return 1;
	}

	private static int setAiModel(CommandSourceStack source, String model) {
		AiControlState state = AiControlState.get(source.getLevel());
		// A blank argument restores the default model name. Anything else is stored trimmed.
		state.model = model.isBlank() ? "gpt-5.4" : model.trim();
		state.setDirty();
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_model_set", new Object[]{state.model}), true);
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
						new Object[]{Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), Component.translatable(state.mode.translationKey), state.model, Component.translatable(openAiKeyPresent ? "state.playersnpcmod.present" : "state.playersnpcmod.missing"), Component.translatable(claudeKeyPresent ? "state.playersnpcmod.present" : "state.playersnpcmod.missing")}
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
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_key_set", new Object[]{provider.name().toLowerCase()}), true);
		return 1;
	}

	private static int clearAiKey(CommandSourceStack source, AiProvider provider) {
		if (provider == AiProvider.CLAUDE) {
			MANUAL_CLAUDE_API_KEY = "";
		} else {
			MANUAL_OPENAI_API_KEY = "";
		}
		source.sendSuccess(() -> Component.translatable("message.playersnpcmod.ai_key_cleared", new Object[]{provider.name().toLowerCase()}), true);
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
						new Object[]{Component.translatable(present ? "state.playersnpcmod.present" : "state.playersnpcmod.missing")}
				),
				false
		);
		return 1;
	}

	private static class DifficultyState extends SavedData {
		private CombatDifficulty difficulty;

		/**
		 * Difficulty is saved by its display name, not its ordinal. A missing field loads as
		 * NORMAL.
		 */
		private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> state.difficulty.displayName)).apply(instance, DifficultyState::new));
		private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(DIFFICULTY_STATE_KEY, DifficultyState::new, CODEC, null);

		private DifficultyState() {
			this(CombatDifficulty.NORMAL.displayName);
		}

		private DifficultyState(String difficultyName) {
			this.difficulty = CombatDifficulty.fromName(difficultyName);
		}

		private static DifficultyState get(ServerLevel level) {
			// Loads the saved entry or creates one with the no-argument constructor. Callers
			// change the returned instance and must call setDirty, or the change is not saved.
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}

	private static class AttackRangeState extends SavedData {
		private double attackRange;

		private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.DOUBLE.optionalFieldOf("attackRange", 2.6).forGetter(state -> state.attackRange)).apply(instance, AttackRangeState::new));
		private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(RANGE_STATE_KEY, AttackRangeState::new, CODEC, null);

		private AttackRangeState() {
			this(2.6);
		}

		private AttackRangeState(double attackRange) {
			// The clamp also applies to loaded values, so an out-of-range saved range is pulled
			// back into 1.5 to 8.0.
			this.attackRange = Math.clamp(attackRange, 1.5, 8.0);
		}

		private static AttackRangeState get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}

	private static class AttackCooldownState extends SavedData {
		private boolean enabled;

		/**
		 * The attack cooldown defaults to on when nothing is saved.
		 */
		private static final Codec<AttackCooldownState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled)).apply(instance, AttackCooldownState::new));
		private static final SavedDataType<AttackCooldownState> TYPE = new SavedDataType<>(COOLDOWN_STATE_KEY, AttackCooldownState::new, CODEC, null);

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

	private static class AdvancedPvpState extends SavedData {
		private boolean enabled;

		/**
		 * Advanced PvP defaults to off when nothing is saved.
		 */
		private static final Codec<AdvancedPvpState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled)).apply(instance, AdvancedPvpState::new));
		private static final SavedDataType<AdvancedPvpState> TYPE = new SavedDataType<>(ADVANCED_PVP_STATE_KEY, AdvancedPvpState::new, CODEC, null);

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

	private record RandomSummary(boolean anyEnabled, int averageChance, int averageInterval) {
	}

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

		private NpcBehaviorPreset(String id) {
			this.id = id;
			// The key is derived from the id, for example "archer" gives
			// "behavior.playersnpcmod.archer".
			this.translationKey = "behavior.playersnpcmod." + id;
		}
	}
}
