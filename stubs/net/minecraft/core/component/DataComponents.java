// Stand-in for the game's DataComponents: the component types the mod reads and writes.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("minecraft:profile");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("minecraft:equippable");

    private DataComponents() {
    }
}
