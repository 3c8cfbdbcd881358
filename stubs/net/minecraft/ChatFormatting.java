// Stand-in for the game's ChatFormatting: the colours a text can be styled with.
package net.minecraft;

public enum ChatFormatting {
    RED(0xFF5555),
    AQUA(0x55FFFF),
    GRAY(0xAAAAAA);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
