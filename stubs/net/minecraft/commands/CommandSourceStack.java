// Stand-in for the game's CommandSourceStack: who runs a command, where, and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final Vec3 position;

    public CommandSourceStack(ServerPlayer player, ServerLevel level, Vec3 position) {
        this.player = player;
        this.level = level;
        this.position = position;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The reply goes to the player who ran the command; in single player there is nobody else to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (player != null) {
            player.sendSystemMessage(message.get(), false);
        }
    }

    public void sendFailure(Component message) {
        if (player != null) {
            player.sendSystemMessage(message, false);
        }
    }
}
