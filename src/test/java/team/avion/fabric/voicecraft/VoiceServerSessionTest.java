/*
 * Each test starts the mod through start() against a new VoiceServerStandIn and follows the
 * session through log lines. Login and logout lines carry a session token, which token() extracts
 * so a later line can be tied to the same session. Voice commands go in as the server or, through
 * as, as a player, and their replies are matched by their [Server] or [Alex] prefix.
 */
package team.avion.fabric.voicecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import standin.VoiceServerStandIn;
import team.avion.StandInHarness;
import team.avion.fabric.config.FabricConfig;

/**
 * The session jobs through the mod as the stand-in server starts it, against the voice server
 * stand-in on a free port.
 */
class VoiceServerSessionTest {
    /**
     * The session token is the second word, which token() takes by splitting on spaces.
     */
    private static final String LOGGED_IN = "^session (\\w+) logged in$";

    /**
     * The voice server that start() made. Tests close it, list its entities or create clients on
     * it.
     */
    private VoiceServerStandIn voiceServer;

    @Test
    void startLogsInOnlyWithTheLoginToken() {
        try (StandInHarness harness = start("wrong-token")) {
            // The wrong token is refused, and a manual reconnect with the same token fails too, so
            // no session ever logs in.
            harness.await("^login denied$", 10_000);
            harness.await("Could not connect to the voice server", 5_000);
            harness.command("voice reconnect");
            harness.await("^\\[Server] Could not connect to the voice server", 5_000);
            assertFalse(harness.seen(LOGGED_IN));
        }
    }

    @Test
    void disconnectAndReconnectCommandsEndAndOpenSessions() {
        try (StandInHarness harness = start("token")) {
            String first = token(harness.await(LOGGED_IN, 10_000));
            harness.command("voice disconnect");
            harness.await("^\\[Server] Disconnecting from the voice server", 5_000);
            harness.await("^session " + first + " logged out$", 5_000);

            harness.command("voice reconnect");
            String second = token(harness.await(LOGGED_IN, 5_000));
            harness.await("^\\[Server] Connected to the voice server", 5_000);
            // A plain reconnect while connected keeps the session, since no logout appears for it.
            // reconnect true forces a logout and a new login under a different token.
            harness.command("voice reconnect");
            harness.await("^\\[Server] Connected to the voice server", 5_000);
            assertFalse(harness.seen("^session " + second + " logged out$"));
            harness.command("voice reconnect true");
            harness.await("^session " + second + " logged out$", 5_000);
            assertNotEquals(second, token(harness.await(LOGGED_IN, 5_000)));
        }
    }

    @Test
    void connectCommandMovesTheSessionAndSavesTheEndpoint() {
        try (StandInHarness harness = start("token")) {
            String first = token(harness.await(LOGGED_IN, 10_000));
            VoiceServerStandIn other = harness.voiceServer("other-token");
            // A wrong token on the new endpoint fails. The right one moves the session and saves
            // the port and token into the config file.
            harness.command("voice connect localhost " + other.port() + " wrong");
            harness.await("^\\[Server] Could not connect to the voice server", 5_000);
            harness.command("voice connect localhost " + other.port() + " other-token");
            harness.await("^\\[Server] Connected to the voice server", 5_000);
            harness.await("^session " + first + " logged out$", 5_000);
            harness.await(LOGGED_IN, 5_000);
            FabricConfig config = new FabricConfig(harness.configFile());
            config.load();
            assertEquals(other.port(), config.getInt("config.voicecraft.transport.port", 0));
            assertEquals("other-token", config.getString("config.voicecraft.transport.login-token", ""));
        }
    }

    @Test
    void reloadKeepsTheSessionForNewSettingsAndMovesItForANewEndpoint() {
        try (StandInHarness harness = start("token")) {
            String first = token(harness.await(LOGGED_IN, 10_000));
            // The effect range is 30 before any configure. A reload with distance 12 updates it
            // without logging out.
            harness.await("^effect 1 set: range 0.0-30.0, wet/dry 1.0$", 5_000);
            harness.configure("config.voice.proximity-distance", 12);
            harness.command("voice reload");
            harness.await("^effect 1 set: range 0.0-12.0, wet/dry 1.0$", 5_000);
            assertFalse(harness.seen("^session " + first + " logged out$"));

            // Changing only the port counts as a new endpoint, so reload ends the session and logs
            // in again on the other server.
            VoiceServerStandIn other = harness.voiceServer("token");
            harness.configure("config.voicecraft.transport.port", other.port());
            harness.command("voice reload");
            harness.await("^session " + first + " logged out$", 5_000);
            harness.await(LOGGED_IN, 5_000);
        }
    }

