// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which operator level, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    /** player is null for the console. */
    public CommandSourceStack(ServerPlayer player, int permissionLevel, Consumer<Component> output) {
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    /** Replies to this source; the stand-in has no other operators to tell, so the flag is not used. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        this.output.accept(message.get());
    }
}
