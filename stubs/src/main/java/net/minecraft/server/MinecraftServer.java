// Stand-in for Minecraft's MinecraftServer: its player list, and tasks handed to the server thread.
package net.minecraft.server;

import java.util.concurrent.Executor;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Executor serverThread;

    public MinecraftServer(Executor serverThread) {
        this.serverThread = serverThread;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    /** Queues the task for the server thread, which runs it between ticks. */
    public void execute(Runnable task) {
        this.serverThread.execute(task);
    }
}
