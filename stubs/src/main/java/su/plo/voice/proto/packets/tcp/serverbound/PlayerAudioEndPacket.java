// Stand-in for Plasmo Voice's PlayerAudioEndPacket: a client has stopped talking.
package su.plo.voice.proto.packets.tcp.serverbound;

import su.plo.voice.proto.packets.Packet;

public final class PlayerAudioEndPacket implements Packet {
    private final long sequenceNumber;

    public PlayerAudioEndPacket(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
