// Stand-in for the game's player Inventory: 36 slots, the first nine the hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        super(36);
        this.player = player;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Adds to matching stacks first, then to empty slots; false if something is left over. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack inSlot = getItem(i);
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    int added = Math.min(inSlot.getMaxStackSize() - inSlot.getCount(), stack.getCount());
                    inSlot.grow(Math.max(0, added));
                    stack.shrink(Math.max(0, added));
                } else if (pass == 1 && inSlot.isEmpty()) {
                    setItem(i, stack.split(stack.getCount()));
                }
            }
        }
        return stack.isEmpty();
    }
}
