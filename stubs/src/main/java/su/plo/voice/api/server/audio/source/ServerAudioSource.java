// Stand-in for Plasmo Voice's ServerAudioSource: an audio stream on a source line.
package su.plo.voice.api.server.audio.source;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerAudioSource<S extends SourceInfo> {
    UUID getId();

    ServerSourceLine getLine();

    CompletableFuture<S> resolveSourceInfo();
}
