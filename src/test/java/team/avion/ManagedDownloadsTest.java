/*
 * Runs the mod through StandInHarness against a local HTTP server that answers each path with the
 * file at the same relative path in the temp folder. The managed-server tests write a release
 * listing and a zip holding a shell script that starts VoiceServerStandIn. The dependency tests
 * write a version listing and a jar. The serving setup must run before release or listing, because
 * both put base into the URLs they write.
 */
package team.avion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import team.avion.common.localization.Language;
import team.avion.fabric.VoiceCraftJava;

/**
 * The managed voice server and the managed voice mod download, served from a temp folder by the
 * JDK's HTTP server.
 */
class ManagedDownloadsTest {
    @TempDir
    Path folder;
    private HttpServer http;
    private String base;
    private int port;

    @BeforeEach
    void serveFolder() throws IOException {
        // Port 0 lets the system pick a free port, and base reads the chosen port back.
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.http.createContext("/", exchange -> {
            // The leading slash is dropped so the path resolves inside folder, e.g.
            // /voicechat-neoforge.jar becomes folder/voicechat-neoforge.jar.
            final Path file = this.folder.resolve(exchange.getRequestURI().getPath().substring(1));
            final byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gets 404 with length -1, which the JDK server takes as no
            // body; the write below then sends nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.http.start();
        this.base = "http://127.0.0.1:" + this.http.getAddress().getPort();
    }

    @AfterEach
    void stopServing() {
        this.http.stop(0);
    }

    @Test
    void managedServerIsDownloadedStartedConnectedAndStopped() throws Exception {
        final String arch = System.getProperty("os.arch");
        // Names starting with Mac give OSX and any other OS gives Linux; amd64 and x86_64 map to
        // x64 and aarch64 to arm64, so Linux on amd64 gives VoiceCraft.Server.Linux.x64.zip, while
        // other arch names pass through unchanged.
        final String asset = "VoiceCraft.Server."
                + (System.getProperty("os.name").startsWith("Mac") ? "OSX." : "Linux.")
                + Map.of("amd64", "x64", "x86_64", "x64", "aarch64", "arm64").getOrDefault(arch, arch) + ".zip";
        this.release(asset);
        // The script needs /bin/sh; it runs this JVM's java on the test classpath with main class
        // standin.VoiceServerStandIn and passes its own arguments on through "$@".
        final String script = "#!/bin/sh\nexec \"" + Path.of(System.getProperty("java.home"), "bin", "java")
                + "\" -cp \"" + System.getProperty("java.class.path") + "\" standin.VoiceServerStandIn \"$@\"\n";
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(this.folder.resolve(asset)))) {
            // The zip's only entry is the script, stored under the name VoiceCraft.Server.
            zip.putNextEntry(new ZipEntry("VoiceCraft.Server"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
        }
        try (StandInHarness harness = this.managedHarness()) {
            harness.start();
            // Each await claims one matching line not returned before, and each has its own
            // timeout; the longest one leaves time for the script's JVM to start listening on the
            // configured port.
            harness.await("Starting the managed voice server", 5_000);
            harness.await("voice server stand-in listening on port " + this.port, 30_000);
            harness.await("session \\S+ logged in", 10_000);
            harness.await(Pattern.quote(Language.getMessage("en", "plugin-connect-connected")), 10_000);

            // The JVM's direct children are listed before stop so that each can be waited for; a
            // child still alive ten seconds later makes get throw TimeoutException.
            final List<ProcessHandle> children = ProcessHandle.current().children().toList();
            assertFalse(children.isEmpty());
            harness.command("stop");
            for (final ProcessHandle child : children) {
                child.onExit().get(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void releaseWithoutAnAssetForThisMachineLeavesTheModDisconnected() throws Exception {
        // The only asset's name fits neither the OSX nor the Linux pattern built in the first
        // test.
        this.release("VoiceCraft.Server.Plan9.mips.zip");
        try (StandInHarness harness = this.managedHarness()) {
            harness.start();
            harness.await("Unable to start the managed voice server: VoiceCraft release v1 has no server asset for ", 10_000);
            assertFalse(VoiceCraftJava.getInstance().isConnected());
        }
    }

    @Test
    void missingVoiceModIsInstalledIntoMods() throws Exception {
        // A null checksum lists the jar's real SHA-512, so the file installed in mods must hold
        // exactly the served bytes.
        final byte[] jar = this.listing(null);
        try (StandInHarness harness = this.dependencyHarness()) {
            harness.start();
            assertArrayEquals(jar, Files.readAllBytes(harness.gameDir.resolve("mods/voicechat-neoforge.jar")));
            // seen checks only lines already printed and does not wait.
            assertTrue(harness.seen("Restart the server to activate native bridges"));
        }
    }

    @Test
    void checksumMismatchLeavesModsWithoutTheJar() throws Exception {
        // The listed checksum is not the jar's digest, so the install must be refused and no jar
        // left behind.
        this.listing("00".repeat(64));
        try (StandInHarness harness = this.dependencyHarness()) {
            harness.start();
            harness.await("Unable to install voicechat .*SHA-512 checksum mismatch", 5_000);
            assertFalse(Files.exists(harness.gameDir.resolve("mods/voicechat-neoforge.jar")));
        }
    }

    private void release(final String asset) throws IOException {
        // The listing's tag_name v1 is the release named in the expected failure message, and its
        // one link points back at this server's copy of asset.
        final Path file = this.folder.resolve("api/v4/projects/voicecraft/releases/permalink/latest");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"tag_name\":\"v1\",\"assets\":{\"links\":[{\"name\":\"" + asset
                + "\",\"url\":\"" + this.base + "/" + asset + "\"}]}}");
    }

    private StandInHarness managedHarness() throws IOException {
        final StandInHarness harness = new StandInHarness();
        // The socket is opened only to learn a free port, and it is closed before configure so the
        // script's server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        harness.configure(
                "config.voicecraft.managed-server.enabled", true,
                "config.voicecraft.managed-server.releases-url", this.base,
                "config.voicecraft.managed-server.project", "voicecraft",
                "config.voicecraft.transport.port", this.port,
                "config.voicecraft.transport.login-token", "managed-token");
        return harness;
    }

    /**
     * Serves the Modrinth-style version listing of Simple Voice Chat and its jar; a null checksum
     * lists the jar's real SHA-512.
     */
    private byte[] listing(final String sha512) throws Exception {
        final byte[] jar = "voice mod jar".getBytes(StandardCharsets.UTF_8);
        Files.write(this.folder.resolve("voicechat-neoforge.jar"), jar);
        final Path file = this.folder.resolve("v2/project/9eGKb6K1/version");
        Files.createDirectories(file.getParent());
        // One release version with one primary file, whose url points at this server.
        Files.writeString(file, "[{\"version_type\":\"release\",\"files\":[{\"primary\":true,"
                + "\"filename\":\"voicechat-neoforge.jar\",\"url\":\"" + this.base + "/voicechat-neoforge.jar\","
                + "\"hashes\":{\"sha512\":\"" + (sha512 != null ? sha512
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(jar))) + "\"}}]}]");
        return jar;
    }

    private StandInHarness dependencyHarness() {
        final StandInHarness harness = new StandInHarness();
        // Only the adapter and the dependency API URL are set; no managed server is configured.
        harness.configure(
                "config.adapters.simple-voice-chat.enabled", true,
                "config.adapters.managed-dependencies.api-url", this.base);
        return harness;
    }
}
