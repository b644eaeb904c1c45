/*
 * Each test builds a fresh harness with both voice mods loaded and waits for the Plasmo addon and
 * a logged-in session. It then drives players with harness commands and matches the lines the
 * Plasmo and SVC handlers print. Checks that something does not happen use a short await inside
 * assertThrows, or seen after the fact.
 */
package team.avion.fabric.adapters.plasmo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.VoiceServerStandIn;
import team.avion.StandInHarness;

/**
 * The Plasmo Voice bridge as the mod's start loads it into the Plasmo Voice stand-in: Alex and Bea
 * have the Plasmo Voice client, Sam only voice chat, Cid neither; their audio goes through the
 * voice server stand-in.
 */
class PlasmoVoiceBridgeTest {
    private VoiceServerStandIn voiceServer;

    @Test
    void plasmoPlayersAreHeardThroughTheVoiceServerAndOtherTransportsAreAnnounced() {
        try (StandInHarness harness = start()) {
            harness.command("plasmo talk Alex hello there");
            harness.await("^plasmo Bea gets player source Alex seq 0 distance 16: hello there$", 5_000);
            harness.command("plasmo end Alex");
            harness.await("^plasmo Bea gets player source Alex seq \\d+ \\(end\\)$", 5_000);
            // A second end line within one second would fail the test, so the end is delivered
            // once.
            assertThrows(AssertionError.class, () -> harness.await("^plasmo Bea gets .*\\(end\\)", 1_000));
            assertFalse(harness.seen("^plasmo (Alex gets player source Alex|.*\\(proximity\\)$)"));
            // Plasmo players are not announced to other Plasmo clients as player info. A player on
            // another transport is, as Sam shows below.
            assertFalse(harness.seen("^plasmo \\S+ gets PlayerInfoUpdatePacket.*playerNick=(Alex|Bea),"));

            // A Plasmo state change for Alex must show up in the state projected to SVC.
            harness.command("plasmo state Alex true false");
            harness.await("^svc Alex projected connected true disabled true$", 5_000);
            harness.command("svc connect Sam");
            harness.await("^plasmo Bea gets PlayerInfoUpdatePacket.*playerNick=Sam, muted=false", 5_000);
        }
    }

    @Test
    void playerOnBothTransportsIsHeardOnceThroughThePrimaryOne() {
        try (StandInHarness harness = start()) {
            // Alex is on both transports. client-priority lists simple-voice-chat first, so only
            // the SVC audio may reach Bea and the Plasmo audio must not appear anywhere.
            harness.command("svc connect Alex");
            harness.command("plasmo talk Alex through plasmo");
            harness.command("svc talk Alex through svc");
            harness.await("^plasmo Bea gets player source Alex seq 0 distance \\d+: through svc$", 5_000);
            assertFalse(harness.seen("through plasmo"));
        }
    }

    @Test
    void addonBroadcastSourceComesBackOnceThroughAVirtualEntity() {
        try (StandInHarness harness = start()) {
            harness.command("plasmo source broadcast addon news");
            harness.await("^plasmo Bea gets broadcast source seq 0: addon news$", 5_000);
            // The broadcast is listed as a bridged entity on the voice server. Its return must not
            // reach Bea a second time.
            this.voiceServer.command("entities");
            harness.await("name proximity \\| description Bridged from plasmo", 5_000);
            assertThrows(AssertionError.class, () -> harness.await("^plasmo Bea gets broadcast source", 1_000));
        }
    }

    @Test
    void voiceClientBoundToAPlayerWithoutPlasmoIsHeard() {
        try (StandInHarness harness = start()) {
            // newVoiceClient gives the entity id and then the bind key. Cid has neither voice mod,
            // yet the voice server's say reaches Bea as an entity source.
            String[] client = harness.newVoiceClient(this.voiceServer);
            String id = client[0];
            harness.command("as Cid voice bind " + client[1]);
            this.voiceServer.command("say " + id + " hi from cid");
            harness.await("^plasmo Bea gets entity source Cid seq 0 distance \\d+: hi from cid$", 5_000);
        }
    }

    /** Alex and Bea connect through Plasmo Voice once the mod has logged in; Sam and Cid only join. */
    private StandInHarness start() {
        StandInHarness harness = new StandInHarness("voicechat", "plasmovoice");
        this.voiceServer = harness.voiceServer("plasmo-token");
        // client-priority, which puts SVC ahead of Plasmo, is what the dual-transport test relies
        // on. The token matches the one the voice server was created with.
        harness.configure(
                "config.adapters.plasmo.enabled", true,
                "config.adapters.simple-voice-chat.enabled", true,
                "config.adapters.client-priority", List.of("simple-voice-chat", "plasmo"),
                "config.voicecraft.transport.host", "127.0.0.1",
                "config.voicecraft.transport.port", this.voiceServer.port(),
                "config.voicecraft.transport.login-token", "plasmo-token");
        harness.start();
        // The addon must load within a second and the session must log in before any player joins.
        harness.await("^plasmo addon voicecraft-java loaded$", 1_000);
        harness.await("^session \\S+ logged in", 10_000);
        for (String name : new String[] {"Alex", "Bea", "Sam", "Cid"}) {
            harness.command("join " + name);
        }
        harness.command("plasmo connect Alex");
        harness.command("plasmo connect Bea");
        return harness;
    }
}
