// Stand-in for the game's ServerPlayer: the player on the server, with its game mode, chat and open menu.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final PlayerConnection connection;
    private boolean creative;
    private int containerCounter;
    public AbstractContainerMenu containerMenu;

    public ServerPlayer(ServerLevel level, PlayerConnection connection) {
        super(level);
        this.connection = connection;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        // Fixed false in this stub, unlike the game, which reads the player's game mode.
        return false;
    }

    @Override
    public Component getName() {
        // Every player is named Player here, while the game uses the name from the player's
        // profile.
        return Component.literal("Player");
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored, so this stub sends an overlay message as chat, while the
        // game shows it above the hotbar.
        connection.systemMessage(message);
    }

    /**
     * Creates the provider's menu, sends the client its type, title and opening data (the Fabric
     * extended data when the type carries it) and keeps the client's copy in step.
     */
    public void openMenu(MenuProvider provider) {
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf openingData = new FriendlyByteBuf();
        if (provider instanceof ExtendedMenuProvider<?> extended && menu.getType() instanceof ExtendedMenuType<?, ?> type) {
            type.writeOpeningData(openingData, extended.getScreenOpeningData(this));
        }
        containerMenu = menu;
        connection.openScreen(menu.containerId, menu.getType(), provider.getDisplayName(), openingData);
        menu.setSynchronizer(connection);
        menu.broadcastChanges();
    }

    public void closeContainer() {
        if (containerMenu != null) {
            AbstractContainerMenu menu = containerMenu;
            containerMenu = null;
            menu.removed(this);
            connection.closeScreen();
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        Component killer = source.getEntity() != null ? source.getEntity().getName() : Component.literal(source.getType());
        sendSystemMessage(Component.literal(getName().getString() + " was killed by " + killer.getString()), false);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            if (containerMenu.stillValid(this)) {
                containerMenu.broadcastChanges();
            } else {
                closeContainer();
            }
        }
    }
}
