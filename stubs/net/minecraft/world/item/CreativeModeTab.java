// Stand-in for the game's CreativeModeTab: a titled list of items built by its display generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    protected CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() {
        return title;
    }

    public ItemStack getIconItem() {
        // The supplier runs on every call here, where the game calls it once and reuses the stack.
        return icon.get();
    }

    /** Runs the display generator and returns what the tab shows, in order. */
    public List<ItemStack> buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> shown = new ArrayList<>();
        // Each item becomes a count-one stack, and duplicates are kept here, while the game throws
        // when the same stack is added twice to a tab.
        generator.accept(parameters, item -> shown.add(new ItemStack(item)));
        return shown;
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    public interface Output {
        void accept(Item item);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.literal("");
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
