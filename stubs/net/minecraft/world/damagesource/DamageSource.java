// Stand-in for the game's DamageSource: what kind of damage, and who dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity entity;

    public DamageSource(String type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public String getType() {
        return type;
    }

    /** The entity responsible, or null. */
    public Entity getEntity() {
        return entity;
    }
}
