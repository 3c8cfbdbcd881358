// Stand-in for the game's Entity: position, velocity, rotation, box, tags, name and plain movement
// that stops at solid blocks.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final double EPSILON = 1.0E-7D;

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public int tickCount;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean removed;
    private int remainingFireTicks;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Drawn from the level's seeded random, so the same input repeats the same ids.
        RandomSource random = level.getRandom();
        // The game draws this from each entity's own unseeded random, so its ids do not repeat
        // between runs.
        this.uuid = new UUID((random.nextLong() & ~0xF000L) | 0x4000L, (random.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getEyeY() {
        return y + type.eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public float getBbHeight() {
        return type.height;
    }

    public AABB getBoundingBox() {
        double half = type.width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public boolean onGround() {
        return onGround;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /**
     * Moves by the given offset as far as solid blocks allow, one axis at a time (up or down first),
     * and updates onGround, the collision flags and the fall distance. Cobweb slows the move.
     */
    public void move(MoverType mover, Vec3 movement) {
        // The mover argument is ignored here, while the game handles piston moves apart from an
        // entity's own.
        if (isInBlock(Blocks.COBWEB)) {
            movement = new Vec3(movement.x * 0.25D, movement.y * 0.05D, movement.z * 0.25D);
            deltaMovement = Vec3.ZERO;
        }
        // Every solid block collides as a full cube here, with no step-up and a fixed y, x, z
        // order. The game uses each block's collision shape, lets living entities step up low
        // ledges and takes the longer horizontal axis first.
        AABB box = getBoundingBox();
        double dy = collide(box, 1, movement.y);
        box = box.move(0.0D, dy, 0.0D);
        double dx = collide(box, 0, movement.x);
        box = box.move(dx, 0.0D, 0.0D);
        double dz = collide(box, 2, movement.z);
        setPos(x + dx, y + dy, z + dz);
        horizontalCollision = Math.abs(dx - movement.x) > EPSILON || Math.abs(dz - movement.z) > EPSILON;
        verticalCollision = Math.abs(dy - movement.y) > EPSILON;
        onGround = verticalCollision && movement.y < 0.0D;
        if (onGround || isInBlock(Blocks.WATER)) {
            fallDistance = 0.0D;
        } else if (dy < 0.0D) {
            fallDistance -= dy;
        }
        deltaMovement = new Vec3(Math.abs(dx - movement.x) > EPSILON ? 0.0D : deltaMovement.x,
                verticalCollision ? 0.0D : deltaMovement.y,
                Math.abs(dz - movement.z) > EPSILON ? 0.0D : deltaMovement.z);
    }

    /** How far the box can go along one axis (0 x, 1 y, 2 z) before it meets a solid block. */
    private double collide(AABB box, int axis, double distance) {
        if (Math.abs(distance) < EPSILON) {
            return 0.0D;
        }
        AABB swept = switch (axis) {
            case 0 -> new AABB(box.minX + Math.min(distance, 0), box.minY, box.minZ, box.maxX + Math.max(distance, 0), box.maxY, box.maxZ);
            case 1 -> new AABB(box.minX, box.minY + Math.min(distance, 0), box.minZ, box.maxX, box.maxY + Math.max(distance, 0), box.maxZ);
            default -> new AABB(box.minX, box.minY, box.minZ + Math.min(distance, 0), box.maxX, box.maxY, box.maxZ + Math.max(distance, 0));
        };
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        // Each solid block counts as the unit cube from its corner, unlike the game's shaped
        // blocks such as slabs, fences or stairs, so partial blocks stop entities at whole-block
        // edges.
        for (BlockPos pos : Level.blocksIn(swept)) {
            if (!level.getBlockState(pos).isSolid()) {
                continue;
            }
            int[] blockMin = {pos.getX(), pos.getY(), pos.getZ()};
            if (distance > 0.0D && blockMin[axis] >= max[axis] - EPSILON) {
                distance = Math.min(distance, blockMin[axis] - max[axis]);
            } else if (distance < 0.0D && blockMin[axis] + 1 <= min[axis] + EPSILON) {
                distance = Math.max(distance, blockMin[axis] + 1 - min[axis]);
            }
        }
        return distance;
    }

    protected boolean isInBlock(net.minecraft.world.level.block.Block block) {
        for (BlockPos pos : Level.blocksIn(getBoundingBox().inflate(-0.001D, -0.001D, -0.001D))) {
            if (level.getBlockState(pos).is(block)) {
                return true;
            }
        }
        return false;
    }

    /** Counts the entity's age and burns it while on fire; water puts the fire out. */
    public void tick() {
        tickCount++;
        if (isInBlock(Blocks.WATER)) {
            remainingFireTicks = 0;
        } else if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel serverLevel) {
                hurtServer(serverLevel, level.damageSources().onFire(), 1.0F);
            }
            remainingFireTicks--;
        }
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isEffectiveAi() {
        return !type.standsStill;
    }

    public boolean canSimulateMovement() {
        return !type.standsStill;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForTicks(int ticks) {
        remainingFireTicks = Math.max(remainingFireTicks, ticks);
    }

    public void extinguishFire() {
        remainingFireTicks = 0;
    }

    public <T> void setComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }
}
