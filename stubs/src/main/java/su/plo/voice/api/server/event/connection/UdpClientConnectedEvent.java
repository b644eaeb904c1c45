// Stand-in for Plasmo Voice's UdpClientConnectedEvent: a player's voice client has connected.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.connection.UdpServerConnection;

public final class UdpClientConnectedEvent {
    private final UdpServerConnection connection;

    public UdpClientConnectedEvent(UdpServerConnection connection) {
        this.connection = connection;
    }

    public UdpServerConnection getConnection() {
        return connection;
    }
}
