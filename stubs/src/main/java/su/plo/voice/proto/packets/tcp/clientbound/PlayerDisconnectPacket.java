// Stand-in for Plasmo Voice's PlayerDisconnectPacket: removes a player from the clients' lists.
package su.plo.voice.proto.packets.tcp.clientbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public record PlayerDisconnectPacket(UUID playerId) implements Packet {
}
