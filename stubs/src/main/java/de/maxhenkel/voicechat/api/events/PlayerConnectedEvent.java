// Stand-in for Simple Voice Chat's event for a player whose voice chat client has connected.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public final class PlayerConnectedEvent extends Event {
    private final VoicechatConnection connection;

    public PlayerConnectedEvent(VoicechatConnection connection) {
        this.connection = connection;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }
}
