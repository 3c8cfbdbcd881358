// Stand-in for the game's ItemCooldowns: items a player cannot use until a tick count runs out.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> remaining = new HashMap<>();

    public void addCooldown(ItemStack stack, int ticks) {
        if (stack != null && !stack.isEmpty()) {
            remaining.put(stack.getItem(), ticks);
        }
    }

    public boolean isOnCooldown(ItemStack stack) {
        return remaining.containsKey(stack.getItem());
    }

    public void tick() {
        remaining.replaceAll((item, ticks) -> ticks - 1);
        remaining.values().removeIf(ticks -> ticks <= 0);
    }
}
