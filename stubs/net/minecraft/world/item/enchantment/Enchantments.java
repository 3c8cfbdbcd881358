// Stand-in for the game's Enchantments: the keys of the enchantments the mod uses, and the world's
// enchantment registry that holds them.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    /** Fills a world's enchantment registry, each enchantment with its highest level. */
    public static Registry<Enchantment> createRegistry() {
        Registry<Enchantment> registry = new Registry<>(Registries.ENCHANTMENT);
        register(registry, PROTECTION, 4);
        register(registry, BLAST_PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, FIRE_ASPECT, 2);
        register(registry, UNBREAKING, 3);
        register(registry, MENDING, 1);
        register(registry, WIND_BURST, 3);
        register(registry, POWER, 5);
        register(registry, PUNCH, 2);
        register(registry, FLAME, 1);
        register(registry, INFINITY, 1);
        return registry;
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        // Only the highest level is kept, unlike Minecraft's enchantments, which also hold their
        // effects, costs, slots, supported items and incompatible sets.
        Registry.register(registry, key.location(), new Enchantment(maxLevel));
    }
}
