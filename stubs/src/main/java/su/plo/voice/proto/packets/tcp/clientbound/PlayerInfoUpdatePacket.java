// Stand-in for Plasmo Voice's PlayerInfoUpdatePacket: adds or updates a player in the clients' lists.
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.Packet;

public record PlayerInfoUpdatePacket(VoicePlayerInfo playerInfo) implements Packet {
}
