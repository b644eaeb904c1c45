/*
 * Calls NativeVoiceConfigSynchronizer.synchronize on files in a JUnit temporary directory and
 * checks the Result flags and the text written. The second test shows which owner and endpoint
 * settings lead to no write.
 */
package team.avion.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import team.avion.common.config.NativeVoiceConfigSynchronizer.Endpoint;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Owner;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Result;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Settings;

class NativeVoiceConfigSynchronizerTest {
    @TempDir
    Path dir;

    @Test
    void editsOnlyTheEndpointKeysOfEachSection() throws Exception {
        final Path properties = this.dir.resolve("voicechat-server.properties");
        final Path toml = this.dir.resolve("plasmo/config.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, "server_id = \"a\"\n\n[host]\nport = 60606\n\n[voice]\nsample_rate = 48000\n");
        // Owner VOICECRAFT with both endpoints enabled. In the TOML the [host] port becomes 0 with
        // an ip line after it, a [host.public] table holding the public ip and port is appended,
        // and server_id and [voice] stay as written.
        final Settings settings = new Settings(Owner.VOICECRAFT,
                new Endpoint(true, "", 24454, "voice.example", 24500),
                new Endpoint(true, "0.0.0.0", 0, "10.0.0.5", 24600));

        assertTrue(NativeVoiceConfigSynchronizer.synchronize(properties, toml, settings).plasmoVoiceChanged());
        assertEquals("server_id = \"a\"\n\n[host]\nport = 0\nip = \"0.0.0.0\"\n\n[voice]\nsample_rate = 48000\n"
                + "\n[host.public]\nip = \"10.0.0.5\"\nport = 24600\n", Files.readString(toml));
    }

    @Test
    void nativeOwnerAndDisabledEndpointsLeaveFilesAlone() throws Exception {
        final Path properties = this.dir.resolve("voicechat-server.properties");
        final Path toml = this.dir.resolve("config.toml");
        final Endpoint enabled = new Endpoint(true, "", 24454, "", 0);
        final Endpoint disabled = new Endpoint(false, "", 24454, "", 0);

        // Owner.parse trims and ignores case, as " Native " and "voicecraft" show. The native
        // owner changes nothing even with both endpoints enabled.
        assertFalse(NativeVoiceConfigSynchronizer.synchronize(properties, toml,
                new Settings(Owner.parse(" Native "), enabled, enabled)).changed());
        // A disabled first endpoint gives a false first flag while the enabled second one still
        // reports a change, and no properties file is created.
        assertEquals(new Result(false, true), NativeVoiceConfigSynchronizer.synchronize(properties, toml,
                new Settings(Owner.parse("voicecraft"), disabled, enabled)));
        assertFalse(Files.exists(properties));
        assertThrows(IllegalArgumentException.class, () -> Owner.parse("server"));
    }
}
