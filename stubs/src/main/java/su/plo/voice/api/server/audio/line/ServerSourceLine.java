// Stand-in for Plasmo Voice's ServerSourceLine: a named line (e.g. proximity) that makes audio sources.
package su.plo.voice.api.server.audio.line;

import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerStaticSource;
import su.plo.voice.api.server.player.VoiceServerPlayer;

public interface ServerSourceLine {
    String getName();

    ServerPlayerSource createPlayerSource(VoiceServerPlayer player, boolean stereo);

    ServerEntitySource createEntitySource(McServerEntity entity, boolean stereo);

    ServerStaticSource createStaticSource(ServerPos3d position, boolean stereo);

    ServerDirectSource createDirectSource(VoiceServerPlayer receiver, boolean stereo);

    ServerBroadcastSource createBroadcastSource(boolean stereo);
}
