package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	/**
	 * Per-NPC combat timers keyed by UUID and measured in game ticks. They live only in memory, so
	 * they reset on restart, unlike the SavedData settings below.
	 */
	private static final Map<UUID, Long> LAST_ATTACK_TICKS = new HashMap<>();
	private static final Map<UUID, Long> ATTACK_DELAY_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> LAST_MISTIMED_SWING_TICKS = new HashMap<>();
	private static final Map<UUID, Long> BOW_DRAW_RELEASE_TICKS = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_WTAP_UNTIL = new HashMap<>();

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
			BOW_DRAW_RELEASE_TICKS.put(npc.getUUID(), now + 12L);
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
			int count = 1 + level.getRandom().nextInt(30);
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
		AABB searchAABB = npc.getBoundingBox().inflate(24.0, 8.0, 24.0);
		AABB closeMobAABB = npc.getBoundingBox().inflate(6.0, 4.0, 6.0);

		// 576 is 24 squared. Any eligible player within 24 blocks is chosen before NPCs or mobs,
		// regardless of faction.
		Player playerTarget = level.players().stream()
				.filter(Player::isAlive)
				.filter(player -> !player.isSpectator() && !player.isCreative())
				.filter(player -> player.distanceToSqr(npc) <= 576.0)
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

	private enum BattleFaction {
		RED,
		BLUE,
		NATURAL
	}

	/**
	 * Difficulty is saved by display name and defaults to NORMAL when the field is absent.
	 */
	private static class DifficultyState extends SavedData {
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
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}

	/**
	 * Weapon cooldowns are on unless saved as off.
	 */
	private static class AttackCooldownState extends SavedData {
		private static final Codec<AttackCooldownState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("enabled", true).forGetter(state -> state.enabled)
		).apply(instance, AttackCooldownState::new));
		private static final SavedDataType<AttackCooldownState> TYPE = new SavedDataType<>(COOLDOWN_STATE_KEY, AttackCooldownState::new, CODEC, null);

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
	 * Advanced PvP is off unless saved as on.
	 */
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

}
