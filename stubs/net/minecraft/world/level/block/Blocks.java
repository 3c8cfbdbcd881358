// Stand-in for the game's Blocks: every block the mod and the host's flat world use, registered under
// minecraft ids. Solid blocks are full cubes; air, water, lava and cobweb have no collision. Each block
// but air, water and lava gets its item form.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public final class Blocks {
    public static final Block AIR = register("air", false, false);
    public static final Block WATER = register("water", false, false);
    public static final Block LAVA = register("lava", false, false);
    public static final Block COBWEB = register("cobweb", false, true);
    public static final Block ACACIA_LOG = register("acacia_log", true, true);
    public static final Block ACACIA_PLANKS = register("acacia_planks", true, true);
    public static final Block ACACIA_SLAB = register("acacia_slab", true, true);
    public static final Block BAMBOO_BLOCK = register("bamboo_block", true, true);
    public static final Block BAMBOO_MOSAIC = register("bamboo_mosaic", true, true);
    public static final Block BAMBOO_MOSAIC_SLAB = register("bamboo_mosaic_slab", true, true);
    public static final Block BAMBOO_PLANKS = register("bamboo_planks", true, true);
    public static final Block BARRIER = register("barrier", true, true);
    public static final Block BEDROCK = register("bedrock", true, true);
    public static final Block BIRCH_LOG = register("birch_log", true, true);
    public static final Block BIRCH_PLANKS = register("birch_planks", true, true);
    public static final Block BIRCH_SLAB = register("birch_slab", true, true);
    public static final Block BRICKS = register("bricks", true, true);
    public static final Block BRICK_SLAB = register("brick_slab", true, true);
    public static final Block CHERRY_LOG = register("cherry_log", true, true);
    public static final Block CHERRY_PLANKS = register("cherry_planks", true, true);
    public static final Block CHERRY_SLAB = register("cherry_slab", true, true);
    public static final Block CHEST = register("chest", true, true);
    public static final Block COBBLESTONE = register("cobblestone", true, true);
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", true, true);
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", true, true);
    public static final Block COMPARATOR = register("comparator", true, true);
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", true, true);
    public static final Block CRAFTING_TABLE = register("crafting_table", true, true);
    public static final Block CRIMSON_PLANKS = register("crimson_planks", true, true);
    public static final Block CRIMSON_SLAB = register("crimson_slab", true, true);
    public static final Block CRIMSON_STEM = register("crimson_stem", true, true);
    public static final Block CUT_RED_SANDSTONE = register("cut_red_sandstone", true, true);
    public static final Block CUT_SANDSTONE = register("cut_sandstone", true, true);
    public static final Block DARK_OAK_LOG = register("dark_oak_log", true, true);
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", true, true);
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", true, true);
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", true, true);
    public static final Block DIRT = register("dirt", true, true);
    public static final Block GLASS = register("glass", true, true);
    public static final Block GLASS_PANE = register("glass_pane", true, true);
    public static final Block GRASS_BLOCK = register("grass_block", true, true);
    public static final Block HOPPER = register("hopper", true, true);
    public static final Block JUNGLE_LOG = register("jungle_log", true, true);
    public static final Block JUNGLE_PLANKS = register("jungle_planks", true, true);
    public static final Block JUNGLE_SLAB = register("jungle_slab", true, true);
    public static final Block MANGROVE_LOG = register("mangrove_log", true, true);
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", true, true);
    public static final Block MANGROVE_SLAB = register("mangrove_slab", true, true);
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", true, true);
    public static final Block MUD_BRICKS = register("mud_bricks", true, true);
    public static final Block MUD_BRICK_SLAB = register("mud_brick_slab", true, true);
    public static final Block OAK_FENCE = register("oak_fence", true, true);
    public static final Block OAK_LOG = register("oak_log", true, true);
    public static final Block OAK_PLANKS = register("oak_planks", true, true);
    public static final Block OAK_SLAB = register("oak_slab", true, true);
    public static final Block OBSIDIAN = register("obsidian", true, true);
    public static final Block PACKED_MUD = register("packed_mud", true, true);
    public static final Block PLAYER_HEAD = register("player_head", true, true);
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", true, true);
    public static final Block POLISHED_TUFF_SLAB = register("polished_tuff_slab", true, true);
    public static final Block QUARTZ_BLOCK = register("quartz_block", true, true);
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", true, true);
    /**
     * Solid here, though a redstone torch has no collision in Minecraft.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", true, true);
    public static final Block RED_SANDSTONE = register("red_sandstone", true, true);
    public static final Block REPEATER = register("repeater", true, true);
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", true, true);
    public static final Block SANDSTONE = register("sandstone", true, true);
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", true, true);
    public static final Block SMOOTH_RED_SANDSTONE = register("smooth_red_sandstone", true, true);
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", true, true);
    public static final Block SPAWNER = register("spawner", true, true);
    public static final Block SPRUCE_LOG = register("spruce_log", true, true);
    public static final Block SPRUCE_PLANKS = register("spruce_planks", true, true);
    public static final Block SPRUCE_SLAB = register("spruce_slab", true, true);
    public static final Block STONE = register("stone", true, true);
    public static final Block STONE_BRICKS = register("stone_bricks", true, true);
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", true, true);
    public static final Block TUFF = register("tuff", true, true);
    public static final Block TUFF_BRICKS = register("tuff_bricks", true, true);
    public static final Block WARPED_PLANKS = register("warped_planks", true, true);
    public static final Block WARPED_SLAB = register("warped_slab", true, true);
    public static final Block WARPED_STEM = register("warped_stem", true, true);

    private Blocks() {
    }

    private static Block register(String name, boolean solid, boolean withItem) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        // Each block has a single state, and solid makes it a full cube, so slabs, walls, fences,
        // panes, heads, chests, hoppers, repeaters and comparators act as whole blocks here,
        // unlike Minecraft, where they have partial collision shapes and many states.
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(solid));
        if (withItem) {
            block.item = Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        }
        return block;
    }
}
