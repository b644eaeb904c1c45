// Stand-in for Simple Voice Chat's event for a microphone packet a player's client sends.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public final class MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
    public MicrophonePacketEvent(MicrophonePacket packet, VoicechatConnection sender) {
        super(packet, sender, null);
    }
}
