package team.avion.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one delayed task per key on a single daemon thread. Scheduling again for a key replaces its
 * pending task; a task runs only if it is still the pending one when its delay is over.
 */
public final class VoiceAudioEndDebouncer<K>
{
	private static final long DELAY_MILLIS = 200L;

	private final Map<K, Object> pending = new ConcurrentHashMap<>();
	private final ScheduledExecutorService executor;

	public VoiceAudioEndDebouncer(String threadName)
	{
		executor = Executors.newSingleThreadScheduledExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, threadName);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void schedule(K key, Runnable task)
	{
		Object token = new Object();
		pending.put(key, token);
		executor.schedule(() ->
		{
			if (pending.remove(key, token))
				task.run();
		}, DELAY_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns whether a task was pending for the key.
	 */
	public boolean cancel(K key)
	{
		return pending.remove(key) != null;
	}

	public void close()
	{
		pending.clear();
		executor.shutdownNow();
	}
}
