// Stand-in for Simple Voice Chat's static sound packet: audio heard the same everywhere.
package de.maxhenkel.voicechat.api.packets;

public final class StaticSoundPacket extends SoundPacket {
    StaticSoundPacket(Builder<StaticSoundPacket> builder) {
        super(builder);
    }
}
