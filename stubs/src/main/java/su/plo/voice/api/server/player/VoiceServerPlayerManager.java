// Stand-in for Plasmo Voice's player manager: every online player by UUID.
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

public interface VoiceServerPlayerManager {
    Optional<VoiceServerPlayer> getPlayerById(UUID playerId);
}
