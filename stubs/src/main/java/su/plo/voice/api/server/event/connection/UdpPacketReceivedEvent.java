// Stand-in for Plasmo Voice's UdpPacketReceivedEvent: a voice packet from a client; a cancelled one is not delivered.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.event.EventCancellable;
import su.plo.voice.api.server.connection.UdpServerConnection;
import su.plo.voice.proto.packets.Packet;

public final class UdpPacketReceivedEvent extends EventCancellable {
    private final UdpServerConnection connection;
    private final Packet packet;

    public UdpPacketReceivedEvent(UdpServerConnection connection, Packet packet) {
        this.connection = connection;
        this.packet = packet;
    }

    public UdpServerConnection getConnection() {
        return connection;
    }

    public Packet getPacket() {
        return packet;
    }
}
