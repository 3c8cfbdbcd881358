package com.example;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {

	private enum BattleFaction {
		RED,
		BLUE,
		NATURAL
	}

	private enum ArmyRole {
		VANGUARD,
		FLANK_LEFT,
		FLANK_RIGHT,
		REAR
	}

	private static String getBattleFactionTag(BattleFaction faction) {
		return "playersnpcmod.faction." + faction.name().toLowerCase(Locale.ROOT);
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
		return "playersnpcmod.army." + role.name().toLowerCase(Locale.ROOT);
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
		String familyPrefix = "playersnpcmod.tier." + tier.familyId;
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
		// For example, BLUE with baseId "demir" looks up the id "blue_demir". An unknown id falls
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
		public InteractionResult use(Level level, net.minecraft.world.entity.player.Player user, InteractionHand hand) {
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
			net.minecraft.world.entity.player.Player user = context.getPlayer();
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
		public InteractionResult use(Level level, net.minecraft.world.entity.player.Player user, InteractionHand hand) {
			if (level instanceof ServerLevel serverLevel) {
				Vec3 spawnPos = getFrontSpawnPos(new Vec3(user.getX(), user.getY(), user.getZ()), user.getYRot());
				return spawnConfiguredNpc(serverLevel, user, hand, spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		private InteractionResult spawnConfiguredNpc(
				ServerLevel level,
				net.minecraft.world.entity.player.Player user,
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
			net.minecraft.world.entity.player.Player user = context.getPlayer();
			if (level instanceof ServerLevel serverLevel && user != null) {
				BlockPos spawnBlock = context.getClickedPos().relative(context.getClickedFace());
				Vec3 spawnPos = new Vec3(spawnBlock.getX() + 0.5, spawnBlock.getY(), spawnBlock.getZ() + 0.5);
				return spawnRandomNpc(serverLevel, user, context.getHand(), spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		@Override
		public InteractionResult use(Level level, net.minecraft.world.entity.player.Player user, InteractionHand hand) {
			if (level instanceof ServerLevel serverLevel) {
				Vec3 spawnPos = getFrontSpawnPos(new Vec3(user.getX(), user.getY(), user.getZ()), user.getYRot());
				return spawnRandomNpc(serverLevel, user, hand, spawnPos);
			}
			return InteractionResult.SUCCESS;
		}

		private InteractionResult spawnRandomNpc(
				ServerLevel level,
				net.minecraft.world.entity.player.Player user,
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

}
