/*
 * Client screen for the NPC spawn menu, with two tabs switched by buttons above the panel. Every
 * action button sends a numbered container click. Ids 0 to 10 belong to the equipment tab, while
 * 100 to 110 (enchantments) and 200 to 241 (slot picks) belong to the enchant tab. Cancel only
 * closes the screen. The tab field decides only which buttons are visible and which tab name is
 * drawn. The tier and selected slot shown in the labels are read from the menu on each draw.
 */
package com.example.client;

import com.example.NpcSpawnScreenHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class NpcSpawnScreen extends AbstractContainerScreen<NpcSpawnScreenHandler> {
    /**
     * Buttons shown only on tab 0. Entries may be null, and setTab skips them.
     */
    private final Button[] equipmentButtons = new Button[12];
    /**
     * Eleven enchant buttons, sending ids 100 to 110, shown only on tab 1.
     */
    private final Button[] enchantButtons = new Button[11];
    /**
     * Forty-two numbered slot buttons, sending ids 200 to 241, also shown only on tab 1.
     */
    private final Button[] slotButtons = new Button[42];
    private Button equipmentTab;
    private Button enchantTab;
    /**
     * 0 means the equipment tab and 1 the enchant tab. It is set only through setTab, so the
     * visibility of the three button arrays stays in step with it.
     */
    private int tab = 0;

    public NpcSpawnScreen(NpcSpawnScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 236, 250);
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;

        // The tab buttons sit 20 pixels above the panel's top edge. They belong to none of the
        // arrays, so they stay visible on both tabs.
        equipmentTab = addRenderableWidget(Button.builder(Component.translatable("message.playersnpcmod.gui_equipment"), btn -> setTab(0))
                .bounds(x + 8, y - 20, 78, 20)
                .build());
        enchantTab = addRenderableWidget(Button.builder(Component.translatable("message.playersnpcmod.gui_enchant"), btn -> setTab(1))
                .bounds(x + 88, y - 20, 78, 20)
                .build());

        // Ids 0/1 step through choices, and ids 4-9 pick the hand or armour slot to edit.
        equipmentButtons[0] = addRenderableWidget(Button.builder(Component.literal("<"), btn -> clickServerButton(0))
                .bounds(x + 8, y + 18, 20, 20)
                .build());
        equipmentButtons[1] = addRenderableWidget(Button.builder(Component.literal(">"), btn -> clickServerButton(1))
                .bounds(x + 30, y + 18, 20, 20)
                .build());

        // Hand and armour buttons share one row at 36 pixels wide with 2-pixel gaps. Feet is
        // narrowed to 30 pixels so it ends at x + 228, inside the 236-pixel panel.
        equipmentButtons[2] = addRenderableWidget(Button.builder(Component.literal("Main"), btn -> clickServerButton(4))
                .bounds(x + 8, y + 46, 36, 20)
                .build());
        equipmentButtons[3] = addRenderableWidget(Button.builder(Component.literal("Off"), btn -> clickServerButton(5))
                .bounds(x + 46, y + 46, 36, 20)
                .build());
        equipmentButtons[4] = addRenderableWidget(Button.builder(Component.literal("Head"), btn -> clickServerButton(6))
                .bounds(x + 84, y + 46, 36, 20)
                .build());
        equipmentButtons[5] = addRenderableWidget(Button.builder(Component.literal("Chest"), btn -> clickServerButton(7))
                .bounds(x + 122, y + 46, 36, 20)
                .build());
        equipmentButtons[6] = addRenderableWidget(Button.builder(Component.literal("Legs"), btn -> clickServerButton(8))
                .bounds(x + 160, y + 46, 36, 20)
                .build());
        equipmentButtons[7] = addRenderableWidget(Button.builder(Component.literal("Feet"), btn -> clickServerButton(9))
                .bounds(x + 198, y + 46, 30, 20)
                .build());

        // The label is chosen once from the menu's template mode when init runs. Both possible
        // labels send the same id 10.
        equipmentButtons[8] = addRenderableWidget(Button.builder(Component.translatable(menu.isTemplateMode() ? "message.playersnpcmod.gui_save" : "message.playersnpcmod.gui_spawn"), btn -> clickServerButton(10))
                .bounds(x + 160, y + 208, 68, 20)
                .build());
        // Cancel closes the screen locally and sends no click id.
        equipmentButtons[9] = addRenderableWidget(Button.builder(Component.translatable("message.playersnpcmod.gui_cancel"), btn -> onClose())
                .bounds(x + 88, y + 208, 68, 20)
                .build());

        equipmentButtons[10] = null;
        equipmentButtons[11] = null;

        // The enchant buttons stand in a column right of the slots, clear of the slot buttons shown
        // with them.
        enchantButtons[0] = addRenderableWidget(Button.builder(Component.literal("Prot IV"), btn -> clickServerButton(100))
                .bounds(x + 180, y + 4, 52, 20)
                .build());
        enchantButtons[1] = addRenderableWidget(Button.builder(Component.literal("Unb III"), btn -> clickServerButton(101))
                .bounds(x + 180, y + 26, 52, 20)
                .build());
        enchantButtons[2] = addRenderableWidget(Button.builder(Component.literal("Sharp V"), btn -> clickServerButton(102))
                .bounds(x + 180, y + 48, 52, 20)
                .build());
        enchantButtons[3] = addRenderableWidget(Button.builder(Component.literal("Fire II"), btn -> clickServerButton(103))
                .bounds(x + 180, y + 70, 52, 20)
                .build());
        enchantButtons[4] = addRenderableWidget(Button.builder(Component.literal("Wind III"), btn -> clickServerButton(104))
                .bounds(x + 180, y + 92, 52, 20)
                .build());
        enchantButtons[5] = addRenderableWidget(Button.builder(Component.literal("Power V"), btn -> clickServerButton(105))
                .bounds(x + 180, y + 114, 52, 20)
                .build());
        enchantButtons[6] = addRenderableWidget(Button.builder(Component.literal("Punch II"), btn -> clickServerButton(106))
                .bounds(x + 180, y + 136, 52, 20)
                .build());
        enchantButtons[7] = addRenderableWidget(Button.builder(Component.literal("Flame I"), btn -> clickServerButton(107))
                .bounds(x + 180, y + 158, 52, 20)
                .build());
        enchantButtons[8] = addRenderableWidget(Button.builder(Component.literal("Infinity"), btn -> clickServerButton(108))
                .bounds(x + 180, y + 180, 52, 20)
                .build());
        enchantButtons[9] = addRenderableWidget(Button.builder(Component.literal("Mending"), btn -> clickServerButton(109))
                .bounds(x + 180, y + 202, 52, 20)
                .build());
        enchantButtons[10] = addRenderableWidget(Button.builder(Component.literal("Max All"), btn -> clickServerButton(110))
                .bounds(x + 180, y + 224, 52, 20)
                .build());

        for (int i = 0; i < slotButtons.length; i++) {
            // The loop index is copied into a per-iteration local because the click lambda cannot
            // capture i, which changes on every pass.
            int slot = i;
            int slotX;
            int slotY;

            // Indices 0 to 5 form a top group. Index 0 sits at (28, 24) and index 1 at (64, 24).
            // Indices 2 to 5 run in a row at y 8, starting from x 108 in 18-pixel steps, so index
            // 5 lands at x 162.
            if (i < 6) {
                slotX = x + (i == 0 ? 28 : (i == 1 ? 64 : 108 + (i - 2) * 18));
                slotY = y + (i < 2 ? 24 : 8);
            } else if (i < 33) {
                int gridIndex = i - 6;
                slotX = x + 8 + (gridIndex % 9) * 18;
                slotY = y + 74 + (gridIndex / 9) * 18;
            } else {
                // Indices 33 to 41 form a single row of nine at y 132.
                int hotbarIndex = i - 33;
                slotX = x + 8 + hotbarIndex * 18;
                slotY = y + 132;
            }

            // Labels count from 1, so button i shows i + 1 and sends 200 + i. The last one shows
            // 42 and sends 241.
            slotButtons[i] = addRenderableWidget(Button.builder(Component.literal(Integer.toString(i + 1)), btn -> clickServerButton(200 + slot))
                    .bounds(slotX, slotY, 16, 16)
                    .build());
        }

        // Every init call starts on the equipment tab, which hides the enchant and slot buttons
        // just added.
        setTab(0);
    }

    private void clickServerButton(int id) {
        // Does nothing if the client, its game mode or its player is missing. Otherwise the id is
        // sent with this menu's container id.
        if (minecraft != null && minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Hidden buttons are neither drawn nor clickable, so only one tab's action buttons can be used
     * at a time. Null entries are skipped.
     */
    private void setTab(int tab) {
        this.tab = tab;
        for (Button button : equipmentButtons) {
            if (button != null) {
                button.visible = tab == 0;
            }
        }
        for (Button button : enchantButtons) {
            if (button != null) {
                button.visible = tab == 1;
            }
        }
        for (Button button : slotButtons) {
            if (button != null) {
                button.visible = tab == 1;
            }
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int left = leftPos, top = topPos;
        // A translucent panel fill is drawn first, then a 14-pixel header strip from top + 2. Both
        // come before the super call draws widgets over them.
        context.fill(left, top, left + imageWidth, top + imageHeight, 0xCC111111);
        context.fill(left + 2, top + 2, left + imageWidth - 2, top + 16, 0xFF2A2A2A);
        super.extractContents(context, mouseX, mouseY, delta);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.text(font, title, 8, 6, 0xFFFFFFFF, false);
        context.text(font, Component.literal("Tier: " + menu.getTier().displayName), 8, 24, 0xFFFFFFFF, false);
        // The menu's selected slot is shown plus one, matching the one-based labels on the slot
        // buttons.
        context.text(font, Component.literal("Selected slot: " + (menu.getSelectedSlot() + 1)), 8, 34, 0xFFFFFFFF, false);
        // Names the current tab, read from the field that setTab keeps.
        context.text(font, Component.literal(tab == 0 ? "Equipment" : "Enchant"), 8, 44, 0xFFAAAAAA, false);
    }
}
