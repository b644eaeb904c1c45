// Stand-in for Simple Voice Chat's packet events: a packet on its way from a sender to a receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public class PacketEvent<P> extends Event {
    private final P packet;
    private final VoicechatConnection sender;
    private final VoicechatConnection receiver;

    public PacketEvent(P packet, VoicechatConnection sender, VoicechatConnection receiver) {
        this.packet = packet;
        this.sender = sender;
        this.receiver = receiver;
    }

    public P getPacket() {
        return packet;
    }

    /** Null when the server or an addon sends the packet. */
    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    /** Null for a packet the server receives. */
    public VoicechatConnection getReceiverConnection() {
        return receiver;
    }
}
