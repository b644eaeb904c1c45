// Stand-in for Simple Voice Chat's packets that turn into sound packets: builders start from its audio.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class ConvertiblePacket {
    protected final UUID sender;
    protected final byte[] opusEncodedData;
    protected final long sequenceNumber;

    public ConvertiblePacket(UUID sender, byte[] opusEncodedData, long sequenceNumber) {
        this.sender = sender;
        this.opusEncodedData = opusEncodedData;
        this.sequenceNumber = sequenceNumber;
    }

    public SoundPacket.Builder<EntitySoundPacket> entitySoundPacketBuilder() {
        return from(new SoundPacket.Builder<>(EntitySoundPacket::new)).entityUuid(sender);
    }

    public SoundPacket.Builder<LocationalSoundPacket> locationalSoundPacketBuilder() {
        return from(new SoundPacket.Builder<>(LocationalSoundPacket::new));
    }

    public SoundPacket.Builder<StaticSoundPacket> staticSoundPacketBuilder() {
        return from(new SoundPacket.Builder<>(StaticSoundPacket::new));
    }

    private <P extends SoundPacket> SoundPacket.Builder<P> from(SoundPacket.Builder<P> builder) {
        return builder.channelId(sender).sender(sender).opusEncodedData(opusEncodedData).sequenceNumber(sequenceNumber);
    }
}
