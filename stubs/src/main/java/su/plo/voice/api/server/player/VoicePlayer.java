// Stand-in for Plasmo Voice's VoicePlayer: a player as Plasmo Voice knows it.
package su.plo.voice.api.server.player;

import su.plo.slib.api.server.entity.McServerPlayer;

public interface VoicePlayer {
    McServerPlayer getInstance();
}
