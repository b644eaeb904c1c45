// Stand-in for Plasmo Voice's SourceInfo: what clients learn about a source; here only whether it is stereo.
package su.plo.voice.proto.data.audio.source;

public class SourceInfo {
    private final boolean stereo;

    public SourceInfo(boolean stereo) {
        this.stereo = stereo;
    }

    public boolean isStereo() {
        return stereo;
    }
}
