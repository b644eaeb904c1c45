/*
 * Tallies per-stage debug counters for the audio path. Each public record method turns one event
 * into named increments plus an optional note and passes them to record. record merges them into
 * that stage's sorted totals under the instance lock. A stage is logged and dropped only when an
 * event arrives after its five seconds, so an idle stage waits for its next event or for flushAll.
 */
package team.avion.adapter;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Counts what passes each audio stage while debug is on. A stage's counts are logged and reset
 * once five seconds have gone by since it started counting, and all of them on flushAll.
 */
public final class VoiceAudioDebugMetrics
{
	private static final long LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);

	private final BooleanSupplier enabled;
	private final Consumer<String> log;
	private final Map<String, StageCounts> stages = new HashMap<>();

	public VoiceAudioDebugMetrics(BooleanSupplier enabled, Consumer<String> log)
	{
		this.enabled = enabled;
		this.log = log;
	}

	public void recordFrame(String stage, long sequenceNumber, int bytes)
	{
		// Two frames of 100 and 60 bytes give {bytes=160, frames=2}, and the note keeps only the
		// latest sequence number.
		record(stage, Map.of("frames", 1L, "bytes", (long) bytes), "last sequence " + sequenceNumber);
	}

	public void recordCorrelation(String stage, boolean matched, long latencyNanos)
	{
		// Latency is summed, not averaged: divide latency-us by matched plus unmatched for a mean.
		record(stage, Map.of(matched ? "matched" : "unmatched", 1L, "latency-us", TimeUnit.NANOSECONDS.toMicros(latencyNanos)), null);
	}

	public void recordBatch(String stage, int frames, int queued, long exchangeNanos, int audioResponses)
	{
		record(stage, Map.of("batches", 1L, "frames", (long) frames, "audio-responses", (long) audioResponses, "exchange-us", TimeUnit.NANOSECONDS.toMicros(exchangeNanos)), "still queued " + queued);
	}

	public void recordEnd(String stage, String outcome)
	{
		record(stage, Map.of("ends-" + outcome, 1L), null);
	}

	public synchronized void flushAll()
	{
		if (enabled.getAsBoolean())
			stages.forEach(this::write);
		// Counts are dropped even while disabled, so turning debug on later starts from zero.
		stages.clear();
	}

	private synchronized void record(String stage, Map<String, Long> values, String last)
	{
		if (!enabled.getAsBoolean())
			return;

		StageCounts counts = stages.computeIfAbsent(stage, ignored -> new StageCounts(System.nanoTime()));
		values.forEach((name, value) -> counts.totals.merge(name, value, Long::sum));
		if (last != null)
			counts.last = last;
		if (System.nanoTime() - counts.startedNanos >= LOG_INTERVAL_NANOS)
		{
			write(stage, counts);
			stages.remove(stage);
		}
	}

	private void write(String stage, StageCounts counts)
	{
		log.accept("[audio-debug] " + stage + " " + counts.totals + (counts.last == null ? "" : ", " + counts.last));
	}

	private static final class StageCounts
	{
		private final long startedNanos;
		/**
		 * A TreeMap keeps the logged keys in alphabetical order.
		 */
		private final Map<String, Long> totals = new TreeMap<>();
		private String last;

		private StageCounts(long startedNanos)
		{
			this.startedNanos = startedNanos;
		}
	}
}
