package com.example;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	private static final Map<UUID, Long> LAST_PEARL_TICKS = new HashMap<>();
	private static final Map<UUID, Long> BOW_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> MACE_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, AiDecision> LAST_AI_DECISIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_LOCAL_AI_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, BlockPos> AUTONOMOUS_BUILD_ANCHORS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STEPS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_NEXT_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> AUTONOMOUS_BUILD_LAST_STEP_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STYLES = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> AUTONOMOUS_BUILD_ACTIVE = new ConcurrentHashMap<>();

	private record BlockPlacement(BlockPos pos, BlockState state) {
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

		NpcBehaviorPreset(String id) {
			this.id = id;
			translationKey = "behavior.playersnpcmod." + id;
		}
	}

	private static final class LocalMindState {
		private final Deque<String> memory = new ArrayDeque<>();
		private String strategy = "observe";
		private String lastThought = "";
		private String lastPlayerMessage = "";
		private String lastMessageSpeaker = "";
		/**
		 * Fear above 0.85 alone counts as near death in combat, and fear above 0.65 allows the
		 * extra collect roll in free roam.
		 */
		private float fear = 0.25f;
		private float aggression = 0.55f;
		private float confidence = 0.5f;
		private double lastNpcHealth = -1;
		private double lastTargetHealth = -1;
		private long lastThinkTick = Long.MIN_VALUE;
		private long lastSpeakTick = Long.MIN_VALUE;
		private long lastMessageTick = Long.MIN_VALUE;
	}

	private record AiDecision(String action, boolean sprint, String reason) {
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

	private static void applyAiDecision(ServerLevel Level, Mannequin npc, LivingEntity target, long now,
			AiDecision aiDecision, boolean isOp) {
		if (aiDecision == null) {
			return;
		}

		// OP bow mode lasts 60 ticks and does not apply to archer-tier NPCs.
		if ("BOW".equals(aiDecision.action) && isOp && !isArcherTier(npc)) {
			BOW_MODE_UNTIL.put(npc.getUUID(), now + 60);
			equipOpBow(Level, npc);
		} else if ("PEARL".equals(aiDecision.action) && isOp) {
			Long lastPearl = LAST_PEARL_TICKS.get(npc.getUUID());
			// A pearl needs a target and has a 60-tick cooldown, which is recorded only when a
			// pearl is thrown.
			if (target != null && (lastPearl == null || now - lastPearl >= 60)) {
				throwEnderPearl(Level, npc, target);
				LAST_PEARL_TICKS.put(npc.getUUID(), now);
			}
		} else if ("MACE".equals(aiDecision.action) && isOp) {
			MACE_MODE_UNTIL.put(npc.getUUID(), now + 80);
			equipOpMace(Level, npc);
		}

		// Build actions also make sure a job exists on the combat path, on top of any combat
		// action above.
		if ("BUILD".equals(aiDecision.action) || "BUILD_HOUSE".equals(aiDecision.action)
				|| "HOUSE".equals(aiDecision.action)) {
			ensureAutonomousBuildJob(Level, npc, now);
		}
	}

	private static void applyFreeRoamAiDecision(ServerLevel Level, Mannequin npc, long now, AiDecision aiDecision) {
		if (aiDecision == null) {
			return;
		}

		if ("BUILD".equals(aiDecision.action) || "BUILD_HOUSE".equals(aiDecision.action)
				|| "HOUSE".equals(aiDecision.action)) {
			if (!tryRunAutonomousBuildStep(Level, npc, now)) {
				npc.setSprinting(false);
			}
			return;
		}

		switch (aiDecision.action) {
			case "BREAK_BLOCK" -> breakObstacleInFront(Level, npc);
			case "EXPLORE" -> wanderRandomly(npc);
			case "COLLECT" -> moveTowardNearbyDrops(Level, npc);
			case "IDLE" -> {
				npc.setSprinting(false);
				// Once every 20 ticks, an idle NPC takes a random wander step.
				if (npc.tickCount % 20 == 0) {
					wanderRandomly(npc);
				}
			}
			default -> {
				if (!tryRunAutonomousBuildStep(Level, npc, now)) {
					npc.setSprinting(false);
					if (npc.tickCount % 20 == 0) {
						wanderRandomly(npc);
					}
				}
			}
		}
	}

	private static AiDecision getLocalAiDecision(ServerLevel Level, Mannequin npc, LivingEntity target, long now,
			double distanceSq, double attackRange, AiControlState aiState) {
		LocalMindState mind = getLocalMindState(npc);
		updateLocalMind(Level, npc, target, now, distanceSq, attackRange, aiState, mind);
		AiDecision decision = target == null
				? decideLocalFreeRoam(Level, npc, aiState, mind)
				: decideLocalCombat(Level, npc, target, distanceSq, attackRange, aiState, mind);
		LAST_LOCAL_AI_TICKS.put(npc.getUUID(), now);
		// A null decision keeps the previous stored decision.
		if (decision != null) {
			LAST_AI_DECISIONS.put(npc.getUUID(), decision);
		}
		return decision;
	}

	private static AiDecision decideLocalCombat(ServerLevel Level, Mannequin npc, LivingEntity target,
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
		double strafeScore = 0.55 + Math.sin((Level.getGameTime() + npc.getId()) * 0.14)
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
			action = Level.getRandom().nextBoolean() ? "STRAFE_LEFT" : "STRAFE_RIGHT";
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

	private static AiDecision decideLocalFreeRoam(ServerLevel Level, Mannequin npc, AiControlState aiState,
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
		if ("search".equals(mind.strategy) || step < 40) {
			return new AiDecision("BUILD_HOUSE", true, "local_build");
		}
		if ("hide".equals(mind.strategy)) {
			return new AiDecision("IDLE", false, "local_hide");
		}
		// Without high fear, the odds are about 20% sprinting explore, 13% collect and 67% walking
		// explore.
		if (mind.fear > 0.65f && Level.getRandom().nextInt(3) == 0) {
			return new AiDecision("COLLECT", true, "local_collect");
		}
		if (Level.getRandom().nextInt(5) == 0) {
			return new AiDecision("EXPLORE", true, "local_explore");
		}
		if (Level.getRandom().nextInt(6) == 0) {
			return new AiDecision("COLLECT", true, "local_collect");
		}
		return new AiDecision("EXPLORE", false, "local_idle");
	}

	private static boolean tryRunAutonomousBuildStep(ServerLevel Level, Mannequin npc, long now) {
		// isAutonomousBuildDue may start a job as a side effect. The result is true even when the
		// step is then throttled or the NPC is still walking.
		if (!isAutonomousBuildDue(Level, npc, now) && !AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false)) {
			return false;
		}
		runAutonomousBuildStep(Level, npc, now);
		return true;
	}

	private static boolean isAutonomousBuildDue(ServerLevel Level, Mannequin npc, long now) {
		if (AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false)) {
			return true;
		}
		long nextTick = AUTONOMOUS_BUILD_NEXT_TICKS.getOrDefault(npc.getUUID(), 0L);
		if (now < nextTick) {
			return false;
		}
		ensureAutonomousBuildJob(Level, npc, now);
		return true;
	}

	private static void ensureAutonomousBuildJob(ServerLevel Level, Mannequin npc, long now) {
		UUID uuid = npc.getUUID();
		if (AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
			return;
		}
		// The first request only schedules a job, so an NPC starts its first build no sooner than
		// 1200 ticks after this point.
		if (!AUTONOMOUS_BUILD_NEXT_TICKS.containsKey(uuid)) {
			AUTONOMOUS_BUILD_NEXT_TICKS.put(uuid, now + randomBuildDelay(Level));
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
		AUTONOMOUS_BUILD_STYLES.put(uuid, Level.getRandom().nextInt(20));
		AUTONOMOUS_BUILD_ANCHORS.put(uuid, chooseBuildCenter(Level, npc));
	}

	private static long randomBuildDelay(ServerLevel Level) {
		long min = 1200L; long max = 3600L;
		// nextInt(2401) gives 0..2400, so the delay falls in 1200..3600 ticks inclusive.
		return min + Level.getRandom().nextInt((int) (max - min + 1L));
	}

	private static void finishAutonomousBuildJob(ServerLevel Level, Mannequin npc) {
		UUID uuid = npc.getUUID();
		AUTONOMOUS_BUILD_ACTIVE.put(uuid, false);
		AUTONOMOUS_BUILD_ANCHORS.remove(uuid);
		// The step goes back to 0 instead of being removed, so decideLocalFreeRoam still sees step
		// < 40 between jobs.
		AUTONOMOUS_BUILD_STEPS.put(uuid, 0);
		AUTONOMOUS_BUILD_LAST_STEP_TICKS.remove(uuid);
		AUTONOMOUS_BUILD_STYLES.remove(uuid);
		AUTONOMOUS_BUILD_NEXT_TICKS.put(uuid, Level.getGameTime() + randomBuildDelay(Level));
		restoreBuildLoadout(Level, npc);
	}

	private static void runAutonomousBuildStep(ServerLevel Level, Mannequin npc, long now) {
		UUID uuid = npc.getUUID();
		if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
			ensureAutonomousBuildJob(Level, npc, now);
			if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(uuid, false)) {
				return;
			}
		}

		Long lastStep = AUTONOMOUS_BUILD_LAST_STEP_TICKS.get(uuid);
		// At most one build step runs per 8 ticks. The tick is recorded before walking, so an NPC
		// still approaching a placement also moves only once per 8 ticks.
		if (lastStep != null && now - lastStep < 8L) {
			return;
		}
		AUTONOMOUS_BUILD_LAST_STEP_TICKS.put(uuid, now);

		BlockPos center = AUTONOMOUS_BUILD_ANCHORS.computeIfAbsent(uuid, ignored -> chooseBuildCenter(Level, npc));
		int style = AUTONOMOUS_BUILD_STYLES.getOrDefault(uuid, 0);
		// The plan is rebuilt from the anchor and style on every step, so the stored step index
		// only points at the same block if createBuildPlan returns the same list for the same
		// center and style.
		List<BlockPlacement> plan = createBuildPlan(Level, center, style);
		int step = AUTONOMOUS_BUILD_STEPS.getOrDefault(uuid, 0);

		if (step >= plan.size()) {
			finishAutonomousBuildJob(Level, npc);
			return;
		}

		BlockPlacement placement = plan.get(step);
		if (Level.getBlockState(placement.pos()).equals(placement.state())) {
			AUTONOMOUS_BUILD_STEPS.put(uuid, step + 1);
			return;
		}

		if (!moveNpcToBuildPlacement(Level, npc, placement)) {
			return;
		}

		BlockState currentState = Level.getBlockState(placement.pos());
		// A block in the way is cleared on this step and the step index is left unchanged, so the
		// placement happens on a later step. Bedrock is never force-cleared.
		if (!currentState.isAir()) {
			// Clearing swinging first lets the swing animation restart even if one is already
			// playing.
			npc.swinging = false;
			npc.swing(InteractionHand.MAIN_HAND, true);
			boolean destroyed = Level.destroyBlock(placement.pos(), true, npc);
			if (!destroyed && !currentState.is(Blocks.BEDROCK)) {
				Level.setBlock(placement.pos(), Blocks.AIR.defaultBlockState(), 3);
			}
			Level.sendParticles(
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
		Level.setBlock(placement.pos(), placement.state(), 3);
		Level.sendParticles(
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

	private static boolean moveNpcToBuildPlacement(ServerLevel Level, Mannequin npc, BlockPlacement placement) {
		Vec3 placeCenter = Vec3.atCenterOf(placement.pos());
		double horizontalSq = new Vec3(placeCenter.x - npc.getX(), 0.0, placeCenter.z - npc.getZ())
				.horizontalDistanceSqr();
		double vertical = Math.abs(placeCenter.y - npc.getEyeY());

		// The NPC places from where it stands when it is within √7 ≈ 2.65 blocks horizontally,
		// within 5 blocks of eye height, and the block is in line of sight.
		if (horizontalSq <= 7.0 && vertical <= 5.0 && hasBuildLineOfSight(Level, npc, placement.pos())) {
			npc.setSprinting(false);
			return true;
		}

		Vec3 standTarget = findBuildStandTarget(Level, npc, placement.pos());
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

}
