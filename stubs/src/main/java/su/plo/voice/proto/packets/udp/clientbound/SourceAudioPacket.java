// Stand-in for Plasmo Voice's SourceAudioPacket: one encrypted frame a source sends to clients.
package su.plo.voice.proto.packets.udp.clientbound;

import su.plo.voice.proto.packets.Packet;

public final class SourceAudioPacket implements Packet {
    private final long sequenceNumber;
    private final byte[] data;

    public SourceAudioPacket(long sequenceNumber, byte[] data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }
}
