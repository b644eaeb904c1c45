package team.avion.adapter;

/**
 * Carries audio to the voice server and hands what comes back to the registered sinks.
 */
public interface VoiceCraftAudioBridge
{
	void sendAudioFrame(VoiceAudioFrame frame);

	void sendEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame);

	void sendEntityAudioEnd(int entityId, long sequenceNumber);

	void registerAudioSink(VoiceCraftAudioSink sink);

	void unregisterAudioSink(VoiceCraftAudioSink sink);
}
