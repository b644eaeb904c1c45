// Stand-in for Simple Voice Chat's microphone packet: one frame of a player's voice; empty ends speech.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class MicrophonePacket extends ConvertiblePacket {
    public MicrophonePacket(UUID sender, byte[] opusEncodedData, long sequenceNumber) {
        super(sender, opusEncodedData, sequenceNumber);
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }
}
