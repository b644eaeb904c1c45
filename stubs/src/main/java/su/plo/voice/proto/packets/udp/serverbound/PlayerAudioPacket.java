// Stand-in for Plasmo Voice's PlayerAudioPacket: one encrypted frame of a client's voice.
package su.plo.voice.proto.packets.udp.serverbound;

import su.plo.voice.proto.packets.Packet;

public final class PlayerAudioPacket implements Packet {
    private final long sequenceNumber;
    private final byte[] data;
    private final short distance;

    public PlayerAudioPacket(long sequenceNumber, byte[] data, short distance) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.distance = distance;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    public short getDistance() {
        return distance;
    }
}
