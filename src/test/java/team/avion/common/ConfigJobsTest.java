/*
 * Starts the mod through StandInHarness and checks what it leaves behind: the config file on first
 * start and after an upgrade from version 2, the port it writes into the Simple Voice Chat
 * properties file, and the language of the reload reply. Each test owns a harness that
 * try-with-resources closes.
 */
package team.avion.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import team.avion.StandInHarness;
import team.avion.fabric.config.FabricConfig;

/**
 * Config file, native voice config and language jobs, run through the mod as the stand-in server
 * starts it.
 */
class ConfigJobsTest {
    /**
     * Builds a new FabricConfig over the file and loads it, so each assertion reads what is on
     * disk after start.
     */
    private static FabricConfig read(final Path file) {
        final FabricConfig config = new FabricConfig(file);
        config.load();
        return config;
    }

    @Test
    void firstStartWritesConfigWithFreshToken() {
        try (StandInHarness harness = new StandInHarness()) {
            assertFalse(Files.exists(harness.configFile()));
            harness.start();
            final FabricConfig config = read(harness.configFile());
            assertEquals(3, config.getInt("config-version", 0));
            final String token = config.getString("config.voicecraft.transport.login-token", "");
            // UUID.fromString throws on a malformed token, and comparing with toString also
            // requires the canonical lowercase form.
            assertEquals(token, UUID.fromString(token).toString());
        }
    }

    @Test
    void oldConfigGetsMissingKeysAndKeepsItsValues() {
        try (StandInHarness harness = new StandInHarness()) {
            // A version-2 file with two user values. After start the version must be 3, both
            // values must survive, and the missing lang and login-token keys must be filled in.
            harness.configure("config-version", 2, "config.voice.proximity-distance", 12,
                    "config.auto-reconnect", false);
            harness.start();
            final FabricConfig config = read(harness.configFile());
            assertEquals(3, config.getInt("config-version", 0));
            assertEquals(12, config.getInt("config.voice.proximity-distance", 0));
            assertFalse(config.getBoolean("config.auto-reconnect", true));
            assertEquals("system", config.getString("config.lang", null));
            // Only the parse is checked here: a token that is not a UUID throws and fails the
            // test.
            UUID.fromString(config.getString("config.voicecraft.transport.login-token", ""));
        }
    }

    @Test
    void ownedSimpleVoiceChatPortIsWrittenOnceAndOtherKeysKept() throws Exception {
        try (StandInHarness harness = new StandInHarness()) {
            final Path properties = harness.gameDir.resolve("config/voicechat/voicechat-server.properties");
            Files.createDirectories(properties.getParent());
            // The existing file has a comment line, port 24454 and another key. Only the port line
            // may change.
            Files.writeString(properties, "# Simple Voice Chat\nport=24454\nmax_voice_distance=48\n");
            harness.configure("config.auto-reconnect", false,
                    "config.adapters.managed-dependencies.enabled", false,
                    "config.adapters.simple-voice-chat.enabled", true,
                    "config.adapters.native-configs.simple-voice-chat.bind-port", 24600);
            harness.start();
            harness.await("native port configuration for Simple Voice Chat", 5000);
            final String written = Files.readString(properties);
            // The newlines on both sides pin port=24600 as a whole line, not a suffix of another
            // key.
            assertTrue(written.contains("\nport=24600\n"), written);
            assertTrue(written.startsWith("# Simple Voice Chat\n") && written.contains("max_voice_distance=48"), written);

            // A reload with the same bind port must leave the file unchanged and log no update
            // line.
            harness.command("voice reload");
            harness.await("\\[Server] Configuration reloaded", 5000);
            assertEquals(written, Files.readString(properties));
            assertFalse(harness.seen("Updated native port configuration"));
        }
    }

    @Test
    void reloadAnswersInConfiguredLanguageElseEnglish() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.auto-reconnect", false, "config.lang", "en");
            harness.start();
            // lang is changed after start, so the German reply shows that reload re-reads it. The
            // unknown code xx then falls back to English.
            harness.configure("config.lang", "de");
            harness.command("voice reload");
            harness.await("\\[Server] Konfiguration neu geladen\\.", 5000);

            harness.configure("config.lang", "xx");
            harness.command("voice reload");
            harness.await("\\[Server] Configuration reloaded\\.", 5000);
        }
    }
}
