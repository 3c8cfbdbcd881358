// Stand-in for Fabric API's ExtendedMenuType: a menu type whose client copy is built from opening
// data written by the server with the type's stream codec.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super FriendlyByteBuf, D> codec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super FriendlyByteBuf, D> codec) {
        super((syncId, inventory) -> {
            // Fabric throws UnsupportedOperationException here instead.
            throw new IllegalStateException("An extended menu needs its opening data");
        });
        this.factory = factory;
        this.codec = codec;
    }

    @SuppressWarnings("unchecked")
    public void writeOpeningData(FriendlyByteBuf buffer, Object data) {
        codec.encode(buffer, (D) data);
    }

    @Override
    public T create(int syncId, Inventory inventory, FriendlyByteBuf extraData) {
        return factory.create(syncId, inventory, codec.decode(extraData));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int syncId, Inventory inventory, D data);
    }
}
