// Stand-in for Simple Voice Chat's event for a player who has turned their voice chat off or on.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public final class PlayerStateChangedEvent extends Event {
    private final UUID playerUuid;
    private final boolean disabled;

    public PlayerStateChangedEvent(UUID playerUuid, boolean disabled) {
        this.playerUuid = playerUuid;
        this.disabled = disabled;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
