// Stand-in for Minecraft's PlayerList: the players online, kept by the stand-in server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return this.players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return this.players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * Names match case-sensitively here; Minecraft's lookup ignores case.
     */
    public ServerPlayer getPlayerByName(String name) {
        return this.players.stream().filter(player -> player.getName().getString().equals(name)).findFirst().orElse(null);
    }
}
