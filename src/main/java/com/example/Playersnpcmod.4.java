package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
    /**
     * Maps a game-time deadline to an NPC UUID. A missing entry reads as 0, which means bow mode
     * is off.
     */
    private static final Map<UUID, Long> BOW_MODE_UNTIL = new HashMap<>();
    /**
     * A missing entry means the NPC is not building.
     */
    private static final Map<UUID, Boolean> AUTONOMOUS_BUILD_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Stored in memory only. None of the SavedData classes here persist it.
     */
    private static final Map<UUID, List<ItemStack>> NPC_BACKPACKS = new ConcurrentHashMap<>();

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

    private static class DifficultyState extends SavedData {
        /**
         * Saved by display name and read back with fromName, so changing a displayName changes how
         * saved worlds load.
         */
        private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> ((DifficultyState) state).difficulty.displayName)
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
            // Creates and registers a default state when the level has none saved.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class AttackRangeState extends SavedData {
        private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.optionalFieldOf("attackRange", 2.6D).forGetter(state -> ((AttackRangeState) state).attackRange)
        ).apply(instance, AttackRangeState::new));

        private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(RANGE_STATE_KEY, AttackRangeState::new, CODEC, null);

        private double attackRange;

        private AttackRangeState() {
            this(2.6D);
        }

        private AttackRangeState(double attackRange) {
            // The clamp also runs on load, so an out-of-range saved value comes back as 1.5 to 8.
            this.attackRange = Math.clamp(attackRange, 1.5D, 8.0D);
        }

        private static AttackRangeState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class AdvancedPvpState extends SavedData {
        private static final Codec<AdvancedPvpState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> ((AdvancedPvpState) state).enabled)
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
                Codec.INT.optionalFieldOf("aiTickInterval", 1).forGetter(state -> ((PerformanceState) state).aiTickInterval)
        ).apply(instance, PerformanceState::new));

        private static final SavedDataType<PerformanceState> TYPE = new SavedDataType<>(PERFORMANCE_STATE_KEY, PerformanceState::new, CODEC, null);

        /** AIを実行するティック間隔 (1〜20tickに制限) */
        private int aiTickInterval;

        private PerformanceState() {
            this(1);
        }

        private PerformanceState(int aiTickInterval) {
            // A value of 1 means every tick and skips the throttle in tickNpcAi entirely.
            this.aiTickInterval = Math.clamp(aiTickInterval, 1, 20);
        }

        private static PerformanceState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private record AiDecision(String action, boolean sprint, String reason) {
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
        EntityType<?> entityType = (EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("minecraft", "mannequin"));
        Mannequin npc = entityType == null ? null : (Mannequin) entityType.create(level, EntitySpawnReason.COMMAND);
        if (npc == null) {
            return null;
        }
        npc.snapTo(spawnPos.x, spawnPos.y, spawnPos.z, yaw, 0.0F);
        if (isCrystalTier(tier)) {
            npc.setCustomName(createCrystalName(tier, 10));
        } else if (isBattleTier(tier)) {
            npc.setCustomName(createBattleName(tier));
            npc.addTag(getBattleFactionTag(getBattleFactionForTier(tier)));
        } else {
            npc.setCustomName(Component.literal(getRandomFunnyName(level)));
        }

        applyNameVisibility(level, npc);
        npc.setNoGravity(false);
        npc.addTag("playersnpcmod.npc");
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
        return npc.entityTags().contains("playersnpcmod.npc");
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
        double moveDistanceSq = Math.clamp(settings.attackRange + difficulty.rangeBonus, 1.5D, 8.0D);
        long now = level.getGameTime();

        // AI control takes over before the difficulty check, so it also runs on PEACEFUL.
        if (isOpenAiControlEnabled(level)) {
            runFullyAiControlledTick(level, npc, target, now, moveDistanceSq);
            return;
        }

        if (difficulty == CombatDifficulty.PEACEFUL) {
            handleFreeRoamBehavior(level, npc, now, moveDistanceSq);
            return;
        }

        // hurtTime is read before any movement handlers run this tick.
        boolean hasRecentlyDamaged = npc.hurtTime > 0;

        if (target == null) {
            handleFreeRoamBehavior(level, npc, now, moveDistanceSq);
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
        AiDecision aiDecision = getAiDecision(level, npc, target, now, distanceSq, moveDistanceSq);
        aiDecision = withBehaviorPresetDecision(level, npc, target, distanceSq, moveDistanceSq, aiDecision);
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
            handleDiamondPvpMovement(level, npc, target, now, distanceSq, hasRecentlyDamaged);
        }
        if (isAdvancedPvp) {
            handleAdvancedPvpMovement(level, npc, target, now, distanceSq, hasRecentlyDamaged, moveDistanceSq, difficulty);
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
            boolean needsMace = isMaceModeActive(npc, now) || npc.fallDistance > 3.0D;
            if (needsMace) {
                equipOpMace(level, npc);
            } else {
                restoreOpMainHand(level, npc, isOpMace);
            }
        }

        trackTargetLikePlayer(level, npc, target, difficulty);

        // Outside melee range, approach; inside it, the else branch stops horizontal motion and
        // attacks.
        if (distanceSq > moveDistanceSq * moveDistanceSq) {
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
                moveWithDirection(level, npc, target, -1.0D, 0.18D, false);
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

    private static boolean isOpenAiControlEnabled(ServerLevel level) {
        AiControlState state = AiControlState.get(level);
        // Requires both the enabled flag and a mode other than VANILLA.
        return state.enabled && state.mode != AiMode.VANILLA;
    }

    private static void runFullyAiControlledTick(
            ServerLevel level,
            Mannequin npc,
            LivingEntity target,
            long now,
            double moveDistanceSq
    ) {
        double distanceSq = target == null ? 0.0D : npc.distanceToSqr(target);
        AiDecision decision = getAiDecision(level, npc, target, now, distanceSq, moveDistanceSq);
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

        executeCombatAiDecision(level, npc, target, now, moveDistanceSq, distanceSq, decision);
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

}
