// Stand-in for Simple Voice Chat's event for a static sound packet sent to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public final class StaticSoundPacketEvent extends PacketEvent<StaticSoundPacket> {
    public StaticSoundPacketEvent(StaticSoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver) {
        super(packet, sender, receiver);
    }
}
