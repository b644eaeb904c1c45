// Stand-in for Plasmo Voice's Packet: anything sent between the voice server and its clients.
package su.plo.voice.proto.packets;

public interface Packet {
}
