// Stand-in for the game's ThrownEnderpearl: where it lands, its thrower is teleported.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.ENDER_PEARL, level, owner, 0.03D, 0.99D);
    }

    @Override
    protected void onHitEntity(Entity entity) {
        land();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        land();
    }

    private void land() {
        Entity owner = getOwner();
        if (owner != null && owner.isAlive()) {
            owner.snapTo(getX(), getY(), getZ(), owner.getYRot(), owner.getXRot());
            // Here the thrower is only moved; the game also deals five fall damage to them and may
            // spawn an endermite.
            owner.fallDistance = 0.0D;
        }
        discard();
    }
}
