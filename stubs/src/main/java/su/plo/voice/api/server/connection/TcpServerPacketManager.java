// Stand-in for Plasmo Voice's TCP packet manager: control packets to every player with the voice client.
package su.plo.voice.api.server.connection;

import su.plo.voice.proto.packets.Packet;

public interface TcpServerPacketManager {
    void broadcast(Packet packet);
}
