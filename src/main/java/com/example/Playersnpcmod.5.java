package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
	/**
	 * All three maps are keyed by NPC UUID. In this code only pending-request entries are ever
	 * removed.
	 */
	private static final Map<UUID, Long> LAST_AI_REQUEST_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, AiDecision> LAST_AI_DECISIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, CompletableFuture<AiDecision>> AI_PENDING_REQUESTS = new ConcurrentHashMap<>();

	private enum AiMode {
		VANILLA("mode.playersnpcmod.vanilla"),
		LOCAL("mode.playersnpcmod.local"),
		OPENAI("mode.playersnpcmod.openai"),
		CLAUDE("mode.playersnpcmod.claude");

		private final String translationKey;

		AiMode(String translationKey) {
			this.translationKey = translationKey;
		}
	}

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

	private static class DifficultyState extends SavedData {
		private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(
			instance -> instance.group(
					Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName)
						.forGetter(state -> state.difficulty.displayName)
				)
				.apply(instance, DifficultyState::new)
		);
		/**
		 * A stored state without a difficulty field loads as NORMAL.
		 */
		private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(DIFFICULTY_STATE_KEY, DifficultyState::new, CODEC, null);

		private CombatDifficulty difficulty;

		private DifficultyState() {
			this(CombatDifficulty.NORMAL.displayName);
		}

		private DifficultyState(String difficultyName) {
			this.difficulty = CombatDifficulty.fromName(difficultyName);
		}

		private static DifficultyState get(ServerLevel Level) {
			return Level.getDataStorage().computeIfAbsent(TYPE);
		}
	}

	private record AiDecision(String action, boolean sprint, String reason) {
	}

	private static void executeCombatAiDecision(ServerLevel Level, Mannequin npc, LivingEntity target, long now, double attackRange, double distanceSq, AiDecision aiDecision) {
		CombatDifficulty difficulty = DifficultyState.get(Level).difficulty;
		trackTargetLikePlayer(Level, npc, target, difficulty);

		// Actions not listed, such as ATTACK and CHASE, use the default branch to attack in range
		// or close in.
		switch (aiDecision.action) {
			case "BUILD_HOUSE", "BUILD", "HOUSE" -> {
				tryRunAutonomousBuildStep(Level, npc, now);
				npc.setSprinting(false);
			}
			case "BREAK_BLOCK" -> breakObstacleInFront(Level, npc);
			case "EXPLORE" -> wanderRandomly(npc);
			case "COLLECT" -> moveTowardNearbyDrops(Level, npc);
			case "RETREAT" -> {
				if (normalNpcMustPressurePlayer(npc, target)) {
					moveWithDirection(Level, npc, target, 1.0, 0.20, true);
				} else {
					moveWithDirection(Level, npc, target, -1.0, 0.16, false);
				}
			}
			case "STRAFE_LEFT" -> moveWithDirection(Level, npc, target, 1.0, 0.18, true);
			case "STRAFE_RIGHT" -> moveWithDirection(Level, npc, target, -1.0, 0.18, true);
			case "JUMP_ATTACK" -> {
				if (npc.onGround()) {
					npc.jumpFromGround();
				}
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(Level, npc, target);
				}
			}
			case "BOW" -> {
				if (!npc.getMainHandItem().is(Items.BOW) && hasTierFamily(npc, NpcTier.OP)) {
					equipOpBow(Level, npc);
				}
				// Fire once per second while holding a bow
				if (npc.getMainHandItem().is(Items.BOW) && now % 20L == 0L) {
					shootBow(Level, npc, target, DifficultyState.get(Level).difficulty);
				}
			}
			case "PEARL" -> {
				// The threshold is in squared blocks, so the pearl is thrown only beyond 10
				// blocks.
				if (distanceSq > 100.0) {
					throwEnderPearl(Level, npc, target);
				}
			}
			case "MACE" -> {
				equipOpMace(Level, npc);
				if (npc.onGround() && npc.fallDistance > 3.0) {
					npc.jumpFromGround();
				}
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(Level, npc, target);
				}
			}
			case "HOLD" -> npc.setSprinting(false);
			default -> {
				if (distanceSq <= attackRange * attackRange) {
					attackTarget(Level, npc, target);
				} else {
					moveWithDirection(Level, npc, target, 1.0, 0.20, true);
				}
			}
		}
	}

	private static void moveWithDirection(ServerLevel Level, Mannequin npc, LivingEntity target, double sideFactor, double speed, boolean sprint) {
		Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
		if (direction.lengthSqr() < 0.0001) {
			return;
		}
		Vec3 normalized = direction.normalize();
		// (-z, x) is the horizontal perpendicular. Leaning by 0.55 turns the heading about 29
		// degrees, and renormalizing keeps the step exactly at speed, e.g. 0.18 blocks per call.
		Vec3 side = new Vec3(-normalized.z, 0.0, normalized.x).scale(0.55 * sideFactor);
		Vec3 move = normalized.add(side).normalize().scale(speed);
		if (isBattleArmyNpc(npc)) {
			move = applyArmyFormationBias(Level, npc, normalized, move);
		}
		if (!hasClearLineOfSight(Level, npc, target)) {
			// The wall bypass replaces the whole move, including any formation bias applied just
			// above.
			move = chooseWallBypassMove(Level, npc, target, normalized, speed, sideFactor);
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

	private static Vec3 chooseWallBypassMove(ServerLevel Level, Mannequin npc, LivingEntity target, Vec3 normalized, double speed, double sideFactor) {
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
		for (Vec3 candidate : candidates) {
			if (candidate.lengthSqr() < 0.0001) {
				continue;
			}
			Vec3 move = candidate.normalize().scale(speed);
			if (!canNpcOccupyOffset(npc, move)) {
				continue;
			}
			Vec3 futureEye = npc.getEyePosition().add(move);
			boolean clear = hasClearLineOfSightFrom(Level, futureEye, target, npc);
			double afterDistance = futureEye.distanceToSqr(target.getEyePosition());
			// A clear candidate gets -12 and a blocked one +12 on the squared eye distance. A
			// clear move about 4.9 blocks farther (24 in squared units) ties with a blocked one.
			double score = afterDistance + (clear ? -12.0 : 12.0);
			// Prefer moves that regain sight of the target; fall back to the closest blocked one
			if (clear && score < bestScore) {
				bestScore = score;
				bestMove = move;
			} else if (!clear && bestScore == Double.POSITIVE_INFINITY && score < bestScore) {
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

	private static Vec3 applyArmyFormationBias(ServerLevel Level, Mannequin npc, Vec3 normalized, Vec3 move) {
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
		Mannequin commander = findTeamCommander(Level, npc);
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

	private static Mannequin findTeamCommander(ServerLevel Level, Mannequin npc) {
		// Commanders never follow another commander, so their moves get only the role bias.
		if (isCommander(npc)) {
			return null;
		}
		BattleFaction faction = getBattleFaction(npc);
		if (faction == null) {
			return null;
		}
		return Level.getEntitiesOfClass(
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

	private static boolean hasClearLineOfSight(ServerLevel Level, Mannequin npc, LivingEntity target) {
		return hasClearLineOfSightFrom(Level, npc.getEyePosition(), target, npc);
	}

	private static boolean hasClearLineOfSightFrom(ServerLevel Level, Vec3 start, LivingEntity target, Mannequin npc) {
		Vec3 end = target.getEyePosition();
		// Only collider shapes block sight; fluids are ignored, and the npc is passed as the clip
		// context entity.
		HitResult hit = Level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
		return hit.getType() == HitResult.Type.MISS;
	}

	private static void recoverNpcFromBlocks(ServerLevel Level, Mannequin npc) {
		if (Level.noCollision(npc.getBoundingBox())) {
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
					if (Level.noCollision(box.move(offset))) {
						npc.snapTo(safeX, safeY, safeZ, npc.getYRot(), npc.getXRot());
						npc.setDeltaMovement(0.0, Math.max(0.0, npc.getDeltaMovement().y), 0.0);
						return;
					}
				}
			}
		}
	}

	private static AiDecision getAiDecision(ServerLevel Level, Mannequin npc, LivingEntity target, long now, double distanceSq, double attackRange) {
		AiControlState aiState = AiControlState.get(Level);
		// Returning null lets callers fall back to preset or default behaviour. LOCAL is answered
		// immediately without the request maps.
		if (!aiState.enabled || aiState.mode == AiMode.VANILLA) {
			return null;
		}

		if (aiState.mode == AiMode.LOCAL) {
			return getLocalAiDecision(Level, npc, target, now, distanceSq, attackRange, aiState);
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
		if ((pending == null || pending.isDone()) && (lastRequest == null || now - lastRequest >= 40L)) {
			LAST_AI_REQUEST_TICKS.put(npc.getUUID(), now);
			AI_PENDING_REQUESTS.put(
				npc.getUUID(),
				aiState.mode == AiMode.CLAUDE
					? requestClaudeDecisionAsync(aiState.model, npc, target, distanceSq, attackRange)
					: requestAiDecisionAsync(aiState.model, npc, target, distanceSq, attackRange)
			);
		}

		// This returns the last finished decision while a newer request runs. It is null until the
		// first request completes with a non-null result, and a null result keeps the older
		// decision.
		return LAST_AI_DECISIONS.get(npc.getUUID());
	}

	private static void handleFreeRoamBehavior(ServerLevel Level, Mannequin npc, long now, double attackRange) {
		NpcBehaviorPreset preset = getBehaviorPreset(npc);
		if ((preset == NpcBehaviorPreset.BUILDER || preset == NpcBehaviorPreset.BOSS) && tryRunAutonomousBuildStep(Level, npc, now)) {
			return;
		}
		if (preset == NpcBehaviorPreset.RUNNER) {
			wanderRandomly(npc);
			return;
		}

		if (tryRunAutonomousBuildStep(Level, npc, now)) {
			return;
		}

		// In free roam the request has no target, and distance is passed as 0.
		AiDecision aiDecision = getAiDecision(Level, npc, null, now, 0.0, attackRange);
		if (aiDecision == null) {
			aiDecision = getPresetFreeRoamDecision(preset);
		}
		if (aiDecision == null) {
			aiDecision = new AiDecision("EXPLORE", false, "default");
		}
		applyFreeRoamAiDecision(Level, npc, now, aiDecision);
	}

	private static AiDecision withBehaviorPresetDecision(ServerLevel Level, Mannequin npc, LivingEntity target, double distanceSq, double attackRange, AiDecision existing) {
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
			case DEFENSIVE -> distance <= attackRange + 1.2 ? new AiDecision("RETREAT", false, "preset_defensive") : new AiDecision(Level.getRandom().nextBoolean() ? "STRAFE_LEFT" : "STRAFE_RIGHT", false, "preset_defensive");
			case BUILDER -> distance <= attackRange + 0.5 ? new AiDecision("RETREAT", false, "preset_builder") : new AiDecision("HOLD", false, "preset_builder");
			case ARCHER -> distance < 9.0 ? new AiDecision("RETREAT", false, "preset_archer") : new AiDecision("BOW", false, "preset_archer");
			case RUNNER -> new AiDecision("RETREAT", false, "preset_runner");
			// Order matters here: a far OP-tier NPC pearls first, then it uses the mace while
			// falling more than 3 blocks, then it jump-attacks in range, and otherwise it chases.
			case BOSS -> hasTierFamily(npc, NpcTier.OP) && distance > 12.0 ? new AiDecision("PEARL", true, "preset_boss") : npc.getMainHandItem().is(Items.MACE) && npc.fallDistance > 3.0 ? new AiDecision("MACE", true, "preset_boss") : distance <= attackRange + 1.0 ? new AiDecision("JUMP_ATTACK", true, "preset_boss") : new AiDecision("CHASE", true, "preset_boss");
		};
	}

}
