package team.avion.adapter;

import java.util.Set;
import java.util.UUID;

/**
 * Who may hear a frame. Only an INCLUDE audience limits it to its players.
 */
public record VoiceAudioAudience(Mode mode, Set<UUID> playerIds)
{
	public static final VoiceAudioAudience PROXIMITY = new VoiceAudioAudience(Mode.PROXIMITY, Set.of());
	public static final VoiceAudioAudience EVERYONE = new VoiceAudioAudience(Mode.EVERYONE, Set.of());

	public boolean allows(UUID playerId)
	{
		return mode != Mode.INCLUDE || playerIds.contains(playerId);
	}

	public enum Mode
	{
		PROXIMITY,
		EVERYONE,
		INCLUDE
	}
}
