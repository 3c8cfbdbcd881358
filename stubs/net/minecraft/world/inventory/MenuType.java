// Stand-in for the game's MenuType: creates the client's copy of a menu when the server opens one.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
    }

    /** The extra bytes carry a menu's opening data; a plain menu type has none. */
    public T create(int syncId, Inventory inventory, FriendlyByteBuf extraData) {
        return supplier.create(syncId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int syncId, Inventory inventory);
    }
}
