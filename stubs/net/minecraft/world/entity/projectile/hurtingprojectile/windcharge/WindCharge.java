// Stand-in for the game's WindCharge: flies straight by its movement and bursts on impact,
// pushing living entities nearby up and away without harming them.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class WindCharge extends Projectile {
    private static final double BURST_RADIUS = 2.5D;

    public WindCharge(Level level, double x, double y, double z, Vec3 movement) {
        super(EntityType.WIND_CHARGE, level, null, 0.0D, 1.0D);
        setPos(x, y, z);
        setDeltaMovement(movement);
    }

    @Override
    protected void onHitEntity(Entity entity) {
        burst();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        burst();
    }

    private void burst() {
        // The burst here only pushes living entities; the game's wind burst works as an explosion
        // that also moves other entities and toggles blocks such as doors and levers.
        AABB area = new AABB(getX(), getY(), getZ(), getX(), getY(), getZ()).inflate(BURST_RADIUS, BURST_RADIUS, BURST_RADIUS);
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            Vec3 away = entity.position().subtract(position());
            double strength = Math.max(0.0D, 1.0D - away.length() / BURST_RADIUS);
            Vec3 push = away.horizontalDistanceSqr() < 1.0E-4D ? Vec3.ZERO : new Vec3(away.x, 0.0D, away.z).normalize().scale(strength);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push.x, 0.6D * strength + 0.2D, push.z));
        }
        discard();
    }
}
