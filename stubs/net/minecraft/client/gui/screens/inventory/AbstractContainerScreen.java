// Stand-in for the game's AbstractContainerScreen: a screen around a menu, centred in the window,
// that draws its buttons, its slots (each with its item's name) and its labels.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        // This is always the literal "Inventory" and the inventory argument goes unused; the game
        // takes the label from the player inventory's display name.
        this.playerInventoryTitle = Component.literal("Inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractContents(context, mouseX, mouseY, delta);
        for (Slot slot : menu.slots) {
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                int x = leftPos + slot.x;
                int y = topPos + slot.y;
                // A grey square with the clipped name, preceded by the count when it is above one,
                // stands where the game draws the item icon and count.
                context.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
                String name = stack.getHoverName().getString();
                context.enableScissor(x, y, x + 16, y + 16);
                context.text(font, Component.literal(stack.getCount() > 1 ? stack.getCount() + " " + name : name), x, y + 4, 0xFFFFFFFF, true);
                context.disableScissor();
            }
        }
        context.translate(leftPos, topPos);
        extractLabels(context, mouseX, mouseY);
        context.translate(-leftPos, -topPos);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.text(font, title, 8, 6, 0xFF404040, false);
        context.text(font, playerInventoryTitle, 8, inventoryLabelY, 0xFF404040, false);
    }

    /** Tells the server the menu closed, then closes the screen. */
    @Override
    public void onClose() {
        minecraft.gameMode.handleContainerClose(menu.containerId);
        super.onClose();
    }
}
