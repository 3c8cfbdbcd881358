/*
 * A menu with no item slots that forwards each button press from a server player to
 * Playersnpcmod.handleBalanceButton.
 */
package com.example;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class BalanceScreenHandler extends AbstractContainerMenu {
    public BalanceScreenHandler(int syncId, Inventory inventory, int ignoredData) {
        super(Playersnpcmod.BALANCE_SCREEN_HANDLER, syncId);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server-side copy dispatches the press; on the client it falls through to the
        // default handling.
        if (player instanceof ServerPlayer serverPlayer) {
            Playersnpcmod.handleBalanceButton(serverPlayer, id);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // With no slots there is nothing to move, so shift-clicks always yield an empty stack.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no distance or block check, so this check never closes the menu.
        return true;
    }
}
