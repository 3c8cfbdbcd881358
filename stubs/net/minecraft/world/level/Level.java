// Stand-in for the game's Level: a flat world (grass on top at y = -1, dirt below, bedrock at the
// bottom) with placed blocks in a map, its entities, its clock and its seeded random.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    private static final int MIN_Y = -64;

    private final Map<BlockPos, BlockState> placedBlocks = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random;
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    protected Level(long seed) {
        this.random = new RandomSource(seed);
    }

    /**
     * Always false here, so every level acts as a server world; Minecraft's client levels return
     * true.
     */
    public boolean isClientSide() {
        return false;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    private BlockState groundAt(int y) {
        if (y == MIN_Y) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y > MIN_Y && y < -1) {
            return Blocks.DIRT.defaultBlockState();
        }
        return y == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = placedBlocks.get(pos);
        return placed != null ? placed : groundAt(pos.getY());
    }

    /**
     * Flags are ignored, no neighbour updates run and true comes back even when the state is
     * unchanged, unlike Minecraft, which returns false then.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state == groundAt(pos.getY())) {
            placedBlocks.remove(pos);
        } else {
            placedBlocks.put(pos, state);
        }
        return true;
    }

    /** Every block that differs from the flat ground, in the order it was first placed. */
    public Map<BlockPos, BlockState> placedBlocks() {
        return placedBlocks;
    }

    /** Breaks a block to air, dropping its item if asked; false if it was air already. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // The drop is the block's own item, not what its loot table gives as in Minecraft.
        Item item = state.getBlock().asItem();
        if (drop && item != Items.AIR) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.25D, pos.getZ() + 0.5D, new ItemStack(item)));
        }
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** The block positions a box overlaps. */
    public static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> positions = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) {
        for (BlockPos pos : blocksIn(box)) {
            if (getBlockState(pos).isSolid()) {
                return false;
            }
        }
        return true;
    }

    /** Walks the ray in twentieths of a block and stops in the first solid block. */
    public BlockHitResult clip(ClipContext context) {
        // Minecraft walks exactly through every block the ray crosses; sampling at points here can
        // pass a corner the ray only grazes between two samples.
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05D));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            if (getBlockState(pos).isSolid()) {
                return new BlockHitResult(point, faceEntered(previous, pos), pos, false);
            }
            previous = pos;
        }
        return new BlockHitResult(context.getTo(), Direction.UP, BlockPos.containing(context.getTo()), true);
    }

    private static Direction faceEntered(BlockPos from, BlockPos into) {
        if (from.getY() != into.getY()) {
            return from.getY() > into.getY() ? Direction.UP : Direction.DOWN;
        }
        if (from.getX() != into.getX()) {
            return from.getX() > into.getX() ? Direction.EAST : Direction.WEST;
        }
        return from.getZ() > into.getZ() ? Direction.SOUTH : Direction.NORTH;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities of a class, alive or not, whose boxes overlap the given box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    /**
     * Hurts and pushes the living entities within twice the radius, less with distance; the source
     * entity is spared. With NONE no block breaks.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0D;
        AABB area = new AABB(x, y, z, x, y, z).inflate(reach, reach, reach);
        for (LivingEntity entity : getEntitiesOfClass(LivingEntity.class, area, entity -> entity != source)) {
            Vec3 away = entity.getEyePosition().subtract(center);
            double impact = 1.0D - away.length() / reach;
            if (impact <= 0.0D || !(this instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
                continue;
            }
            // Damage here is impact times radius times four with no check for blocks shielding the
            // entity, unlike Minecraft, which scales it by how much of the entity the blast can
            // see; the interaction is ignored.
            entity.hurtServer(serverLevel, damageSources.explosion(source), (float) (impact * radius * 4.0D));
            entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(impact)));
        }
    }

    public enum ExplosionInteraction {
        NONE
    }
}
