// Stand-in for the game's ItemEntity: a dropped stack that flies by its velocity and settles on the ground.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        this.stack = stack;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return stack;
    }

    @Override
    public void tick() {
        // This stub's dropped stack never despawns, merges with nearby stacks or waits out a
        // pickup delay, all of which the game's does.
        super.tick();
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Ground friction here is a fixed 0.6, where the game uses the friction of the block
        // underneath.
        double friction = onGround() ? 0.6D * 0.98D : 0.98D;
        setDeltaMovement(motion.x * friction, (motion.y - 0.04D) * 0.98D, motion.z * friction);
    }
}
