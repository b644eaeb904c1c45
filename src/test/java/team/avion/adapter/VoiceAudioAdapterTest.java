package team.avion.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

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

		assertEquals(List.of(), orderer.returned(third));
		assertEquals(List.of(otherEntity), orderer.returned(otherEntity));
		assertEquals(List.of(first), orderer.returned(first));
		assertEquals(List.of(second, third), orderer.returned(second));

		VoiceAudioFrame lost = frame(7);
		VoiceAudioFrame held = frame(7);
		orderer.queued(lost);
		orderer.queued(held);
		assertEquals(List.of(), orderer.returned(held));
		assertEquals(List.of(held), orderer.flushEntity(7));
		assertEquals(List.of(lost), orderer.returned(lost));
	}

	@Test
	void debouncedEndIsCancelledByANewFrameAndFiresOnceOtherwise() throws InterruptedException
	{
		VoiceAudioEndDebouncer<String> ends = new VoiceAudioEndDebouncer<>("test-audio-end");
		List<String> fired = new CopyOnWriteArrayList<>();
		ends.schedule("Alex", () -> fired.add("cancelled"));
		assertTrue(ends.cancel("Alex"));
		ends.schedule("Alex", () -> fired.add("replaced"));
		ends.schedule("Alex", () -> fired.add(Thread.currentThread().getName()));
		Thread.sleep(600);

		assertEquals(List.of("test-audio-end"), fired);
		assertFalse(ends.cancel("Alex"));
		ends.close();
	}

	@Test
	void onlyAnIncludeAudienceLimitsItsListeners()
	{
		UUID listener = UUID.randomUUID();
		VoiceAudioAudience include = new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE, Set.of(listener));
		assertTrue(include.allows(listener));
		assertFalse(include.allows(UUID.randomUUID()));
		assertTrue(VoiceAudioAudience.PROXIMITY.allows(UUID.randomUUID()));
	}

	private static VoiceAudioFrame frame(int entityId)
	{
		return new VoiceAudioFrame(UUID.randomUUID(), "test", VoiceAudioSource.player(entityId, UUID.randomUUID(), 30F), VoiceAudioAudience.PROXIMITY, 0L, 0, 1F, new byte[] {1});
	}
}
