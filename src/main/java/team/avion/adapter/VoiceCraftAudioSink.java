/*
 * Receives what the voice server sends back: bridged frames, entity audio and its end marker.
 */
package team.avion.adapter;

public interface VoiceCraftAudioSink
{
	void receiveAudioFrame(VoiceAudioFrame frame);

	void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame);

	void receiveEntityAudioEnd(int entityId, long sequenceNumber);
}
