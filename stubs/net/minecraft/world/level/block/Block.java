// Stand-in for the game's Block: a block kind with its one state and its item form.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;
    Item item;

    /** A solid block is a full cube that stops movement and sight; other blocks have no collision. */
    public Block(boolean solid) {
        this.defaultState = new BlockState(this, solid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Air for blocks without an item form, such as water. */
    public Item asItem() {
        return item != null ? item : Items.AIR;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
