package com.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Playersnpcmod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("playersnpcmod");
    /**
     * One client is shared by all AI requests. Connecting may take at most 10 seconds.
     */
    private static final HttpClient OPENAI_HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * Tick until which an archer keeps retreating after a shot. A missing entry counts as 0, which
     * means no backoff.
     */
    private static final Map<UUID, Long> ARCHER_BACKOFF_UNTIL = new HashMap<>();
    /**
     * Tick at which an archer's drawn bow may be released. A missing entry counts as
     * Long.MAX_VALUE, so the bow never counts as ready and shots then depend only on the shot
     * interval.
     */
    private static final Map<UUID, Long> BOW_DRAW_RELEASE_TICKS = new HashMap<>();
    /**
     * Per-NPC build anchor, shown in the free-roam prompt as "unset" when the NPC has none.
     */
    private static final Map<UUID, net.minecraft.core.BlockPos> AUTONOMOUS_BUILD_ANCHORS = new ConcurrentHashMap<>();

    private record AiDecision(String action, boolean sprint, String reason) {
    }

    private record BlockPlacement(net.minecraft.core.BlockPos pos, BlockState state) {
    }

    private enum HouseShape {
        RECT,
        LONG,
        L_SHAPE,
        TOWER,
        COURTYARD,
        CROSS
    }

    private record HousePreset(
            HouseShape shape,
            int width,
            int depth,
            int wallHeight,
            BlockState floor,
            BlockState wall,
            BlockState accent,
            BlockState roof,
            boolean porch,
            boolean chimney,
            boolean windows
    ) {
    }

    /**
     * Each entry gives shape, width, depth, wall height, floor, wall, accent and roof blocks, then
     * the porch, chimney and window flags. Towers and some stone or nether presets have windows
     * switched off.
     */
    private static final HousePreset[] HOUSE_PRESETS = {
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.LONG, 7, 5, 3, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.BIRCH_LOG.defaultBlockState(), Blocks.BIRCH_SLAB.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.L_SHAPE, 6, 6, 3, Blocks.ACACIA_PLANKS.defaultBlockState(), Blocks.ACACIA_PLANKS.defaultBlockState(), Blocks.ACACIA_LOG.defaultBlockState(), Blocks.ACACIA_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 7, 7, 4, Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_SLAB.defaultBlockState(), false, true, true),
            new HousePreset(HouseShape.TOWER, 5, 5, 4, Blocks.COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.LONG, 8, 4, 3, Blocks.BRICKS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(), Blocks.BRICK_SLAB.defaultBlockState(), Blocks.BRICKS.defaultBlockState(), true, true, true),
            new HousePreset(HouseShape.RECT, 7, 7, 3, Blocks.SANDSTONE.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(), Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.RECT, 7, 7, 3, Blocks.RED_SANDSTONE.defaultBlockState(), Blocks.RED_SANDSTONE.defaultBlockState(), Blocks.CUT_RED_SANDSTONE.defaultBlockState(), Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.TOWER, 5, 5, 5, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(), Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState(), false, true, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.QUARTZ_BLOCK.defaultBlockState(), Blocks.QUARTZ_BLOCK.defaultBlockState(), Blocks.QUARTZ_PILLAR.defaultBlockState(), Blocks.SMOOTH_QUARTZ.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.COURTYARD, 7, 7, 3, Blocks.MUD_BRICKS.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState(), Blocks.PACKED_MUD.defaultBlockState(), Blocks.MUD_BRICK_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.TOWER, 4, 4, 6, Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.TUFF.defaultBlockState(), Blocks.POLISHED_TUFF_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE_WALL.defaultBlockState(), Blocks.COBBLESTONE_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.L_SHAPE, 7, 5, 3, Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.CHERRY_LOG.defaultBlockState(), Blocks.CHERRY_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.RECT, 6, 6, 3, Blocks.BAMBOO_MOSAIC.defaultBlockState(), Blocks.BAMBOO_MOSAIC.defaultBlockState(), Blocks.BAMBOO_BLOCK.defaultBlockState(), Blocks.BAMBOO_MOSAIC_SLAB.defaultBlockState(), false, false, true),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.WARPED_PLANKS.defaultBlockState(), Blocks.WARPED_PLANKS.defaultBlockState(), Blocks.WARPED_STEM.defaultBlockState(), Blocks.WARPED_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.RECT, 5, 5, 3, Blocks.CRIMSON_PLANKS.defaultBlockState(), Blocks.CRIMSON_PLANKS.defaultBlockState(), Blocks.CRIMSON_STEM.defaultBlockState(), Blocks.CRIMSON_SLAB.defaultBlockState(), false, false, false),
            new HousePreset(HouseShape.LONG, 9, 3, 3, Blocks.JUNGLE_PLANKS.defaultBlockState(), Blocks.JUNGLE_PLANKS.defaultBlockState(), Blocks.JUNGLE_LOG.defaultBlockState(), Blocks.JUNGLE_SLAB.defaultBlockState(), true, false, true),
            new HousePreset(HouseShape.CROSS, 7, 7, 4, Blocks.MANGROVE_PLANKS.defaultBlockState(), Blocks.MANGROVE_PLANKS.defaultBlockState(), Blocks.MANGROVE_LOG.defaultBlockState(), Blocks.MANGROVE_SLAB.defaultBlockState(), true, false, true)
    };

    // Hollow 3x3 spire on top of the walls, closed by a cap layer at the top.
    private static void addTowerRoof(List<BlockPlacement> plan, net.minecraft.core.BlockPos center, HousePreset preset) {
        int floorY = center.getY();
        int minX = center.getX() - 1;
        int maxX = center.getX() + 1;
        int minZ = center.getZ() - 1;
        int maxZ = center.getZ() + 1;
        // Spire layers run from wallHeight+1 to wallHeight+4 above the floor. The lower three
        // layers place only the 8-block ring, and the top layer fills all 9 blocks. With
        // wallHeight 4, that is y 5 to 8: 3 × 8 + 9 = 33 placements.
        for (int y = preset.wallHeight + 1; y <= preset.wallHeight + 4; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || z == minZ || z == maxZ || y == preset.wallHeight + 4) {
                        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(x, floorY + y, z), preset.roof));
                    }
                }
            }
        }
    }

    private static void addPorch(List<BlockPlacement> plan, net.minecraft.core.BlockPos center, HousePreset preset) {
        int floorY = center.getY();
        int minX = center.getX() - 1;
        int maxX = center.getX() + 1;
        // The porch row sits one block outside the wall on the low-z side. With integer division,
        // depth 5 gives z = centerZ - 3. It is three blocks wide, with the accent block at floor
        // level and the wall block above it.
        int z = center.getZ() - (preset.depth / 2) - 1;
        for (int x = minX; x <= maxX; x++) {
            plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(x, floorY, z), preset.accent));
            plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(x, floorY + 1, z), preset.wall));
        }
    }

    private static void addChimney(List<BlockPlacement> plan, net.minecraft.core.BlockPos center, HousePreset preset,
                                   int maxX, int maxZ, int floorY) {
        // The chimney column is one block in from the max-x, max-z corner. It rises from floorY+1
        // to wallHeight+2, which is two blocks above the wall top.
        int x = maxX - 1;
        int z = maxZ - 1;
        for (int y = 1; y <= preset.wallHeight + 2; y++) {
            plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(x, floorY + y, z), preset.accent));
        }
    }

    private static void addWindows(List<BlockPlacement> plan, net.minecraft.core.BlockPos center, HousePreset preset,
                                   int minX, int maxX, int minZ, int maxZ, int floorY) {
        // Presets with windows off get no glass at all.
        if (!preset.windows) {
            return;
        }
        int midX = center.getX();
        int midZ = center.getZ();
        // There are six panes, all at floorY+2: two on each z wall at midX±1, and one on each x
        // wall at midZ-1.
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(midX - 1, floorY + 2, minZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(midX + 1, floorY + 2, minZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(midX - 1, floorY + 2, maxZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(midX + 1, floorY + 2, maxZ), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(minX, floorY + 2, midZ - 1), Blocks.GLASS.defaultBlockState()));
        plan.add(new BlockPlacement(new net.minecraft.core.BlockPos(maxX, floorY + 2, midZ - 1), Blocks.GLASS.defaultBlockState()));
    }

    private static void breakObstacleInFront(ServerLevel level, Mannequin npc) {
        // Turns yaw into a horizontal unit vector with x = -sin and z = cos. For example, yaw 0
        // gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        Vec3 look = new Vec3(-Math.sin(Math.toRadians(npc.getYRot())), 0.0, Math.cos(Math.toRadians(npc.getYRot())));
        // Looks one block ahead at feet and head height and breaks only blocks that are not air,
        // dropping their items.
        net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(npc.getX() + look.x, npc.getY(), npc.getZ() + look.z);
        net.minecraft.core.BlockPos head = feet.above();
        if (!level.getBlockState(feet).isAir()) {
            level.destroyBlock(feet, true, npc);
        }
        if (!level.getBlockState(head).isAir()) {
            level.destroyBlock(head, true, npc);
        }
    }

    private static void wanderRandomly(Mannequin npc) {
        // The heading turns 37 degrees every tick. For example, tickCount 10 gives 370 % 360 = 10
        // degrees. Each call moves 0.08 blocks that way.
        double angle = Math.toRadians((npc.tickCount * 37) % 360);
        Vec3 step = new Vec3(Math.cos(angle) * 0.08D, 0.0D, Math.sin(angle) * 0.08D);
        moveNpcSafely(npc, step, true);
        npc.setSprinting(false);
    }

    private static void moveTowardNearbyDrops(ServerLevel level, Mannequin npc) {
        // Searches 8 blocks out horizontally and 4 vertically, then picks the living item with the
        // smallest squared distance.
        net.minecraft.world.entity.item.ItemEntity item = level.getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        npc.getBoundingBox().inflate(8.0D, 4.0D, 8.0D),
                        net.minecraft.world.entity.Entity::isAlive
                ).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(npc), b.distanceToSqr(npc)))
                .orElse(null);
        // With no drop nearby, the NPC wanders instead.
        if (item == null) {
            wanderRandomly(npc);
            return;
        }
        Vec3 direction = new Vec3(item.getX() - npc.getX(), 0.0, item.getZ() - npc.getZ());
        // Already standing horizontally on the item, so there is no direction to normalize.
        if (direction.lengthSqr() < 0.0001D) {
            return;
        }
        Vec3 step = direction.normalize().scale(0.11D);
        moveNpcSafely(npc, step, true);
    }

    private static boolean isLightArmorTier(Mannequin npc) {
        NpcTier tier = getExactNpcTier(npc);
        // Only the "ciplak" and "deri" families count as light. An NPC without an exact tier is
        // never light.
        return tier != null && ("ciplak".equals(tier.familyId) || "deri".equals(tier.familyId));
    }

    private static boolean normalNpcMustPressurePlayer(Mannequin npc, LivingEntity target) {
        // Every NPC that is not an archer must press a player target; a target that is not a
        // player never forces this.
        return target instanceof net.minecraft.world.entity.player.Player && !isArcherTier(npc);
    }

    private static void handleArcherBehavior(ServerLevel level, Mannequin npc, LivingEntity target, long now, double distanceSq,
                                             CombatDifficulty difficulty) {
        // If the main hand does not hold a bow, the tier's gear is equipped again. With no exact
        // tier, the hand stays as it is.
        if (!npc.getMainHandItem().is(Items.BOW)) {
            NpcTier bowTier = getExactNpcTier(npc);
            if (bowTier != null) {
                equipTier(level, npc, bowTier);
            }
        }
        trackTargetLikePlayer(level, npc, target, difficulty);
        double distance = Math.sqrt(distanceSq);
        boolean backingOffAfterShot = ARCHER_BACKOFF_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
        // 9.0 is 3 blocks squared. Inside that range, or during post-shot backoff, the archer
        // takes the retreat branch. It moves faster when close (0.12) than during backoff alone
        // (0.10), and it jumps only when close and on the ground.
        if (distanceSq < 9.0D || backingOffAfterShot) {
            moveWithDirection(level, npc, target, -1.0D, distanceSq < 9.0D ? 0.12D : 0.10D, false);
            npc.setSprinting(false);
            if (distanceSq < 9.0D && npc.onGround()) {
                npc.jumpFromGround();
            }
        } else if (distance > 24.0D) {
            moveWithDirection(level, npc, target, 0.22D, 0.08D, false);
            npc.setSprinting(false);
        } else if (distance > 6.0D) {
            npc.setSprinting(false);
            Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
            // Strafing runs for only 16 ticks out of every 40. It also needs a non-degenerate
            // direction, because a zero vector cannot be normalized.
            if (direction.lengthSqr() > 0.0001D && now % 40L < 16L) {
                Vec3 normalized = direction.normalize();
                // Strafe sideways, switching sides every 30 ticks.
                Vec3 side = new Vec3(-normalized.z, 0.0, normalized.x).scale((((npc.getId() + now / 30L) % 2L == 0) ? 1.0D : -1.0D) * 0.08D);
                // With a clear line of sight it sidesteps directly; otherwise it asks for a move
                // that gets around the wall.
                if (hasClearLineOfSight(level, npc, target)) {
                    moveNpcSafely(npc, side, true);
                } else {
                    moveNpcSafely(npc, chooseWallBypassMove(level, npc, target, normalized, 0.08D, getAdvancedStrafeDirection(npc)), true);
                }
            }
        } else {
            npc.setSprinting(false);
        }
        boolean bowReadyToRelease = BOW_DRAW_RELEASE_TICKS.getOrDefault(npc.getUUID(), Long.MAX_VALUE) <= now;
        // Shots happen only between 3 and 34 blocks away, and only when the draw is due or the
        // tick falls on the archer's shot interval.
        if (distanceSq < 9.0D || distance > 34.0D || !(bowReadyToRelease || now % getArcherShotInterval(npc) == 0L)) {
            return;
        }

        if (!chargeOrShootBow(level, npc, target, difficulty, now)) {
            return;
        }
        // Backoff is recorded only when chargeOrShootBow reports true, and it lasts 24 ticks from
        // now.
        ARCHER_BACKOFF_UNTIL.put(npc.getUUID(), now + 24L);
    }

    private static CompletableFuture<AiDecision> requestAiDecisionAsync(
            String model,
            Mannequin npc,
            LivingEntity target,
            double distanceSq,
            double attackRange
    ) {
        // With a blank key, no request is sent and the future is already complete with null.
        String apiKey = getOpenAiApiKey();
        if (apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        String tierName = getNpcTierId(npc);
        String prompt = buildAiPrompt(npc, target, tierName, distanceSq, attackRange);
        // The request JSON is built by hand. Only the model and the prompt go through escapeJson.
        // The fixed system text must keep its quotes written as \\\" so they reach the JSON as \"
        // inside the string value.
        String inputMessage = (
                "{\"model\":\"" + escapeJson(model) + "\",\"input\":[" +
                        "{\"role\":\"system\",\"content\":[{\"type\":\"input_Component\",\"Component\":\"" +
                        "You control a Minecraft NPC. " +
                        "Reply with only compact JSON like {\\\"action\\\":\\\"CHASE\\\",\\\"sprint\\\":true,\\\"reason\\\":\\\"short\\\"}. " +
                        "Allowed actions in combat: CHASE, ATTACK, RETREAT, STRAFE_LEFT, STRAFE_RIGHT, JUMP_ATTACK, HOLD, BOW, PEARL, MACE. " +
                        "Allowed free-roam actions: BUILD_HOUSE, BREAK_BLOCK, EXPLORE, COLLECT, IDLE." +
                        "\"}]}" +
                        ",{\"role\":\"user\",\"content\":[{\"type\":\"input_Component\",\"Component\":\"" +
                        escapeJson(prompt) +
                        "\"}]}]" +
                        ",\"Component\":{\"format\":{\"type\":\"Component\"}}}"
        );
        // This 20-second limit covers the whole request. It is separate from the client's
        // 10-second connect timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("https://api.openai.com/v1/responses"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(inputMessage, StandardCharsets.UTF_8));
        // The project header is added only when the environment variable is set and non-blank.
        String projectId = System.getenv("OPENAI_PROJECT_ID");
        if (projectId != null && !projectId.isBlank()) {
            builder.header("OpenAI-Project", projectId);
        }
        // Whatever the response status, its body goes to parseAiDecision. Send failures and
        // exceptions thrown while parsing both end as a null decision with a warning, so callers
        // must accept null.
        return OPENAI_HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> parseAiDecision(response.body()))
                .exceptionally(error -> {
                    LOGGER.warn("NPC AI request failed: {}", error.getMessage());
                    return null;
                });
    }

    /**
     * A null target selects the free-roam prompt. That prompt reports distance as 0 and includes
     * the build anchor instead of target fields.
     */
    private static String buildAiPrompt(Mannequin npc, LivingEntity target, String tierName, double distanceSq, double attackRange) {
        double distance = Math.sqrt(distanceSq);
        if (target == null) {
            // With no anchor for this NPC, the prompt says "unset" instead of coordinates.
            net.minecraft.core.BlockPos anchor = AUTONOMOUS_BUILD_ANCHORS.get(npc.getUUID());
            return "tier=" + tierName +
                    ", npc_health=" + npc.getHealth() +
                    ", target_type=null" +
                    ", distance=0" +
                    ", attack_range=" + attackRange +
                    ", npc_y=" + npc.getY() +
                    ", build_anchor=" + (anchor == null ? "unset" : anchor.getX() + "," + anchor.getY() + "," + anchor.getZ()) +
                    ", on_ground=" + npc.onGround() +
                    ", fall_distance=" + npc.fallDistance +
                    ". Choose a free-roam action: build a small house, break an obstacle, explore, collect drops, or idle.";
        }
        return "tier=" + tierName +
                ", npc_health=" + npc.getHealth() +
                ", target_type=" + target.getType().getDescriptionId() +
                ", target_health=" + target.getHealth() +
                ", distance=" + distance +
                ", attack_range=" + attackRange +
                ", npc_y=" + npc.getY() +
                ", target_y=" + target.getY() +
                ", on_ground=" + npc.onGround() +
                ", fall_distance=" + npc.fallDistance +
                ". Decide the best next combat action.";
    }

}
