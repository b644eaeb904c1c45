package team.avion.adapter;

import java.util.UUID;

/**
 * One Opus frame on its way through the voice server; the route id stays the same on the way back.
 */
public record VoiceAudioFrame(UUID routeId, String originAdapter, VoiceAudioSource source, VoiceAudioAudience audience, long sequenceNumber, int timestamp, float loudness, byte[] opusFrame)
{
}
