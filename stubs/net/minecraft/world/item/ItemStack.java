// Stand-in for the game's ItemStack: an item, a count, enchantments and components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public int getMaxStackSize() {
        // Only the item's default is read here, so a stack-level maximum stack size component,
        // which the game honours, has no effect.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.enchantments.putAll(enchantments);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copy();
        part.setCount(taken);
        shrink(taken);
        return part;
    }

    /** The enchantment keeps the higher of its present and the given level. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (!isEmpty()) {
            enchantments.merge(enchantment, level, Math::max);
        }
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (!isEmpty()) {
            components.put(type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        Object value = components.get(type);
        return value != null ? (T) value : getItem().defaultComponent(type);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.enchantments.equals(second.enchantments) && first.components.equals(second.components);
    }

    /** The item id, with a count above one and any enchantments, as the host prints it. */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "empty";
        }
        // This format is the stub's own; the game's toString always prints the count, a space and
        // the item.
        StringBuilder text = new StringBuilder(count > 1 ? count + "x " : "").append(item);
        if (!enchantments.isEmpty()) {
            StringBuilder list = new StringBuilder();
            enchantments.forEach((enchantment, level) -> list.append(list.isEmpty() ? "" : ", ").append(enchantment).append(' ').append(level));
            text.append('[').append(list).append(']');
        }
        return text.toString();
    }
}
