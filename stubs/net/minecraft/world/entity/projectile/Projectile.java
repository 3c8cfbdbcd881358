// Stand-in for the game's Projectile: flies by its velocity under its own gravity and drag, and
// reacts to the first entity or solid block on its path.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private final Entity owner;
    private final double gravity;
    private final double drag;

    protected Projectile(EntityType<?> type, Level level, Entity owner, double gravity, double drag) {
        super(type, level);
        this.owner = owner;
        this.gravity = gravity;
        this.drag = drag;
        if (owner != null) {
            setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
        }
    }

    public Entity getOwner() {
        return owner;
    }

    /** Aims along (x, y, z) at the given speed, spread by inaccuracy from the level's random. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        double spread = 0.0075D * inaccuracy;
        direction = direction.add(gaussian() * spread, gaussian() * spread, gaussian() * spread);
        Vec3 motion = direction.scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(motion.y, Math.sqrt(motion.horizontalDistanceSqr()))));
    }

    private double gaussian() {
        return (level().getRandom().nextDouble() + level().getRandom().nextDouble() - 1.0D) * 1.7D;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || tickCount > 1200) {
            discard();
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }
        Entity hitEntity = firstEntityOnPath(from, to);
        if (hitEntity != null) {
            setPos(hitEntity.getX(), Math.max(hitEntity.getY(), Math.min(to.y, hitEntity.getEyeY())), hitEntity.getZ());
            onHitEntity(hitEntity);
        } else if (block.getType() != HitResult.Type.MISS) {
            setPos(to.x, to.y, to.z);
            onHitBlock(block);
        } else {
            setPos(to.x, to.y, to.z);
            Vec3 motion = getDeltaMovement().scale(drag);
            setDeltaMovement(motion.x, motion.y - gravity, motion.z);
        }
    }

    private Entity firstEntityOnPath(Vec3 from, Vec3 to) {
        AABB path = new AABB(from.x, from.y, from.z, to.x, to.y, to.z).inflate(0.3D, 0.3D, 0.3D);
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class, path,
                entity -> entity.isAlive() && (entity != owner || tickCount > 5));
        Entity nearest = null;
        Vec3 step = to.subtract(from);
        for (LivingEntity candidate : candidates) {
            AABB box = candidate.getBoundingBox().inflate(0.3D, 0.3D, 0.3D);
            for (int i = 0; i <= 10; i++) {
                // Eleven points along the step are tested against each inflated box, in place of
                // the game's exact ray test against the box.
                if (box.contains(from.add(step.scale(i / 10.0D)))) {
                    if (nearest == null || candidate.distanceToSqr(from) < nearest.distanceToSqr(from)) {
                        nearest = candidate;
                    }
                    break;
                }
            }
        }
        return nearest;
    }

    protected abstract void onHitEntity(Entity entity);

    protected abstract void onHitBlock(BlockHitResult hit);
}
