/*
 * A player's voice state: voice disabled and microphone muted flags.
 */
package team.avion.adapter;

import java.util.UUID;

public record VoiceCraftPlayerState(UUID playerId, boolean voiceDisabled, boolean microphoneMuted)
{
}
