// Stand-in for the game's connection from the server to a player's client: chat, and the menu
// screens the client opens, closes and keeps in step with the server's menu.
package net.minecraft.server.level;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;

public interface PlayerConnection extends ContainerSynchronizer {
    void systemMessage(Component message);

    void openScreen(int containerId, MenuType<?> type, Component title, FriendlyByteBuf openingData);

    void closeScreen();
}
