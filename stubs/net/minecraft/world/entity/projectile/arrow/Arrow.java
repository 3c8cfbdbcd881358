// Stand-in for the game's Arrow: shot from a bow, it hurts what it hits by its speed and base damage
// and sets it on fire when burning; in a block it stays stuck.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private boolean inGround;

    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        // The pickup and weapon stacks are ignored in this stub, while the game keeps the pickup
        // stack and lets the weapon's enchantments act on the arrow.
        super(EntityType.ARROW, level, owner, 0.05D, 0.99D);
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    @Override
    public void tick() {
        if (inGround) {
            tickCount++;
            if (tickCount > 1200) {
                discard();
            }
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(Entity entity) {
        double speed = getDeltaMovement().length();
        // A critical arrow gets a flat extra point here, where the game adds a random bonus from
        // zero to half the damage plus one.
        float damage = (float) Math.ceil(speed * baseDamage) + (critArrow ? 1.0F : 0.0F);
        if (level() instanceof ServerLevel serverLevel && entity.hurtServer(serverLevel, level().damageSources().arrow(getOwner()), damage) && isOnFire()) {
            entity.igniteForTicks(100);
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }
}
