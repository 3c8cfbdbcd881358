// Stand-in for the game's Player: a living entity with an inventory (its main hand is the selected
// hotbar slot), a game mode and item cooldowns.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        // Creative or spectator mode stops every damage source in this stub, while the game still
        // lets sources that bypass invulnerability, such as the kill command, through.
        return isCreative() || isSpectator();
    }

    @Override
    protected boolean removedOnDeath() {
        return false;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** A shield in use, unless the shield is cooling down. */
    @Override
    public boolean isBlocking() {
        return super.isBlocking() && !cooldowns.isOnCooldown(getUseItem());
    }

    public ItemStack getItemBlockingWith() {
        return isBlocking() ? getUseItem() : null;
    }

    @Override
    public void tick() {
        cooldowns.tick();
        if (isUsingItem() && cooldowns.isOnCooldown(getUseItem())) {
            stopUsingItem();
        }
        super.tick();
    }
}
