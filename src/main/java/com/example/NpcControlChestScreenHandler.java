/*
 * Serves a 54-slot chest menu whose slots act as buttons. On the server, populateNpcControlChest
 * fills the chest when the menu opens. Each chest click passes its index to
 * handleNpcControlChestSlot and then fills the chest again.
 */
package com.example;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class NpcControlChestScreenHandler extends AbstractContainerMenu {
    private static final int CHEST_SLOTS = 54;

    private final SimpleContainer chest = new SimpleContainer(CHEST_SLOTS);

    public NpcControlChestScreenHandler(int syncId, Inventory inventory, int ignoredData) {
        super(Playersnpcmod.NPC_CONTROL_CHEST_SCREEN_HANDLER, syncId);

        // Slots sit inside the 18 px cells that NpcControlChestScreen draws from (7, 17).
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Slot index col + row * 9 runs 0 to 53 row by row; for example, row 2, col 3 is
                // index 21, drawn at (62, 54).
                this.addSlot(new Slot(this.chest, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }

        // Only the server fills the chest, since both player casts need a ServerPlayer.
        if (inventory.player instanceof ServerPlayer serverPlayer) {
            Playersnpcmod.populateNpcControlChest(serverPlayer, this.chest);
        }
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
        // The control items are buttons: a chest click runs its action and never moves an item.
        if (slotIndex >= 0 && slotIndex < CHEST_SLOTS) {
            if (player instanceof ServerPlayer serverPlayer) {
                Playersnpcmod.handleNpcControlChestSlot(serverPlayer, slotIndex);
                // Filling again after the action lets the items show any value the action changed.
                Playersnpcmod.populateNpcControlChest(serverPlayer, this.chest);
            }
            return;
        }

        // Indexes outside 0 to 53, such as the negative index of a click outside the window, get
        // the default handling.
        super.clicked(slotIndex, button, actionType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Returning EMPTY means shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
