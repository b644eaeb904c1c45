// Stand-in for Simple Voice Chat's event for a player whose voice chat client has disconnected.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public final class PlayerDisconnectedEvent extends Event {
    private final UUID playerUuid;

    public PlayerDisconnectedEvent(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }
}
