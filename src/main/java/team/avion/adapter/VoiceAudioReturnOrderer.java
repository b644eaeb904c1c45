package team.avion.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The voice server may return an entity's frames in any order. Each entity keeps its frames by
 * route id in the order they were queued; a returned frame is held until every frame queued before
 * it has come back. A frame the orderer never saw queued is handed out at once.
 */
public final class VoiceAudioReturnOrderer
{
	private final Map<Integer, LinkedHashMap<UUID, VoiceAudioFrame>> framesByEntity = new HashMap<>();

	public synchronized void queued(VoiceAudioFrame frame)
	{
		framesByEntity.computeIfAbsent(frame.source().voiceCraftEntityId(), ignored -> new LinkedHashMap<>()).put(frame.routeId(), null);
	}

	/**
	 * Returns the frames now ready, oldest first: none while an earlier frame is still out.
	 */
	public synchronized List<VoiceAudioFrame> returned(VoiceAudioFrame frame)
	{
		int entityId = frame.source().voiceCraftEntityId();
		LinkedHashMap<UUID, VoiceAudioFrame> frames = framesByEntity.get(entityId);
		if (frames == null || !frames.containsKey(frame.routeId()))
			return List.of(frame);

		// Replacing the value of a present key keeps its place in the order.
		frames.put(frame.routeId(), frame);
		List<VoiceAudioFrame> released = new ArrayList<>();
		Iterator<VoiceAudioFrame> iterator = frames.values().iterator();
		while (iterator.hasNext())
		{
			VoiceAudioFrame next = iterator.next();
			if (next == null)
				break;
			released.add(next);
			iterator.remove();
		}
		if (frames.isEmpty())
			framesByEntity.remove(entityId);
		return released;
	}

	/**
	 * Hands out the returned frames still held for the entity, in queued order, and forgets the
	 * ones still out; those pass straight through if they come back later.
	 */
	public synchronized List<VoiceAudioFrame> flushEntity(int entityId)
	{
		LinkedHashMap<UUID, VoiceAudioFrame> frames = framesByEntity.remove(entityId);
		return frames == null ? List.of() : frames.values().stream().filter(Objects::nonNull).toList();
	}

	public synchronized void clear()
	{
		framesByEntity.clear();
	}
}
