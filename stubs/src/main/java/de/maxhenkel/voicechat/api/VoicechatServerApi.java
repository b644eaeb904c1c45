// Stand-in for Simple Voice Chat's server API: only the members the bridge calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.packets.ConvertiblePacket;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface VoicechatServerApi extends VoicechatApi {
    /** Null when the player is not online. */
    VoicechatConnection getConnectionOf(UUID playerId);

    /** An empty packet whose builders start blank. */
    ConvertiblePacket createPacket();

    Position createPosition(double x, double y, double z);

    void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet);

    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);

    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);
}
