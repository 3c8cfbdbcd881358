package com.example;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	private static final Map<UUID, Long> LAST_GOLD_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_MACE_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_CRYSTAL_ATTACK_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> CRYSTAL_TOTEM_REMAINING = new HashMap<>();
	private static final Map<UUID, UUID> CRYSTAL_ACTIVE_CRYSTALS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_ACTIVE_CRYSTAL_DETONATE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> CRYSTAL_ACTIVE_ANCHORS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_ACTIVE_ANCHOR_DETONATE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> CRYSTAL_LAST_ANCHOR_PLACE_TICKS = new HashMap<>();

	private enum BattleFaction { RED, BLUE, NATURAL }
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
		if (last != null && now - last < 100L) {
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
		if (last != null && now - last < 100L) {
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
		double effectiveRange = 7.0 + crystalDifficulty.rangeBonusBlocks;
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

		level.setBlock(anchorBase, Blocks.RESPAWN_ANCHOR.defaultBlockState(), 3);
		level.sendParticles(ParticleTypes.GLOW, anchorBase.getX() + 0.5, anchorBase.getY() + 1.0, anchorBase.getZ() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
		CRYSTAL_ACTIVE_ANCHORS.put(npc.getUUID(), anchorBase);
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
		return npc.distanceToSqr(Vec3.atCenterOf(base)) <= 9.0;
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
		return "playersnpcmod.tier." + tier.id;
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
}
