// Stand-in for the game's Font: the text face screens draw with (a small monospaced system font).
package net.minecraft.client.gui;

public class Font {
    final java.awt.Font face = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
}
