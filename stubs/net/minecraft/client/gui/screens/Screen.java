// Stand-in for the game's Screen: a titled screen with its buttons, laid out when opened.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {
    }

    /**
     * Only buttons are kept here, while the game's Screen accepts any renderable widget and also
     * makes it focusable and clickable.
     */
    protected <T extends Button> T addRenderableWidget(T button) {
        buttons.add(button);
        return button;
    }

    public List<Button> buttons() {
        return buttons;
    }

    public Component getTitle() {
        return title;
    }

    public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        for (Button button : buttons) {
            if (button.visible) {
                button.extract(context, font);
            }
        }
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
