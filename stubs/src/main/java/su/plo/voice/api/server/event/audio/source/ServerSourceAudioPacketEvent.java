// Stand-in for Plasmo Voice's ServerSourceAudioPacketEvent: a source is about to send audio; cancelled or handled, it is not delivered.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.event.EventCancellable;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public final class ServerSourceAudioPacketEvent extends EventCancellable {
    private final ServerAudioSource<?> source;
    private final SourceAudioPacket packet;
    private final short distance;
    private volatile Result result = Result.IGNORED;

    public ServerSourceAudioPacketEvent(ServerAudioSource<?> source, SourceAudioPacket packet, short distance) {
        this.source = source;
        this.packet = packet;
        this.distance = distance;
    }

    public ServerAudioSource<?> getSource() {
        return source;
    }

    public SourceAudioPacket getPacket() {
        return packet;
    }

    public short getDistance() {
        return distance;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public enum Result {
        IGNORED,
        HANDLED
    }
}
