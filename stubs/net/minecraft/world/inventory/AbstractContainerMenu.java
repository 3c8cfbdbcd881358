// Stand-in for the game's AbstractContainerMenu: the slots, data values and clicks of an open menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerDataCount(ContainerData data, int expected) {
        if (data.getCount() < expected) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + expected);
        }
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);

    public abstract boolean stillValid(Player player);

    public void slotsChanged(Container container) {
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /**
     * A left pickup click takes the slot's stack into the cursor, puts the cursor's stack down or
     * adds it to a matching stack, or swaps the two; a quick move sends the slot's stack across
     * through quickMoveStack until nothing more moves. A slot index outside the menu does nothing.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        if (input == ContainerInput.QUICK_MOVE) {
            ItemStack moved = quickMoveStack(player, slotIndex);
            while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotIndex);
            }
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                carried = inSlot;
                slot.set(ItemStack.EMPTY);
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                slot.set(carried.split(Math.min(carried.getCount(), slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int added = Math.min(room, carried.getCount());
                inSlot.grow(added);
                carried.shrink(added);
                slot.setChanged();
            } else if (slot.mayPickup(player)) {
                slot.set(carried);
                carried = inSlot;
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves as much of the stack as fits into slots start (inclusive) to end (exclusive); true if any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverse ? end - 1 - i : start + i);
                ItemStack inSlot = slot.getItem();
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    int added = Math.min(slot.getMaxStackSize(inSlot) - inSlot.getCount(), stack.getCount());
                    if (added > 0) {
                        inSlot.grow(added);
                        stack.shrink(added);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** The cursor's stack goes back to the player when the menu closes. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** Sends every slot's stack and every data value to the synchronizer. */
    public void broadcastChanges() {
        if (synchronizer == null) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            synchronizer.sendSlotChange(this, i, slots.get(i).getItem().copy());
        }
        int index = 0;
        for (ContainerData data : dataSlots) {
            for (int i = 0; i < data.getCount(); i++) {
                synchronizer.sendDataChange(this, index++, data.get(i));
            }
        }
    }

    /** The client's side of a synchronizer: a slot value sent by the server. */
    public void setItem(int slot, ItemStack stack) {
        slots.get(slot).set(stack);
    }

    /** The client's side of a synchronizer: a data value sent by the server. */
    public void setData(int index, int value) {
        for (ContainerData data : dataSlots) {
            if (index < data.getCount()) {
                data.set(index, value);
                return;
            }
            index -= data.getCount();
        }
    }
}
