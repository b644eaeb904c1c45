// Stand-in for Plasmo Voice's UdpClientDisconnectedEvent: a player's voice client has gone.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.connection.UdpServerConnection;

public final class UdpClientDisconnectedEvent {
    private final UdpServerConnection connection;

    public UdpClientDisconnectedEvent(UdpServerConnection connection) {
        this.connection = connection;
    }

    public UdpServerConnection getConnection() {
        return connection;
    }
}
