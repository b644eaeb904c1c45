// Stand-in for Plasmo Voice's VoicePlayerInfo: a player as voice clients list it.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public record VoicePlayerInfo(UUID playerId, String playerNick, boolean muted, boolean voiceDisabled, boolean microphoneMuted) {
}
