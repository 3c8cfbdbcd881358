// Stand-in for the game's GUI drawing: fills and text drawn into an image instead of the game's renderer.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private int offsetX;
    private int offsetY;

    /** An image of the given GUI size, each GUI pixel drawn as scale by scale image pixels. */
    public GuiGraphicsExtractor(int width, int height, int scale) {
        this.image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.scale(scale, scale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    /** Moves the origin of later drawing, as labels are drawn relative to a screen's panel. */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(offsetX + Math.min(x1, x2), offsetY + Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the text with its top-left corner at (x, y) in an ARGB colour, as the game does: zero alpha draws nothing. */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        graphics.setFont(font.face);
        int baseline = offsetY + y + graphics.getFontMetrics().getAscent();
        if (shadow) {
            graphics.setColor(new Color(0x3F3F3F | (color & 0xFF000000), true));
            graphics.drawString(text.getString(), offsetX + x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text.getString(), offsetX + x, baseline);
    }

    /** Limits later drawing to the box, as a slot clips its item's name. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.setClip(offsetX + x1, offsetY + y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        graphics.setClip(null);
    }

    public int textWidth(Font font, String text) {
        graphics.setFont(font.face);
        return graphics.getFontMetrics().stringWidth(text);
    }
}
