/*
 * Client screen for a chest-style menu. It draws a 176 by 132 dark panel with a header strip, a
 * six-row, nine-column grid of slot frames and the title. Everything inside the slots is left to
 * the base container screen, which draws after the frames.
 */
package com.example.client;

import com.example.NpcControlChestScreenHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class NpcControlChestScreen extends AbstractContainerScreen<NpcControlChestScreenHandler> {
    public NpcControlChestScreen(NpcControlChestScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 176, 132);
    }

    @Override
    protected void init() {
        super.init();
        // Moves the inventory label out of view.
        inventoryLabelY = 1000;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int left = leftPos, top = topPos;
        context.fill(left, top, left + imageWidth, top + imageHeight, 0xDD101010);
        context.fill(left + 2, top + 2, left + imageWidth - 2, top + 16, 0xFF263238);
        // Each frame is an 18-pixel square: a lighter 1-pixel border around a 16-pixel dark
        // centre. The grid starts at (7, 17), and its last row ends at y 125, inside the 132-pixel
        // panel.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int x = left + 7 + col * 18;
                int y = top + 17 + row * 18;
                context.fill(x, y, x + 18, y + 18, 0xFF3A3A3A);
                context.fill(x + 1, y + 1, x + 17, y + 17, 0xFF1E1E1E);
            }
        }
        super.extractContents(context, mouseX, mouseY, delta);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Only the title is drawn, at y 5 inside the header strip that runs from top + 2 to top +
        // 16.
        context.text(font, title, 8, 5, 0xFFFFFFFF, false);
    }
}