    @Test
    void bindWithTheNewClientsKeyNamesItAndSendsPositions() {
        try (StandInHarness harness = start("token")) {
            harness.command("join Alex");
            String[] client = harness.newVoiceClient(this.voiceServer);
            // A bind key of 1 fails, while the key from newVoiceClient binds.
            harness.command("as Alex voice bind 1");
            harness.await("^\\[Alex] Binding failed", 5_000);
            harness.command("as Alex voice bind " + client[1]);
            harness.await("^\\[Alex] Your voice client is now bound", 5_000);
            // The y the voice server receives is 1.62 above the y given to move.
            harness.command("move Alex 10 64 5");
            harness.awaitEntity(this.voiceServer, "^entity " + client[0] + " \\| name Alex \\| description Bound to player Alex"
                    + " \\| world minecraft:overworld \\| position 10.0 65.62 5.0 ");
        }
    }

    @Test
    void bindfakeNamesTheClient() {
        try (StandInHarness harness = start("token")) {
            String[] client = harness.newVoiceClient(this.voiceServer);
            harness.command("voice bindfake " + client[1] + " Steve");
            harness.await("^\\[Server] Your voice client is now bound", 5_000);
            // A fake player has no world, so the world field is empty.
            harness.awaitEntity(this.voiceServer, "^entity " + client[0] + " \\| name Steve \\| description Bound to fake player Steve \\| world  \\|");
        }
    }

    @Test
    void lostConnectionIsRetriedUntilTheVoiceServerAnswers() throws Exception {
        try (StandInHarness harness = start("token")) {
            harness.await(LOGGED_IN, 10_000);
            int port = this.voiceServer.port();
            // Closing the voice server drops the session. Retries start at attempt 1 of 5, and a
            // new server on the same port with the same token is logged into again.
            this.voiceServer.close();
            harness.await("Lost the connection to the voice server", 5_000);
            harness.await("attempt 1 of 5", 5_000);
            try (VoiceServerStandIn restarted = new VoiceServerStandIn(port, "token", System.out)) {
                harness.await(LOGGED_IN, 5_000);
                harness.await("Reconnected to the voice server", 5_000);
            }
        }
    }

    @Test
    void stopDestroysOnlyTheEntitiesTheModCreatedAndLogsOut() {
        // Alex's entity comes from SVC connecting, while the bound client's entity came from
        // newVoiceClient. Stop must destroy only Alex's and then log out.
        try (StandInHarness harness = start("token", "voicechat")) {
            String session = token(harness.await(LOGGED_IN, 10_000));
            String[] client = harness.newVoiceClient(this.voiceServer);
            harness.command("voice bindfake " + client[1] + " Steve");
            harness.command("join Alex");
            harness.command("svc connect Alex");
            String alex = harness.awaitEntity(this.voiceServer, "^entity \\d+ \\| name Alex \\| description Fabric client Alex").split(" ")[1];
            harness.command("stop");
            harness.await("^entity " + alex + " destroyed$", 5_000);
            harness.await("^session " + session + " logged out$", 5_000);
            assertFalse(harness.seen("^entity " + client[0] + " destroyed$"));
        }
    }

    /** The mod, with this login token, connecting on start to a fresh voice server stand-in that expects "token". */
    private StandInHarness start(String loginToken, String... loadedMods) {
        StandInHarness harness = new StandInHarness(loadedMods);
        this.voiceServer = harness.voiceServer("token");
        // The SVC adapter is enabled only when some mod is loaded. The voice server always expects
        // "token", whatever login token the mod is given.
        harness.configure("config.voicecraft.transport.host", "localhost",
                "config.voicecraft.transport.port", this.voiceServer.port(),
                "config.voicecraft.transport.login-token", loginToken,
                "config.adapters.simple-voice-chat.enabled", loadedMods.length > 0);
        harness.start();
        return harness;
    }

    /**
     * Returns the second space-separated word of a matched login or logout line, which is the
     * session token.
     */
    private static String token(String loggedIn) {
        return loggedIn.split(" ")[1];
    }
}
