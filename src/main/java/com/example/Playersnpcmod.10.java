package com.example;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	private static final Map<UUID, Long> MACE_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> OP_ELYTRA_DIVE_STARTED_AT = new HashMap<>();
	private static final Map<UUID, Long> OP_ELYTRA_DIVE_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_LAVA_TRAP_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_WEB_TRAP_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> OP_WEB_ESCAPE_LAST_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_WIND_CHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> OP_TOTEM_REMAINING = new HashMap<>();
	private static final Map<UUID, Long> MLG_READY_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> WATER_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> WATER_REMOVE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Long> TEMP_LAVA_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> TEMP_LAVA_POSITIONS = new HashMap<>();
	private static final Map<UUID, Long> TEMP_COBWEB_REMOVE_TICKS = new HashMap<>();
	private static final Map<UUID, BlockPos> TEMP_COBWEB_POSITIONS = new HashMap<>();

	/**
	 * Expired temporary blocks are removed before any new ones are placed on this call.
	 */
	private static void handleOpMobilityBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq) {
		cleanupTemporaryWater(level, npc, now);
		cleanupTemporaryLava(level, now);
		cleanupTemporaryCobwebs(level, now);

		// Math.max only lengthens the mace and MLG windows. A fall never shortens a window already
		// set further ahead.
		if (npc.fallDistance > 3.0D) {
			MACE_MODE_UNTIL.put(npc.getUUID(), Math.max(MACE_MODE_UNTIL.getOrDefault(npc.getUUID(), 0L), now + 80L));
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
		boolean active = startedAt != null && now - startedAt <= 48L;
		boolean canStart = startedAt == null && now - OP_ELYTRA_DIVE_LAST_TICKS.getOrDefault(npc.getUUID(), 0L) >= 160L;

		// A dive entry past its 48-tick window ends the dive even in mid-air: gear is restored,
		// the entry is cleared and mace mode is held for 80 more ticks.
		if (startedAt != null && !active) {
			ensureOpChestplate(level, npc);
			npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.NETHERITE_AXE));
			equipOpMace(level, npc);
			OP_ELYTRA_DIVE_STARTED_AT.remove(npc.getUUID());
			MACE_MODE_UNTIL.put(npc.getUUID(), now + 80L);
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
		if (elapsed <= 14L) {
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
			MACE_MODE_UNTIL.put(npc.getUUID(), now + 80L);
		}
	}

	private static void startOpElytraDive(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		OP_ELYTRA_DIVE_STARTED_AT.put(npc.getUUID(), now);
		OP_ELYTRA_DIVE_LAST_TICKS.put(npc.getUUID(), now);
		MACE_MODE_UNTIL.put(npc.getUUID(), now + 80L);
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
			level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
			WATER_REMOVE_POSITIONS.put(npc.getUUID(), waterPos);
			WATER_REMOVE_TICKS.put(npc.getUUID(), now + 20L);
		}
	}

	private static void tryPlaceOpLavaTrap(ServerLevel level, Mannequin npc, LivingEntity target, long now) {
		Long last = OP_LAVA_TRAP_LAST_TICKS.get(npc.getUUID());
		if (last != null && now - last < 140L) {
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
		if (last != null && now - last < 80L) {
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
		if (last != null && now - last < 40L) {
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
		if (npc.getHealth() > 10.0F) {
			if (hasTierFamily(npc, NpcTier.OP) && !npc.getOffhandItem().is(Items.NETHERITE_AXE)) {
				npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.NETHERITE_AXE));
			}
			return;
		}

		if (npc.getHealth() <= 8.0F && remaining > 0 && !npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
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
		return (lastWindCharge == null || now - lastWindCharge >= 120L) && level.getRandom().nextInt(10) == 0;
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

		MACE_MODE_UNTIL.put(npc.getUUID(), now + 80L);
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

}
