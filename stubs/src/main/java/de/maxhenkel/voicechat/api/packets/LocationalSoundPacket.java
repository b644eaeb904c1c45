// Stand-in for Simple Voice Chat's locational sound packet: audio that comes from a point.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public final class LocationalSoundPacket extends SoundPacket {
    LocationalSoundPacket(Builder<LocationalSoundPacket> builder) {
        super(builder);
    }

    public Position getPosition() {
        return position;
    }

    public float getDistance() {
        return distance;
    }
}
