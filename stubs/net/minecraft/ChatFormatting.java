// Stand-in for the game's ChatFormatting: the colours a text can be styled with.
package net.minecraft;

public enum ChatFormatting {
    RED,
    AQUA,
    GRAY
}
