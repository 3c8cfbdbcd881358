// Stand-in for the game's EnchantmentHelper: enchantment levels on a stack and their effect on a hit.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    /** Sharpness adds half a point per level plus half a point, as on a sword. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        int sharpness = stackLevel(level, weapon, Enchantments.SHARPNESS);
        return sharpness > 0 ? damage + 0.5F * sharpness + 0.5F : damage;
    }

    /**
     * Wind burst launches the attacker upward after a mace hit; the stand-in's other enchantments
     * (fire aspect, which the mod applies itself, and the armour ones) have no after-hit effect.
     */
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
        int windBurst = stackLevel(level, weapon, Enchantments.WIND_BURST);
        if (windBurst > 0 && source.getEntity() != null && source.getEntity().fallDistance > 1.5D) {
            Entity attacker = source.getEntity();
            attacker.setDeltaMovement(attacker.getDeltaMovement().x, 0.5D + 0.35D * windBurst, attacker.getDeltaMovement().z);
            attacker.fallDistance = 0.0D;
        }
    }

    private static int stackLevel(ServerLevel level, ItemStack stack, net.minecraft.resources.ResourceKey<Enchantment> key) {
        return stack.getEnchantmentLevel(level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).getOrThrow(key));
    }
}
