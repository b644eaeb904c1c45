// Stand-in for Simple Voice Chat's entity sound packet: audio that comes from an entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class EntitySoundPacket extends SoundPacket {
    EntitySoundPacket(Builder<EntitySoundPacket> builder) {
        super(builder);
    }

    public UUID getEntityUuid() {
        return entityUuid;
    }

    public float getDistance() {
        return distance;
    }
}
