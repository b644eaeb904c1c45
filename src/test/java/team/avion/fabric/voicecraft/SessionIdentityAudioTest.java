/*
 * Registers an identity listener and an audio sink on the running mod's session manager, binds a
 * voice client to Alex, and then checks the register event, the returned audio and the unregister
 * event after the entity is removed. Both callbacks append to one list, so the assertions check
 * identity and audio events in a single order.
 */
package team.avion.fabric.voicecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.VoiceServerStandIn;
import team.avion.StandInHarness;
import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.fabric.VoiceCraftJava;

/**
 * The session manager's identities and returned audio, through the mod as the stand-in server
 * starts it, against the voice server stand-in.
 */
class SessionIdentityAudioTest
{
	/**
	 * Shared by both callback classes. CopyOnWriteArrayList lets the test read the list while
	 * callbacks may still append to it.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();

	@Test
	void boundPlayerIdentityAndReturnedAudioFollowTheVoiceClient() throws InterruptedException
	{
		try (StandInHarness harness = new StandInHarness())
		{
			VoiceServerStandIn voiceServer = harness.voiceServer("token");
			harness.configure("config.voicecraft.transport.host", "localhost", "config.voicecraft.transport.port", voiceServer.port(), "config.voicecraft.transport.login-token", "token");
			harness.start();
			harness.await("^session \\w+ logged in$", 10_000);
			FabricVoiceCraftSessionManager sessions = VoiceCraftJava.getInstance().getSessionManager();
			sessions.registerIdentityListener(new IdentityLog());
			sessions.registerAudioSink(new AudioLog());

			harness.command("join Alex");
			String[] client = harness.newVoiceClient(voiceServer);
			int entityId = Integer.parseInt(client[0]);
			harness.command("as Alex voice bind " + client[1]);
			// Offline players get a name-based UUID built from "OfflinePlayer:" plus the name, and
			// the identity must carry it.
			UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
			// Right after the bind, the register event must be the only entry.
			assertEquals(List.of("registered " + new VoiceCraftEntityIdentity(entityId, alex, "Alex")), heard);

			// A timestamp beyond 16 bits is sent as its low 16 bits and still matches its return, so
			// it keeps its origin and the frame after it is not held; the marker comes back unmatched.
			sessions.sendAudioFrame(frame(entityId, alex, 0x10001, "first"));
			sessions.sendAudioFrame(frame(entityId, alex, 2, "second"));
			// The marker goes out as raw entity audio, not as a frame, and comes back with origin
			// voicecraft.
			sessions.sendEntityAudio(entityId, 3, 1F, "marker".getBytes(StandardCharsets.UTF_8));
			awaitHeard("voicecraft marker");
			sessions.sendEntityAudioEnd(entityId, 9L);
			// subList skips the register entry at index 0.
			assertEquals(List.of("test first", "test second", "voicecraft marker", "end " + entityId), heard.subList(1, heard.size()));

			// Removing the entity on the voice server must unregister the identity and leave
			// entityIdentities empty.
			voiceServer.command("remove " + entityId);
			awaitHeard("unregistered " + new VoiceCraftEntityIdentity(entityId, alex, "Alex"));
			assertEquals(List.of(), List.copyOf(sessions.entityIdentities()));
		}
	}

	/**
	 * Polls every 100 ms for at most 50 tries, about five seconds. It then requires the entry to
	 * be the newest in the list, not merely present.
	 */
	private void awaitHeard(String entry) throws InterruptedException
	{
		for (int tries = 0; !heard.contains(entry) && tries < 50; tries++)
			Thread.sleep(100);
		assertEquals(entry, heard.get(heard.size() - 1));
	}

	private static VoiceAudioFrame frame(int entityId, UUID playerId, int timestamp, String words)
	{
		return new VoiceAudioFrame(UUID.randomUUID(), "test", VoiceAudioSource.player(entityId, playerId, 30F), VoiceAudioAudience.PROXIMITY, timestamp, timestamp, 1F, words.getBytes(StandardCharsets.UTF_8));
	}

	private final class IdentityLog implements VoiceCraftIdentityListener
	{
		@Override
		public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {heard.add("registered " + identity);}

		@Override
		public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {heard.add("unregistered " + identity);}
	}

	private final class AudioLog implements VoiceCraftAudioSink
	{
		@Override
		public void receiveAudioFrame(VoiceAudioFrame frame) {heard.add(frame.originAdapter() + " " + new String(frame.opusFrame(), StandardCharsets.UTF_8));}

		/**
		 * Raw entity audio is not logged, so the marker appears only through receiveAudioFrame.
		 */
		@Override
		public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame)
		{
		}

		@Override
		public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {heard.add("end " + entityId);}
	}
}
