// Stand-in for the game's DamageSources: the damage sources of one world.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds plain named sources, while the game's sources carry registered damage types and separate
 * direct and causing entities.
 */
public class DamageSources {
    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob", attacker);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null);
    }

    public DamageSource arrow(Entity owner) {
        return new DamageSource("arrow", owner);
    }

    public DamageSource explosion(Entity source) {
        return new DamageSource("explosion", source);
    }

    public DamageSource onFire() {
        return new DamageSource("on_fire", null);
    }

    public DamageSource lava() {
        return new DamageSource("lava", null);
    }
}
