package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {

    private record BlockPlacement(BlockPos pos, BlockState state) {
    }

    private record HousePreset(HouseShape shape, int width, int depth, int wallHeight, BlockState floor, BlockState wall, BlockState accent, BlockState roof, boolean porch, boolean chimney, boolean windows) {
    }

    private enum BuildMode {
        HOUSE("house"),
        TOWER("tower"),
        BRIDGE("bridge"),
        BARRICADE("barricade"),
        ARCHER_PLATFORM("archer-platform"),
        RANDOM("random");

        private final String id;
        private final String translationKey;

        BuildMode(final String id) {
            this.id = id;
            this.translationKey = "buildmode.playersnpcmod." + id;
        }

        /**
         * Matches either the lowercase id ("archer-platform") or the enum name
         * ("ARCHER_PLATFORM"), ignoring case. Unknown or null input falls back to HOUSE, so a bad
         * saved value loads as HOUSE instead of failing.
         */
        private static BuildMode fromName(final String value) {
            for (BuildMode mode : values()) {
                if (mode.id.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }

            return HOUSE;
        }
    }

    private static class BuildModeState extends SavedData {
        /**
         * Persists only the mode id. A missing "mode" field decodes as "house".
         */
        private static final Codec<BuildModeState> CODEC = RecordCodecBuilder.create(
                (instance) -> instance.group(
                        Codec.STRING.optionalFieldOf("mode", BuildMode.HOUSE.id).forGetter((state) -> state.mode.id)
                ).apply(instance, BuildModeState::new)
        );
        private static final SavedDataType<BuildModeState> TYPE =
                new SavedDataType(BUILD_MODE_STATE_KEY, BuildModeState::new, CODEC, null);

        private BuildMode mode;

        private BuildModeState() {
            this(BuildMode.HOUSE.id);
        }

        private BuildModeState(final String mode) {
            this.mode = BuildMode.fromName(mode);
        }

        /**
         * Creates and registers a default HOUSE state on first access, so this never returns null
         * for a level.
         */
        private static BuildModeState get(final ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    /**
     * Returns the centre of the nearest cell to the NPC within a 5x3x5 box around buildPos where
     * an NPC could stand: air with a non-air block below. Squared distance is enough for ordering,
     * so no square root. If no cell qualifies, buildPos itself is returned, even if it is solid.
     */
    private static Vec3 findBuildStandTarget(final ServerLevel level, final Mannequin npc, final BlockPos buildPos) {
        BlockPos bestPos = buildPos;
        double bestDistance = Double.MAX_VALUE;

        for (BlockPos testPos : BlockPos.betweenClosedStream(buildPos.offset(-2, -1, -2), buildPos.offset(2, 1, 2)).toList()) {
            if (!level.isEmptyBlock(testPos) || level.isEmptyBlock(testPos.below())) {
                continue;
            }

            final double dx = testPos.getX() + 0.5D - npc.getX();
            final double dy = testPos.getY() - npc.getY();
            final double dz = testPos.getZ() + 0.5D - npc.getZ();
            final double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = testPos;
            }
        }

        return new Vec3(bestPos.getX() + 0.5D, bestPos.getY(), bestPos.getZ() + 0.5D);
    }

    private static boolean hasBuildLineOfSight(final ServerLevel level, final Mannequin npc, final BlockPos buildPos) {
        final Vec3 from = npc.getEyePosition();
        final Vec3 to = Vec3.atCenterOf(buildPos);
        final HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // Counts as visible if the ray hits nothing or its first collider hit lies in the target
        // block. Fluids never block the ray.
        return hit.getType() == HitResult.Type.MISS || BlockPos.containing(hit.getLocation()).equals(buildPos);
    }

    /**
     * Blocks with no item form (asItem gives AIR) leave the hand unchanged. The stack is only
     * replaced when the item differs, so repeated calls do not reset it. Whatever was in the main
     * hand is overwritten.
     */
    private static void equipBuildBlock(final Mannequin npc, final BlockState state) {
        final Item item = state.getBlock().asItem();
        if (item == Items.AIR) {
            return;
        }

        if (!npc.getMainHandItem().is(item)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    private static void lookAtBlock(final Mannequin npc, final BlockPos pos) {
        final Vec3 delta = Vec3.atCenterOf(pos).subtract(npc.getEyePosition());
        final double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Minecraft yaw is 0 toward +Z and grows toward -X, hence atan2(-dx, dz). A target
        // straight at +X gives -90.
        final float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        // Pitch is negative when looking up, so the sign is flipped.
        final float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));

        // Turns by at most 14 degrees per call, so the NPC needs several ticks to face a distant
        // angle. Body and head are snapped to the new yaw.
        npc.setYRot(rotateToward(npc.getYRot(), targetYaw, 14.0F));
        npc.setYBodyRot(npc.getYRot());
        npc.setYHeadRot(npc.getYRot());
        // Pitch steps at most 10 degrees per call and is held within ±75 degrees.
        npc.setXRot(Math.clamp(rotateToward(npc.getXRot(), targetPitch, 10.0F), -75.0F, 75.0F));
    }

    /**
     * Only NPCs with an exact tier that are still holding a block item get their tier gear back.
     * Anything else they hold is kept.
     */
    private static void restoreBuildLoadout(final ServerLevel level, final Mannequin npc) {
        NpcTier tier = getExactNpcTier(npc);
        if (tier == null) {
            return;
        }

        if (npc.getMainHandItem().getItem() instanceof BlockItem) {
            equipTier(level, npc, tier);
        }
    }

    /**
     * Aims 8 blocks ahead along the facing, using the same yaw convention as lookAtBlock: yaw 0
     * gives +8 Z. It then drops up to 10 blocks, stopping 2 above the world floor, until the block
     * below is non-air. If no ground is found, the NPC's own block is used.
     */
    private static BlockPos chooseBuildCenter(final ServerLevel level, final Mannequin npc) {
        final double yawRadians = Math.toRadians(npc.getYRot());
        final double distance = 8.0D;
        final double offsetX = -Math.sin(yawRadians) * distance;
        final double offsetZ = Math.cos(yawRadians) * distance;
        BlockPos center = BlockPos.containing(npc.getX() + offsetX, npc.getY(), npc.getZ() + offsetZ);

        for (int i = 0; i < 10 && center.getY() > level.getMinY() + 2; i++) {
            if (!level.isEmptyBlock(center.below())) {
                return center;
            }

            center = center.below();
        }

        return BlockPos.containing(npc.getX(), npc.getY(), npc.getZ());
    }

    /**
     * Always sizes the cleared box from a house preset, whatever build mode is active. For width
     * 7, halfWidth is 3 and x spans center-4..center+4, 9 columns. Height runs from the floor up
     * to wallHeight+4 above it. Flag 3 updates neighbours and sends the change to clients.
     */
    private static void clearBuildSite(final ServerLevel level, final BlockPos center, final int style) {
        // An out-of-range style uses the first or last preset rather than throwing.
        final HousePreset preset = HOUSE_PRESETS[Math.clamp(style, 0, HOUSE_PRESETS.length - 1)];
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth - 1;
        final int maxX = center.getX() + halfWidth + 1;
        final int minZ = center.getZ() - halfDepth - 1;
        final int maxZ = center.getZ() + halfDepth + 1;
        final int floorY = center.getY();
        final int maxY = floorY + preset.wallHeight + 4;

        for (int x = minX; x <= maxX; x++) {
            for (int y = floorY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    private static List<BlockPlacement> createBuildPlan(final ServerLevel level, final BlockPos center, final int style) {
        BuildMode mode = BuildModeState.get(level).mode;
        // RANDOM is resolved from style, not a random source, so the same style always gives the
        // same structure. floorMod keeps negative styles in range.
        if (mode == BuildMode.RANDOM) {
            final BuildMode[] choices = new BuildMode[]{
                    BuildMode.HOUSE,
                    BuildMode.TOWER,
                    BuildMode.BRIDGE,
                    BuildMode.BARRICADE,
                    BuildMode.ARCHER_PLATFORM
            };
            mode = choices[Math.floorMod(style, choices.length)];
        }

        return switch (mode) {
            // RANDOM cannot reach here after the remap above. It is listed so the switch stays
            // exhaustive.
            case HOUSE, RANDOM -> createHousePlan(center, style);
            case TOWER -> buildWatchTowerPlan(center, style);
            case BRIDGE -> buildBridgePlan(center, style);
            case BARRICADE -> buildBarricadePlan(center, style);
            case ARCHER_PLATFORM -> buildArcherPlatformPlan(center, style);
        };
    }

    /**
     * A 5x5 tower with a floor at y and walls on the ring up to y+6. Each side has a one-block gap
     * at mid-width on level 3. The 3x3 interior gets a second floor at y+6, and the ring gets a
     * fence at y+7. No doorway is left.
     */
    private static List<BlockPlacement> buildWatchTowerPlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState wall = style % 2 == 0 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        final BlockState floor = Blocks.OAK_PLANKS.defaultBlockState();
        final BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        final int y = center.getY();
        final int minX = center.getX() - 2;
        final int maxX = center.getX() + 2;
        final int minZ = center.getZ() - 2;
        final int maxZ = center.getZ() + 2;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                plan.add(new BlockPlacement(new BlockPos(x, y, z), floor));
                final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                for (int h = 1; h <= 6; h++) {
                    final boolean windowGap = h == 3 && ((x == center.getX() && (z == minZ || z == maxZ)) || (z == center.getZ() && (x == minX || x == maxX)));
                    if (edge && !windowGap) {
                        plan.add(new BlockPlacement(new BlockPos(x, y + h, z), wall));
                    }
                }

                if (edge) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 7, z), fence));
                } else {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 6, z), floor));
                }
            }
        }

        return plan;
    }

    /**
     * A deck 15 long in x and 3 wide in z, with fence rails at z±2. For x in -7..7, floorMod(x, 4)
     * == 0 picks x = -4, 0 and 4. There, logs run 3 blocks down under the outer deck rows.
     */
    private static List<BlockPlacement> buildBridgePlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState deck = style % 2 == 0 ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
        final BlockState rail = Blocks.OAK_FENCE.defaultBlockState();
        final BlockState support = Blocks.OAK_LOG.defaultBlockState();
        final int y = center.getY();

        for (int x = -7; x <= 7; x++) {
            for (int z = -1; z <= 1; z++) {
                plan.add(new BlockPlacement(center.offset(x, 0, z), deck));
            }

            plan.add(new BlockPlacement(center.offset(x, 1, -2), rail));
            plan.add(new BlockPlacement(center.offset(x, 1, 2), rail));

            if (Math.floorMod(x, 4) == 0) {
                for (int sy = y - 1; sy >= y - 3; sy--) {
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, sy, center.getZ() - 1), support));
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, sy, center.getZ() + 1), support));
                }
            }
        }

        return plan;
    }

    /**
     * A wall along x from -5 to 5, two base blocks plus a slab high. It is open at x = -1 and x =
     * 1, leaving a centre segment at x = 0. Two-high stakes stand at |x| = 2 and 5 on the z-1
     * side. Dirt lines the z+1 side at floor level.
     */
    private static List<BlockPlacement> buildBarricadePlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState base = style % 2 == 0 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
        final BlockState top = style % 2 == 0 ? Blocks.STONE_BRICK_SLAB.defaultBlockState() : Blocks.OAK_SLAB.defaultBlockState();
        final BlockState stake = Blocks.OAK_LOG.defaultBlockState();
        final int y = center.getY();

        for (int x = -5; x <= 5; x++) {
            final boolean gap = Math.abs(x) == 1;
            if (!gap) {
                plan.add(new BlockPlacement(center.offset(x, 0, 0), base));
                plan.add(new BlockPlacement(center.offset(x, 1, 0), base));
                plan.add(new BlockPlacement(center.offset(x, 2, 0), top));
            }

            if (Math.abs(x) == 5 || Math.abs(x) == 2) {
                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y, center.getZ() - 1), stake));
                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y + 1, center.getZ() - 1), stake));
            }

            plan.add(new BlockPlacement(center.offset(x, 0, 1), Blocks.DIRT.defaultBlockState()));
        }

        return plan;
    }

    /**
     * The deck sits 4 above the floor. Corner posts run up to and including the deck level, so
     * those four positions get both a post and a later deck entry. The fence ring leaves (0, -2)
     * open.
     */
    private static List<BlockPlacement> buildArcherPlatformPlan(final BlockPos center, final int style) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final BlockState deck = style % 2 == 0 ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.BAMBOO_PLANKS.defaultBlockState();
        final BlockState post = style % 2 == 0 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.BAMBOO_BLOCK.defaultBlockState();
        final BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        final int topY = center.getY() + 4;

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                final boolean corner = Math.abs(x) == 2 && Math.abs(z) == 2;
                if (corner) {
                    for (int y = center.getY(); y <= topY; y++) {
                        plan.add(new BlockPlacement(new BlockPos(center.getX() + x, y, center.getZ() + z), post));
                    }
                }

                plan.add(new BlockPlacement(new BlockPos(center.getX() + x, topY, center.getZ() + z), deck));

                final boolean border = Math.abs(x) == 2 || Math.abs(z) == 2;
                if (border && !(x == 0 && z == -2)) {
                    plan.add(new BlockPlacement(new BlockPos(center.getX() + x, topY + 1, center.getZ() + z), fence));
                }
            }
        }

        // Steps rise one block per block of z: (0,0,-3), (0,1,-2), (0,2,-1), (0,3,0).
        for (int i = 0; i < 4; i++) {
            plan.add(new BlockPlacement(center.offset(0, i, -3 + i), Blocks.OAK_PLANKS.defaultBlockState()));
        }

        return plan;
    }

    private static List<BlockPlacement> createHousePlan(final BlockPos center, final int style) {
        final HousePreset preset = HOUSE_PRESETS[Math.clamp(style, 0, HOUSE_PRESETS.length - 1)];

        return switch (preset.shape) {
            case RECT -> buildRectHouse(center, preset);
            case LONG -> buildLongHouse(center, preset);
            case L_SHAPE -> buildLHouse(center, preset);
            case TOWER -> buildTowerHouse(center, preset);
            case COURTYARD -> buildCourtyardHouse(center, preset);
            case CROSS -> buildCrossHouse(center, preset);
        };
    }

    private static List<BlockPlacement> buildRectHouse(final BlockPos center, final HousePreset preset) {
        return buildOutlineHouse(center, preset, false, false, false);
    }

    private static List<BlockPlacement> buildLongHouse(final BlockPos center, final HousePreset preset) {
        return buildOutlineHouse(center, preset, true, false, false);
    }

    private static List<BlockPlacement> buildLHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = buildOutlineHouse(center, preset, false, true, false);
        addPorch(plan, center, preset);
        return plan;
    }

    private static List<BlockPlacement> buildTowerHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = buildOutlineHouse(center, preset, false, false, true);
        addTowerRoof(plan, center, preset);
        return plan;
    }

    /**
     * The perimeter is wall from floor to y+2. The interior at y+1 is filled with accent except
     * the centre block. The single roof layer comes from addFlatRoof at height 3.
     */
    private static List<BlockPlacement> buildCourtyardHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                final BlockState state = edge ? preset.wall : preset.floor;
                plan.add(new BlockPlacement(new BlockPos(x, y, z), state));
                if (edge) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.wall));
                    plan.add(new BlockPlacement(new BlockPos(x, y + 2, z), preset.wall));
                }
            }
        }

        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                if (x == center.getX() && z == center.getZ()) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.accent));
            }
        }

        addFlatRoof(plan, center, preset, 3);
        return plan;
    }

    private static List<BlockPlacement> buildCrossHouse(final BlockPos center, final HousePreset preset) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        // Arms reach width/2 from the centre, with at least 1. Width 7 gives a plus 7 blocks
        // across. Windows use the bounding square of the arms.
        final int arm = Math.max(1, preset.width / 2);
        final int minX = center.getX() - arm;
        final int maxX = center.getX() + arm;
        final int minZ = center.getZ() - arm;
        final int maxZ = center.getZ() + arm;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                final boolean arms = x == center.getX() || z == center.getZ();
                if (!arms) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.floor));
                plan.add(new BlockPlacement(new BlockPos(x, y + 1, z), preset.wall));
                plan.add(new BlockPlacement(new BlockPos(x, y + 2, z), preset.wall));
                plan.add(new BlockPlacement(new BlockPos(x, y + 3, z), preset.roof));
            }
        }

        addWindows(plan, center, preset, minX, maxX, minZ, maxZ, y);
        return plan;
    }

    /**
     * width/2 on both sides means an even width still yields an odd span. Width 6 gives 7 blocks.
     * longHouse adds 2 to width only.
     */
    private static List<BlockPlacement> buildOutlineHouse(final BlockPos center, final HousePreset preset, final boolean longHouse, final boolean lShape, final boolean tower) {
        final List<BlockPlacement> plan = new ArrayList<>();
        final int y = center.getY();
        final int width = preset.width + (longHouse ? 2 : 0);
        final int depth = preset.depth;
        final int halfWidth = width / 2;
        final int halfDepth = depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The L shape drops the quadrant with both x and z greater than the centre. Wall
                // placement still only looks at the outer bounds.
                final boolean inside = !lShape || x <= center.getX() || z <= center.getZ();
                if (!inside) {
                    continue;
                }

                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.floor));
                for (int h = 1; h <= preset.wallHeight; h++) {
                    // The tower variant adds a full-height interior column at (center+2, center).
                    final boolean edge = x == minX || x == maxX || z == minZ || z == maxZ || (tower && x == center.getX() + 2 && z == center.getZ());
                    // Leaves a two-high opening in the middle of the minZ wall.
                    final boolean doorway = z == minZ && x == center.getX() && h <= 2;
                    if (edge && !doorway) {
                        // Wall blocks one step in from a corner get the accent block at height 2.
                        // For example, (minX+1, minZ) or (minX, minZ+1).
                        final BlockState state = h == 2 && (x == minX + 1 || x == maxX - 1 || z == minZ + 1 || z == maxZ - 1) ? preset.accent : preset.wall;
                        plan.add(new BlockPlacement(new BlockPos(x, y + h, z), state));
                    }
                }
            }
        }

        // Window and roof entries are appended after the wall entries, so they come later in the
        // list for any shared position.
        addWindows(plan, center, preset, minX, maxX, minZ, maxZ, y);
        // The roof sits directly on top of the walls and is flat, one layer thick.
        addRoof(plan, center, preset, minX, maxX, minZ, maxZ, y + preset.wallHeight + 1);

        if (preset.chimney) {
            addChimney(plan, center, preset, maxX, maxZ, y);
        }

        if (preset.porch) {
            addPorch(plan, center, preset);
        }

        return plan;
    }

    /**
     * Covers every x,z in the given bounds, whatever the house shape.
     */
    private static void addRoof(final List<BlockPlacement> plan, final BlockPos center, final HousePreset preset, final int minX, final int maxX, final int minZ, final int maxZ, final int y) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                plan.add(new BlockPlacement(new BlockPos(x, y, z), preset.roof));
            }
        }
    }

    /**
     * Layers from 3 up to height-1 are accent and the top layer is roof. A height below 3 adds
     * nothing.
     */
    private static void addFlatRoof(final List<BlockPlacement> plan, final BlockPos center, final HousePreset preset, final int height) {
        final int y = center.getY();
        final int halfWidth = preset.width / 2;
        final int halfDepth = preset.depth / 2;
        final int minX = center.getX() - halfWidth;
        final int maxX = center.getX() + halfWidth;
        final int minZ = center.getZ() - halfDepth;
        final int maxZ = center.getZ() + halfDepth;

        for (int h = 3; h <= height; h++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    plan.add(new BlockPlacement(new BlockPos(x, y + h, z), h == height ? preset.roof : preset.accent));
                }
            }
        }
    }

}
