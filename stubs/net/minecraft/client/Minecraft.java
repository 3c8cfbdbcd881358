// Stand-in for the game's client: the local player, its game mode (the link to the server) and the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    public final MultiPlayerGameMode gameMode;
    public final Player player;
    public final Font font = new Font();
    public Screen screen;

    public Minecraft(MultiPlayerGameMode gameMode, Player player) {
        this.gameMode = gameMode;
        this.player = player;
    }

    /** Opens a screen (laid out in a plain 480 x 320 window) or, with null, closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 480, 320);
        }
    }
}
