// Stand-in for the game's EntityType: a registered entity kind with its size and factory.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 1.62F, false);
    /** A mannequin stands still on its own: no effective AI, no simulated movement, immobile. */
    public static final EntityType<Mannequin> MANNEQUIN = register("mannequin", Mannequin::new, 0.6F, 1.8F, 1.62F, true);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, 1.74F, false);
    /**
     * Here the item, arrow, ender pearl, wind charge and end crystal kinds get no factory, though
     * the game builds all of them from create.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null, 0.25F, 0.25F, 0.2125F, false);
    public static final EntityType<Arrow> ARROW = register("arrow", null, 0.5F, 0.5F, 0.13F, false);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", null, 0.25F, 0.25F, 0.0F, false);
    public static final EntityType<WindCharge> WIND_CHARGE = register("wind_charge", null, 0.3125F, 0.3125F, 0.0F, false);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", null, 2.0F, 2.0F, 1.7F, false);

    private final Factory<T> factory;
    final float width;
    final float height;
    final float eyeHeight;
    /**
     * A flag of this stub only, since the game's EntityType has no such field.
     */
    final boolean standsStill;

    private EntityType(Factory<T> factory, float width, float height, float eyeHeight, boolean standsStill) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.standsStill = standsStill;
    }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory, float width, float height, float eyeHeight, boolean standsStill) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name), new EntityType<>(factory, width, height, eyeHeight, standsStill));
    }

    /** Null for kinds that only the game itself makes, such as players and projectiles. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public Identifier getId() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this);
    }

    public String getDescriptionId() {
        return "entity." + getId().getNamespace() + "." + getId().getPath();
    }

    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
