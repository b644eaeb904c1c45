// Stand-in for Plasmo Voice's ServerProximitySource: a source at a position, heard by players within the distance.
package su.plo.voice.api.server.audio.source;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerProximitySource<S extends SourceInfo> extends ServerAudioSource<S> {
    ServerPos3d getPosition();

    /** The data is encrypted with the server's encryption. */
    void sendAudioFrame(byte[] data, long sequenceNumber, short distance);

    void sendAudioEnd(long sequenceNumber, short distance);
}
