package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public class Playersnpcmod implements ModInitializer {
	/**
	 * Each identifier is the storage key for one saved-data file. Renaming a namespace or path
	 * leaves the existing world data unread, and defaults are created in its place.
	 */
	private static final Identifier RANDOM_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "random_spawn_settings");
	private static final Identifier DIFFICULTY_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "combat_difficulty");
	private static final Identifier RANGE_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "combat_range");
	private static final Identifier COOLDOWN_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "combat_cooldown");
	private static final Identifier ADVANCED_PVP_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "advanced_pvp");
	private static final Identifier LOOT_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "loot_drop");
	public enum NpcTier {
		;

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
		private static final Codec<RandomSpawnSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", false).forGetter(settings -> settings.enabled), Codec.INT.optionalFieldOf("chancePercent", 20).forGetter(settings -> settings.chancePercent), Codec.INT.optionalFieldOf("intervalTicks", 6000).forGetter(settings -> settings.intervalTicks)).apply(instance, RandomSpawnSettings::new));

	private boolean enabled; private int chancePercent; private int intervalTicks;

		private RandomSpawnSettings() { this(false, 20, 6000); }

		/**
		 * Clamping also applies to loaded data. For example, chancePercent 0 becomes 1 and 150
		 * becomes 100, while intervalTicks 10 becomes 20 and 100000 becomes 72000. The chance
		 * therefore never reaches 0 through this path.
		 */
		private RandomSpawnSettings(boolean enabled, int chancePercent, int intervalTicks) { this.enabled = enabled; this.chancePercent = Math.clamp(chancePercent, 1, 100); this.intervalTicks = Math.clamp(intervalTicks, 20, 72000); }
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
		private static RandomSpawnState get(ServerLevel level) { SavedDataStorage manager = level.getDataStorage(); return manager.computeIfAbsent(TYPE); }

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
	 * World-level saved data holding the selected combat difficulty.
	 */
	private static class DifficultyState extends SavedData {
		/**
		 * The difficulty is stored as its displayName string, not as an ordinal. A missing field
		 * reads as NORMAL's name.
		 */
		private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> state.difficulty.displayName)).apply(instance, DifficultyState::new));
		private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(DIFFICULTY_STATE_KEY, DifficultyState::new, CODEC, null);

		private CombatDifficulty difficulty;

		private DifficultyState() { this(CombatDifficulty.NORMAL.displayName); }

		private DifficultyState(String difficultyName) { this.difficulty = CombatDifficulty.fromName(difficultyName); }

		private static DifficultyState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	/**
	 * World-level saved data holding the NPC melee attack range in blocks.
	 */
	private static class AttackRangeState extends SavedData {
		/**
		 * The default of 2.6 and any stored value are clamped by the constructor to the range 1.5
		 * to 8.0. A saved 10.0 loads as 8.0.
		 */
		private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.DOUBLE.optionalFieldOf("attackRange", 2.6D).forGetter(state -> state.attackRange)).apply(instance, AttackRangeState::new));
		private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(RANGE_STATE_KEY, AttackRangeState::new, CODEC, null);

		private double attackRange;

		private AttackRangeState() { this(2.6D); }

		private AttackRangeState(double attackRange) { this.attackRange = Math.clamp(attackRange, 1.5D, 8.0D); }

		private static AttackRangeState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class AttackCooldownState extends SavedData {
		/**
		 * A missing field keeps the cooldown enabled, matching the no-argument constructor.
		 */
		private static final Codec<AttackCooldownState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled)).apply(instance, AttackCooldownState::new));
		private static final SavedDataType<AttackCooldownState> TYPE = new SavedDataType<>(COOLDOWN_STATE_KEY, AttackCooldownState::new, CODEC, null);

		private boolean enabled;

		private AttackCooldownState() { this(true); }

		private AttackCooldownState(boolean enabled) { this.enabled = enabled; }

		private static AttackCooldownState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class AdvancedPvpState extends SavedData {
		/**
		 * A missing field leaves advanced PvP off, matching the no-argument constructor.
		 */
		private static final Codec<AdvancedPvpState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled)).apply(instance, AdvancedPvpState::new));
		private static final SavedDataType<AdvancedPvpState> TYPE = new SavedDataType<>(ADVANCED_PVP_STATE_KEY, AdvancedPvpState::new, CODEC, null);

		private boolean enabled;

		private AdvancedPvpState() { this(false); }

		private AdvancedPvpState(boolean enabled) { this.enabled = enabled; }

		private static AdvancedPvpState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	/**
	 * World-level saved data holding the loot drop toggle and the number of stacks to drop.
	 */
	private static class LootDropState extends SavedData {
		/**
		 * Both fields are optional. An absent file or absent field yields enabled = true with 4
		 * stacks.
		 */
		private static final Codec<LootDropState> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled), Codec.INT.optionalFieldOf("stacksToDrop", 4).forGetter(state -> state.stacksToDrop)).apply(instance, LootDropState::new));
		private static final SavedDataType<LootDropState> TYPE = new SavedDataType<>(LOOT_STATE_KEY, LootDropState::new, CODEC, null);

		private boolean enabled; private int stacksToDrop;

		private LootDropState() { this(true, 4); }

		/**
		 * The stack count is clamped to 0 to 100, so a negative stored value loads as 0.
		 */
		private LootDropState(boolean enabled, int stacksToDrop) { this.enabled = enabled; this.stacksToDrop = Math.clamp(stacksToDrop, 0, 100); }

		private static LootDropState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}
}
