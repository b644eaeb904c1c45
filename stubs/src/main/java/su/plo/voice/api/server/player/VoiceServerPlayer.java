// Stand-in for Plasmo Voice's VoiceServerPlayer: an online player, with or without the voice client.
package su.plo.voice.api.server.player;

import su.plo.voice.proto.packets.Packet;

public interface VoiceServerPlayer extends VoicePlayer {
    boolean hasVoiceChat();

    void sendPacket(Packet packet);
}
