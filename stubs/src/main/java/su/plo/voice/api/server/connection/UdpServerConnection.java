// Stand-in for Plasmo Voice's UDP connection: a player's voice client link.
package su.plo.voice.api.server.connection;

import su.plo.voice.api.server.player.VoicePlayer;

public interface UdpServerConnection {
    VoicePlayer getPlayer();
}
