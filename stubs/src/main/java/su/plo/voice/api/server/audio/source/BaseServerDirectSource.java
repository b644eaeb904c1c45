// Stand-in for Plasmo Voice's BaseServerDirectSource: audio sent to players wherever they are.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface BaseServerDirectSource extends ServerAudioSource<SourceInfo> {
    /** The data is encrypted with the server's encryption. */
    void sendAudioFrame(byte[] data, long sequenceNumber);

    void sendAudioEnd(long sequenceNumber);
}
