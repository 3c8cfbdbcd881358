/*
 * Holds one NPC being configured: a 42-slot container plus a tier. Reads through stack and writes
 * through setItem both copy stacks and ignore out-of-range indices, so callers never share
 * ItemStack instances with the container.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class NpcSpawnDraft {
    public final SimpleContainer inventory = new SimpleContainer(42);
    private Playersnpcmod.NpcTier tier;

    public NpcSpawnDraft(Playersnpcmod.NpcTier tier) {
        this.tier = tier;
    }

    /**
     * Makes a deep copy: each stack is copied on read and copied again on write, so later edits to
     * either draft leave the other unchanged.
     */
    public NpcSpawnDraft copy() {
        NpcSpawnDraft copy = new NpcSpawnDraft(tier);

        for (int i = 0; i < inventory.getContainerSize(); i++) {
            copy.setItem(i, this.stack(i));
        }

        return copy;
    }

    public Playersnpcmod.NpcTier tier() {
        return tier;
    }

    public void setTier(Playersnpcmod.NpcTier tier) {
        this.tier = tier;
    }

    public ItemStack stack(int index) {
        // An index outside 0-41, for example -1 or 42, yields ItemStack.EMPTY instead of throwing.
        return index >= 0 && index < inventory.getContainerSize() ? inventory.getItem(index).copy() : ItemStack.EMPTY;
    }

    public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < inventory.getContainerSize()) {
            inventory.setItem(index, stack.copy());
        }
    }

    /**
     * Returns 36 copies, one each for slots 6 through 41, in slot order.
     */
    public List<ItemStack> backpackSnapshot() {
        List<ItemStack> snapshot = new ArrayList<>();

        // Slots 0-5 hold the equipment; the backpack starts after them
        for (int i = 6; i < inventory.getContainerSize(); i++) {
            snapshot.add(inventory.getItem(i).copy());
        }

        return snapshot;
    }
}
