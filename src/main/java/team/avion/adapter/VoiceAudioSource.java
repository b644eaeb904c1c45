package team.avion.adapter;

import java.util.Optional;
import java.util.UUID;

/**
 * Where a stream of bridged audio comes from. The entity id is 0 until the voice server has an
 * entity for the stream.
 */
public record VoiceAudioSource(UUID streamId, VoiceAudioSourceType type, int voiceCraftEntityId, UUID playerId, UUID minecraftEntityId, String worldId, double x, double y, double z, float distance, String category, boolean stereo)
{
	/**
	 * A player's own voice: the stream id and the Minecraft entity are the player, with no world,
	 * position or category.
	 */
	public static VoiceAudioSource player(int voiceCraftEntityId, UUID playerId, float distance)
	{
		return new VoiceAudioSource(playerId, VoiceAudioSourceType.PLAYER, voiceCraftEntityId, playerId, playerId, "", 0.0, 0.0, 0.0, distance, "", false);
	}

	public VoiceAudioSource withVoiceCraftEntityId(int entityId)
	{
		return new VoiceAudioSource(streamId, type, entityId, playerId, minecraftEntityId, worldId, x, y, z, distance, category, stereo);
	}

	/**
	 * The speaking player, only for player sources; a direct source's player is its receiver.
	 */
	public Optional<UUID> playerIdentity()
	{
		return type == VoiceAudioSourceType.PLAYER ? Optional.ofNullable(playerId) : Optional.empty();
	}
}
