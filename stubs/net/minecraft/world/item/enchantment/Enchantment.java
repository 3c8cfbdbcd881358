// Stand-in for the game's Enchantment: the stand-in keeps only its highest level.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
