// Stand-in for Plasmo Voice's ServerDirectSource: audio for one player.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;

public interface ServerDirectSource extends BaseServerDirectSource {
    VoiceServerPlayer getPlayer();
}
