// Stand-in for the game's client game mode: sends the player's menu clicks to the server's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** What the server does with a menu button click: the open menu with that id handles it, then sends its new state. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.stillValid(serverPlayer) && menu.clickMenuButton(serverPlayer, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** What the server does when the client closes a menu screen. */
    public void handleContainerClose(int containerId) {
        if (serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.closeContainer();
        }
    }
}
