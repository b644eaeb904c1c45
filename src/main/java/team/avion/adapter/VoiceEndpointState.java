package team.avion.adapter;

import java.util.Set;
import java.util.UUID;

/**
 * An online player's voice transports and the entity they speak through.
 */
public record VoiceEndpointState(UUID playerId, String playerName, int entityId, Set<String> transports)
{
	public boolean isConnectedThrough(String transport)
	{
		return transports.contains(transport);
	}
}
