// Stand-in for Plasmo Voice's ServerStaticSource: audio at a fixed position.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerStaticSource extends ServerProximitySource<SourceInfo> {
}
