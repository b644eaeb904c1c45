/*
 * Checks that VoiceAudioReturnOrderer releases a returned frame only once every frame queued
 * before it for the same entity has come back, and that flushing an entity hands over the frames
 * it was holding.
 */
package team.avion.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class VoiceAudioAdapterTest
{
	@Test
	void returnedFramesLeaveInQueuedOrderPerEntity()
	{
		VoiceAudioReturnOrderer orderer = new VoiceAudioReturnOrderer();
		VoiceAudioFrame first = frame(7);
		VoiceAudioFrame second = frame(7);
		VoiceAudioFrame third = frame(7);
		VoiceAudioFrame otherEntity = frame(8);
		List.of(first, second, third, otherEntity).forEach(orderer::queued);

		// Frame third comes back first and is held. Entity 8 keeps its own queue, so its frame
		// passes at once.
		assertEquals(List.of(), orderer.returned(third));
		assertEquals(List.of(otherEntity), orderer.returned(otherEntity));
		assertEquals(List.of(first), orderer.returned(first));
		assertEquals(List.of(second, third), orderer.returned(second));

		VoiceAudioFrame lost = frame(7);
		VoiceAudioFrame held = frame(7);
		orderer.queued(lost);
		orderer.queued(held);
		assertEquals(List.of(), orderer.returned(held));
		// flushEntity(7) gives up held, so when lost comes back later it passes on its own.
		assertEquals(List.of(held), orderer.flushEntity(7));
		assertEquals(List.of(lost), orderer.returned(lost));
	}

	private static VoiceAudioFrame frame(int entityId)
	{
		return new VoiceAudioFrame(UUID.randomUUID(), "test", VoiceAudioSource.player(entityId, UUID.randomUUID(), 30F), VoiceAudioAudience.PROXIMITY, 0L, 0, 1F, new byte[] {1});
	}
}
