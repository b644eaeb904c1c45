// Stand-in for Plasmo Voice's ServerEntitySource: audio that follows an entity.
package su.plo.voice.api.server.audio.source;

import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerEntitySource extends ServerProximitySource<SourceInfo> {
    McServerEntity getEntity();
}
