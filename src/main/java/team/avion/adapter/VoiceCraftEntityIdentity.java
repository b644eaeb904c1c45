package team.avion.adapter;

import java.util.UUID;

/**
 * The player a bound voice server entity stands for.
 */
public record VoiceCraftEntityIdentity(int entityId, UUID playerId, String playerName)
{
}
