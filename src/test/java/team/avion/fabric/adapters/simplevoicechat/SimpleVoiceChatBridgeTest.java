/*
 * Each test builds a fresh harness with only the voicechat mod loaded, logs in, and matches the
 * lines the SVC handlers print while harness commands drive the players. Checks that something
 * does not happen use a short await inside assertThrows, or seen.
 */
package team.avion.fabric.adapters.simplevoicechat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import standin.VoiceServerStandIn;
import team.avion.StandInHarness;

/**
 * The Simple Voice Chat bridge as the voice chat stand-in loads it: Alex and Bea have the voice
 * chat client, Cid has not; their audio goes through the voice server stand-in.
 */
class SimpleVoiceChatBridgeTest {
    private VoiceServerStandIn voiceServer;

    @Test
    void voiceChatPlayersHearEachOtherThroughTheVoiceServer() {
        try (StandInHarness harness = start()) {
            harness.command("svc talk Alex hello bea");
            harness.await("^svc Bea gets entity sound from Alex seq \\d+: hello bea$", 5_000);
            harness.command("svc quiet Alex");
            harness.await("^svc Bea gets entity sound from Alex seq \\d+ \\(end\\)$", 5_000);
            // A second end line within one second fails the test, so the end arrives once.
            assertThrows(AssertionError.class, () -> harness.await("^svc Bea gets .*\\(end\\)", 1_000));
            // Alex hears nothing, himself included, and no line ends marked proximity.
            assertFalse(harness.seen("^svc Alex gets|\\(proximity\\)$"));
        }
    }

    @Test
    void addonSoundReachesOnlyItsReceiverThroughAVirtualEntity() {
        try (StandInHarness harness = start()) {
            harness.command("svc sound static Bea ping for bea");
            harness.await("^svc Bea gets static sound from \\S+ seq \\d+: ping for bea$", 5_000);
            // The static sound is listed as a bridged entity on the voice server. The assertThrows
            // below shows that no player gets it twice.
            this.voiceServer.command("entities");
            harness.await("description Bridged from simple-voice-chat", 5_000);
            assertThrows(AssertionError.class, () -> harness.await("^svc \\w+ gets static sound", 1_000));
        }
    }

    @Test
    void voiceClientBoundToAPlayerWithoutVoiceChatIsHeard() {
        try (StandInHarness harness = start()) {
            // client[0] is the entity id and client[1] the bind key.
            String[] client = harness.newVoiceClient(this.voiceServer);
            String id = client[0];
            harness.command("as Cid voice bind " + client[1]);
            // Binding Cid projects him into SVC as connected and not disabled before any audio is
            // sent.
            harness.await("^svc Cid projected connected true disabled false$", 5_000);
            this.voiceServer.command("say " + id + " hi from cid");
            harness.await("^svc Bea gets entity sound from Cid seq \\d+: hi from cid$", 5_000);
        }
    }

    /** Alex and Bea connect through voice chat once the mod has logged in; Cid only joins. */
    private StandInHarness start() {
        StandInHarness harness = new StandInHarness("voicechat");
        this.voiceServer = harness.voiceServer("svc-token");
        harness.configure(
                "config.adapters.simple-voice-chat.enabled", true,
                "config.voicecraft.transport.host", "127.0.0.1",
                "config.voicecraft.transport.port", this.voiceServer.port(),
                "config.voicecraft.transport.login-token", "svc-token");
        harness.start();
        // Players join only after the session has logged in, within ten seconds.
        harness.await("^session \\S+ logged in", 10_000);
        for (String name : new String[] {"Alex", "Bea", "Cid"}) {
            harness.command("join " + name);
        }
        harness.command("svc connect Alex");
        harness.command("svc connect Bea");
        return harness;
    }
}
