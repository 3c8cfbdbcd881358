/*
 * Client screen for a balance settings menu. It draws a dark 236 by 196 panel and lays out fifteen
 * buttons. Each button sends a numbered container click, from id 0 to 14, together with the menu's
 * container id. A separate cancel button just closes the screen. The screen holds no settings of
 * its own, so whatever an id changes is handled outside this class.
 */
package com.example.client;

import com.example.BalanceScreenHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class BalanceScreen extends AbstractContainerScreen<BalanceScreenHandler> {
    public BalanceScreen(BalanceScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 236, 196);
    }

    @Override
    protected void init() {
        super.init();
        // The layout uses two columns of 104 pixels. The right column starts at x + 108, which
        // leaves a 4-pixel gap. Rows step down by 24 pixels: a 20-pixel button plus 4 pixels of
        // space.
        int x = leftPos + 8;
        int y = topPos + 26;
        int colWidth = 104;
        int rightX = x + 108;
        addButton(0, "message.playersnpcmod.balance_difficulty_prev", x, y, colWidth);
        addButton(1, "message.playersnpcmod.balance_difficulty_next", rightX, y, colWidth);
        addButton(2, "message.playersnpcmod.balance_cooldown_toggle", x, y + 24, colWidth);
        // Ids are not laid out in numeric order. Id 5 sits on the second row beside id 2, and ids
        // 3 and 4 take the third row.
        addButton(5, "message.playersnpcmod.balance_advanced_toggle", rightX, y + 24, colWidth);
        addButton(3, "message.playersnpcmod.balance_range_down", x, y + 48, colWidth);
        addButton(4, "message.playersnpcmod.balance_range_up", rightX, y + 48, colWidth);
        addButton(6, "message.playersnpcmod.balance_loot_toggle", x, y + 72, colWidth);
        // Half-width pairs use 50-pixel buttons placed 54 apart, so two of them (50 + 4 + 50) fill
        // exactly one 104-pixel column.
        addButton(7, "message.playersnpcmod.balance_loot_down", rightX, y + 72, 50);
        addButton(8, "message.playersnpcmod.balance_loot_up", rightX + 54, y + 72, 50);
        addButton(9, "message.playersnpcmod.balance_totem_down", x, y + 96, 50);
        addButton(10, "message.playersnpcmod.balance_totem_up", x + 54, y + 96, 50);
        addButton(11, "message.playersnpcmod.balance_ai_cycle", rightX, y + 96, colWidth);
        addButton(12, "message.playersnpcmod.balance_build_cycle", x, y + 120, colWidth);
        addButton(13, "message.playersnpcmod.balance_perf_down", rightX, y + 120, 50);
        addButton(14, "message.playersnpcmod.balance_perf_up", rightX + 54, y + 120, 50);
        // Cancel spans leftPos + 84 to leftPos + 152, which centres it on the 236-pixel panel (118
        // is half of 236). It closes the screen locally and sends no click id.
        addRenderableWidget(Button.builder(Component.translatable("message.playersnpcmod.gui_cancel"), btn -> onClose())
                .bounds(leftPos + 84, topPos + 170, 68, 20)
                .build());
    }

    private void addButton(int id, String translationKey, int x, int y, int width) {
        addRenderableWidget(Button.builder(Component.translatable(translationKey), btn -> clickServerButton(id))
                .bounds(x, y, width, 20)
                .build());
    }

    private void clickServerButton(int id) {
        // The click is skipped when the client, its game mode or its player is missing. Otherwise
        // the game mode sends the id with this menu's container id.
        if (minecraft != null && minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int left = leftPos, top = topPos;
        // The background is drawn first: a translucent dark fill over the whole panel, then an
        // opaque header strip from top + 2 to top + 20. The super call that follows draws widgets
        // and slots on top of them.
        context.fill(left, top, left + imageWidth, top + imageHeight, 0xCC111111);
        context.fill(left + 2, top + 2, left + imageWidth - 2, top + 20, 0xFF263238);
        super.extractContents(context, mouseX, mouseY, delta);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's corner, not the screen. The hint at y 20
        // starts right where the header strip ends.
        context.text(font, title, 8, 7, 0xFFFFFFFF, false);
        context.text(font, Component.translatable("message.playersnpcmod.balance_gui_hint"), 8, 20, 0xFFAAAAAA, false);
    }
}
