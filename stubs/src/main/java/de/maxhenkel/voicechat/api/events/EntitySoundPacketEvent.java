// Stand-in for Simple Voice Chat's event for a entity sound packet sent to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public final class EntitySoundPacketEvent extends PacketEvent<EntitySoundPacket> {
    public EntitySoundPacketEvent(EntitySoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver) {
        super(packet, sender, receiver);
    }
}
