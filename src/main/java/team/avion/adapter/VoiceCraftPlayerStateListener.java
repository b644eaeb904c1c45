/*
 * Receives each update to a player's voice-disabled and microphone-muted flags.
 */
package team.avion.adapter;

public interface VoiceCraftPlayerStateListener
{
	void playerVoiceStateUpdated(VoiceCraftPlayerState state);
}
