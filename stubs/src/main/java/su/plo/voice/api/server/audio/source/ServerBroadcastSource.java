// Stand-in for Plasmo Voice's ServerBroadcastSource: audio for the given players, or for everyone when none are given.
package su.plo.voice.api.server.audio.source;

import java.util.Collection;

import su.plo.voice.api.server.player.VoicePlayer;

public interface ServerBroadcastSource extends BaseServerDirectSource {
    Collection<VoicePlayer> getPlayers();

    void setPlayers(Collection<VoicePlayer> players);
}
