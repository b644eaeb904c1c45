// Stand-in for Simple Voice Chat's event for a locational sound packet sent to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public final class LocationalSoundPacketEvent extends PacketEvent<LocationalSoundPacket> {
    public LocationalSoundPacketEvent(LocationalSoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver) {
        super(packet, sender, receiver);
    }
}
