package team.avion.adapter;

/**
 * What a bridged audio stream comes from: a player, another entity, a fixed position, one
 * receiving player only, or everyone.
 */
public enum VoiceAudioSourceType
{
	PLAYER,
	ENTITY,
	POSITION,
	DIRECT,
	BROADCAST
}
