// Stand-in for the game's Items: every item the mod and its tiers use, registered under minecraft ids.
// Block items come from Blocks; armour carries the Equippable component of its slot.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", 64, null);
    public static final Item ARROW = register("arrow", 64, null);
    public static final Item BOOK = register("book", 64, null);
    public static final Item CLOCK = register("clock", 64, null);
    public static final Item EMERALD = register("emerald", 64, null);
    public static final Item END_CRYSTAL = register("end_crystal", 64, null);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", 64, null);
    public static final Item FEATHER = register("feather", 64, null);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", 64, null);
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", 64, null);
    public static final Item NAME_TAG = register("name_tag", 64, null);
    public static final Item NETHER_STAR = register("nether_star", 64, null);
    public static final Item PAPER = register("paper", 64, null);
    public static final Item REDSTONE = register("redstone", 64, null);
    public static final Item WIND_CHARGE = register("wind_charge", 64, null);
    public static final Item DIAMOND = register("diamond", 64, null);
    public static final Item ENDER_PEARL = register("ender_pearl", 16, null);
    public static final Item BOW = register("bow", 1, null);
    public static final Item MACE = register("mace", 1, null);
    public static final Item SHIELD = register("shield", 1, null);
    public static final Item SPYGLASS = register("spyglass", 1, null);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1, null);
    public static final Item WATER_BUCKET = register("water_bucket", 1, null);
    public static final Item WRITABLE_BOOK = register("writable_book", 1, null);
    public static final Item ELYTRA = register("elytra", 1, EquipmentSlot.CHEST);
    /**
     * Swords and axes here are plain items with a stack size of one and no durability or attack
     * attributes, unlike Minecraft, where they carry max damage and attack damage and speed
     * components.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", 1, null);
    public static final Item WOODEN_AXE = register("wooden_axe", 1, null);
    public static final Item STONE_SWORD = register("stone_sword", 1, null);
    public static final Item STONE_AXE = register("stone_axe", 1, null);
    public static final Item GOLDEN_SWORD = register("golden_sword", 1, null);
    public static final Item GOLDEN_AXE = register("golden_axe", 1, null);
    public static final Item COPPER_SWORD = register("copper_sword", 1, null);
    public static final Item COPPER_AXE = register("copper_axe", 1, null);
    public static final Item IRON_SWORD = register("iron_sword", 1, null);
    public static final Item IRON_AXE = register("iron_axe", 1, null);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1, null);
    public static final Item DIAMOND_AXE = register("diamond_axe", 1, null);
    public static final Item NETHERITE_SWORD = register("netherite_sword", 1, null);
    public static final Item NETHERITE_AXE = register("netherite_axe", 1, null);
    /**
     * Armour gets only the slot of its Equippable here, with no armour points, toughness or
     * durability, unlike Minecraft, where armour items carry these as attribute modifiers and
     * components.
     */
    public static final Item LEATHER_HELMET = register("leather_helmet", 1, EquipmentSlot.HEAD);
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", 1, EquipmentSlot.LEGS);
    public static final Item LEATHER_BOOTS = register("leather_boots", 1, EquipmentSlot.FEET);
    public static final Item GOLDEN_HELMET = register("golden_helmet", 1, EquipmentSlot.HEAD);
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", 1, EquipmentSlot.LEGS);
    public static final Item GOLDEN_BOOTS = register("golden_boots", 1, EquipmentSlot.FEET);
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", 1, EquipmentSlot.HEAD);
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", 1, EquipmentSlot.LEGS);
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", 1, EquipmentSlot.FEET);
    public static final Item COPPER_HELMET = register("copper_helmet", 1, EquipmentSlot.HEAD);
    public static final Item COPPER_CHESTPLATE = register("copper_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item COPPER_LEGGINGS = register("copper_leggings", 1, EquipmentSlot.LEGS);
    public static final Item COPPER_BOOTS = register("copper_boots", 1, EquipmentSlot.FEET);
    public static final Item IRON_HELMET = register("iron_helmet", 1, EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = register("iron_leggings", 1, EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = register("iron_boots", 1, EquipmentSlot.FEET);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 1, EquipmentSlot.HEAD);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", 1, EquipmentSlot.LEGS);
    public static final Item DIAMOND_BOOTS = register("diamond_boots", 1, EquipmentSlot.FEET);
    public static final Item NETHERITE_HELMET = register("netherite_helmet", 1, EquipmentSlot.HEAD);
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", 1, EquipmentSlot.CHEST);
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", 1, EquipmentSlot.LEGS);
    public static final Item NETHERITE_BOOTS = register("netherite_boots", 1, EquipmentSlot.FEET);
    public static final Item BARRIER = Blocks.BARRIER.asItem();
    public static final Item BRICKS = Blocks.BRICKS.asItem();
    public static final Item CHEST = Blocks.CHEST.asItem();
    public static final Item COMPARATOR = Blocks.COMPARATOR.asItem();
    public static final Item CRAFTING_TABLE = Blocks.CRAFTING_TABLE.asItem();
    public static final Item GLASS_PANE = Blocks.GLASS_PANE.asItem();
    public static final Item HOPPER = Blocks.HOPPER.asItem();
    public static final Item PLAYER_HEAD = Blocks.PLAYER_HEAD.asItem();
    public static final Item REDSTONE_TORCH = Blocks.REDSTONE_TORCH.asItem();
    public static final Item REPEATER = Blocks.REPEATER.asItem();
    public static final Item SPAWNER = Blocks.SPAWNER.asItem();

    private Items() {
    }

    private static Item register(String name, int maxStackSize, EquipmentSlot wornIn) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Item.Properties properties = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(maxStackSize);
        if (wornIn != null) {
            properties.component(DataComponents.EQUIPPABLE, new Equippable(wornIn));
        }
        // Each item is a plain Item here, so bows, maces, shields, pearls, buckets and books have
        // no use behaviour of their own, unlike Minecraft, which gives them their own Item
        // subclasses.
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties));
    }
}
