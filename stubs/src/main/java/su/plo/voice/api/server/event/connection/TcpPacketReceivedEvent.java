// Stand-in for Plasmo Voice's TcpPacketReceivedEvent: a control packet from a player's client.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.Packet;

public final class TcpPacketReceivedEvent {
    private final VoiceServerPlayer player;
    private final Packet packet;

    public TcpPacketReceivedEvent(VoiceServerPlayer player, Packet packet) {
        this.player = player;
        this.packet = packet;
    }

    public VoiceServerPlayer getPlayer() {
        return player;
    }

    public Packet getPacket() {
        return packet;
    }
}
