/*
 * ensureRunning starts a daemon worker. The worker resolves the release API URL from config and
 * picks the asset for this OS and architecture. If the executable is absent, it downloads and
 * unpacks the asset. It then launches the server with the transport port, login token and voice
 * port, and polls the transport port before calling reconnect. The launch step and shutdown take
 * the same lock around the shared starting flag and process field, so a shutdown during the
 * download stops the launch.
 */
package team.avion.fabric.voicecraft;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import team.avion.fabric.VoiceCraftJava;

/**
 * Runs the voice server as a child process when config.voicecraft.managed-server.enabled is set.
 * The release for this OS and architecture is found, downloaded and unpacked on a worker thread;
 * the mod reconnects once the transport port accepts. Each release tag is unpacked once under the
 * data folder and reused afterwards.
 */
public final class FabricVoiceCraftProcessManager {
    private static final String ROOT = "config.voicecraft.managed-server";
    /**
     * Upper bound for the port to accept after launch; it is checked only between failed attempts.
     */
    private static final long START_TIMEOUT_MILLIS = 30_000;

    private final VoiceCraftJava plugin;
    /**
     * Ten-second connect timeout per request; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Volatile because the worker, shutdown and isStarting read it from different threads.
     */
    private volatile boolean starting;
    private volatile Process process;

    public FabricVoiceCraftProcessManager(final VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns at once; starting stays true until the worker has connected or failed, which reload
     * reads right after this call.
     */
    public synchronized void ensureRunning() {
        final Process running = this.process;
        // Does nothing when disabled, while a start is in progress, or while the last process is
        // alive.
        if (!this.plugin.getConfig().getBoolean(ROOT + ".enabled", false)
                || this.starting
                || running != null && running.isAlive()) {
            return;
        }
        // Set under the lock before the worker exists, so a second call cannot spawn another
        // worker.
        this.starting = true;
        this.plugin.Logger.info("Starting the managed voice server");
        final Thread worker = new Thread(this::start, "VoiceCraft.Java-ManagedServer");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean isStarting() {
        return this.starting;
    }

    /**
     * Stops the process this manager started, forcibly after five seconds; a start still in
     * progress does not launch it afterwards.
     */
    public synchronized void shutdown() {
        // The worker checks this flag under the lock before launching.
        this.starting = false;
        final Process running = this.process;
        // Cleared before stopping, so a later ensureRunning may start afresh.
        this.process = null;
        if (running == null) {
            return;
        }
        // destroy asks the process to end; destroyForcibly follows if it has not exited within
        // five seconds.
        running.destroy();
        try {
            if (!running.waitFor(5, TimeUnit.SECONDS)) {
                running.destroyForcibly();
            }
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag; the process may still be running.
            Thread.currentThread().interrupt();
        }
    }

    private void start() {
        try {
            // Unset releases-url and release default to gitlab.com and latest; project defaults to
            // empty.
            final String releaseUrl = VoiceCraftReleaseResolver.buildReleaseApiUrl(
                    this.plugin.getConfig().getString(ROOT + ".releases-url", "https://gitlab.com"),
                    this.plugin.getConfig().getString(ROOT + ".project", ""),
                    this.plugin.getConfig().getString(ROOT + ".release", "latest"));
            final String platform = platform();
            final VoiceCraftReleaseResolver.ReleaseAsset asset = VoiceCraftReleaseResolver.selectReleaseAsset(
                    JsonParser.parseString(new String(this.send(releaseUrl), StandardCharsets.UTF_8)),
                    platform, architecture());
            final Path directory = this.plugin.getDataFolder().resolve("server").resolve(asset.tagName());
            final Path executable = directory.resolve(
                    "windows".equals(platform) ? "VoiceCraft.Server.exe" : "VoiceCraft.Server");
            // Only the executable's presence is checked; when it is there, nothing is downloaded.
            if (!Files.isRegularFile(executable)) {
                unzip(this.send(asset.url()), directory);
            }
            // Zip entries unpacked this way keep no Unix permission bits, so the execute bit is
            // set here; the result of this call is not checked.
            executable.toFile().setExecutable(true);
            final Process started;
            // If shutdown ran first, starting is false and nothing launches. If it runs later,
            // process is already set and shutdown destroys it.
            synchronized (this) {
                if (!this.starting) {
                    return;
                }
                started = new ProcessBuilder(executable.toString(),
                        String.valueOf(this.plugin.getPort()),
                        this.plugin.getLoginToken(),
                        String.valueOf(this.plugin.getManagedVoicePort()))
                        .directory(directory.toFile())
                        .redirectErrorStream(true)
                        .start();
                this.process = started;
            }
            // Draining the output keeps the child from blocking on a full pipe.
            this.logOutput(started);
            this.awaitTransport(started);
            // Cleared here on success and in the catch on failure, so ensureRunning can try again.
            this.starting = false;
            this.plugin.reconnect(true);
        } catch (final Exception exception) {
            this.starting = false;
            // Download, unpack, launch, early exit and timeout failures all end here.
            this.plugin.Logger.error("Unable to start the managed voice server: " + exception.getMessage());
        }
    }

    private void awaitTransport(final Process started) throws IOException, InterruptedException {
        final long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (true) {
            try (final Socket socket = new Socket()) {
                // Each attempt waits up to one second, then 250 ms pass before the next.
                socket.connect(new InetSocketAddress(this.plugin.getHost(), this.plugin.getPort()), 1000);
                return;
            } catch (final IOException exception) {
                // Checked first, so an early exit fails at once with its exit code instead of
                // waiting out the 30 s.
                if (!started.isAlive()) {
                    throw new IOException("the process exited with code " + started.exitValue());
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("port " + this.plugin.getPort() + " did not open in time");
                }
            }
            Thread.sleep(250);
        }
    }

    /**
     * The process's output goes to the log line by line, so it stays off the server console's
     * input and output.
     */
    private void logOutput(final Process started) {
        final Thread reader = new Thread(() -> {
            // readLine returns null once the process closes its output, which ends the thread.
            try (final BufferedReader lines = started.inputReader()) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    this.plugin.Logger.info("[voice server] " + line);
                }
            } catch (final IOException ignored) {
                // The stream closes with the process.
            }
        }, "VoiceCraft.Java-ManagedServerOutput");
        reader.setDaemon(true);
        reader.start();
    }

    private byte[] send(final String url) throws IOException, InterruptedException {
        final HttpResponse<byte[]> response = this.client.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Any non-2xx status, such as 404, becomes an IOException naming the URL.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(url + " returned HTTP " + response.statusCode());
        }
        return response.body();
    }

    private static void unzip(final byte[] archive, final Path directory) throws IOException {
        try (final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final Path target = directory.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created for files too, since an archive need not list its
                    // folders.
                    Files.createDirectories(target.getParent());
                    // REPLACE_EXISTING lets unpacking over leftovers from an earlier attempt
                    // succeed.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String platform() {
        final String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Matched by substring: "Windows 11" gives windows, "Mac OS X" gives osx, and any other
        // name gives linux.
        if (name.contains("win")) {
            return "windows";
        }
        return name.contains("mac") || name.contains("darwin") ? "osx" : "linux";
    }

    private static String architecture() {
        final String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        return switch (arch) {
            case "amd64", "x86_64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            case "i386", "i486", "i586", "i686" -> "x86";
            // Unknown names pass through as they are, for example ppc64le.
            default -> arch;
        };
    }
}
