// Stand-in for Plasmo Voice's PlayerStatePacket: a client turned its voice or its microphone off or on.
package su.plo.voice.proto.packets.tcp.serverbound;

import su.plo.voice.proto.packets.Packet;

public final class PlayerStatePacket implements Packet {
    private final boolean voiceDisabled;
    private final boolean microphoneMuted;

    public PlayerStatePacket(boolean voiceDisabled, boolean microphoneMuted) {
        this.voiceDisabled = voiceDisabled;
        this.microphoneMuted = microphoneMuted;
    }

    public boolean isVoiceDisabled() {
        return voiceDisabled;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }
}
