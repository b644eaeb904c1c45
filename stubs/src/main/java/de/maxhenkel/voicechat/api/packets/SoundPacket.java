// Stand-in for Simple Voice Chat's sound packets: audio sent to one player, with its builder.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;
import java.util.function.Function;

import de.maxhenkel.voicechat.api.Position;

public class SoundPacket {
    protected final UUID channelId;
    protected final UUID sender;
    protected final UUID entityUuid;
    protected final Position position;
    protected final byte[] opusEncodedData;
    protected final long sequenceNumber;
    protected final String category;
    protected final float distance;

    protected SoundPacket(Builder<?> builder) {
        this.channelId = builder.channelId;
        this.sender = builder.sender;
        this.entityUuid = builder.entityUuid;
        this.position = builder.position;
        this.opusEncodedData = builder.opusEncodedData;
        this.sequenceNumber = builder.sequenceNumber;
        this.category = builder.category;
        this.distance = builder.distance;
    }

    public UUID getChannelId() {
        return channelId;
    }

    public UUID getSender() {
        return sender;
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /** Null when the packet has no category. */
    public String getCategory() {
        return category;
    }

    public static final class Builder<P extends SoundPacket> {
        private final Function<Builder<P>, P> factory;
        private UUID channelId;
        private UUID sender;
        private UUID entityUuid;
        private Position position;
        private byte[] opusEncodedData = new byte[0];
        private long sequenceNumber;
        private String category;
        private boolean whispering;
        private float distance;

        Builder(Function<Builder<P>, P> factory) {
            this.factory = factory;
        }

        public Builder<P> channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder<P> sender(UUID sender) {
            this.sender = sender;
            return this;
        }

        public Builder<P> entityUuid(UUID entityUuid) {
            this.entityUuid = entityUuid;
            return this;
        }

        public Builder<P> position(Position position) {
            this.position = position;
            return this;
        }

        public Builder<P> opusEncodedData(byte[] opusEncodedData) {
            this.opusEncodedData = opusEncodedData;
            return this;
        }

        public Builder<P> sequenceNumber(long sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder<P> category(String category) {
            this.category = category;
            return this;
        }

        /**
         * The flag is stored but never copied into a packet; Simple Voice Chat's entity sound
         * packets carry it and report it through isWhispering.
         */
        public Builder<P> whispering(boolean whispering) {
            this.whispering = whispering;
            return this;
        }

        public Builder<P> distance(float distance) {
            this.distance = distance;
            return this;
        }

        public P build() {
            return factory.apply(this);
        }
    }
}
