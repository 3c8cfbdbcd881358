/*
 * Opens the NPC control chest menu with a translated title and a server-side
 * NpcControlChestScreenHandler. The opening data is always 0, and createMenu passes the same 0, so
 * the server handler and the client receive the same value.
 */
package com.example;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NpcControlChestScreenFactory implements ExtendedMenuProvider<Integer> {
    @Override
    public Component getDisplayName() {
        return Component.translatable("message.playersnpcmod.control_chest_title");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        return new NpcControlChestScreenHandler(syncId, inventory, 0);
    }

    @Override
    public Integer getScreenOpeningData(ServerPlayer player) {
        return 0;
    }
}
