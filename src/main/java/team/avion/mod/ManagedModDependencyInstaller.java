/*
 * Downloads and stages voice mod jars into the mods directory when their adapters are enabled but
 * the mods are not loaded. installMissingEnabledDependencies tries each adapter in turn. install
 * checks config, load state and target support, then queries Modrinth for a release built for this
 * Minecraft version and loader. It downloads the chosen file, verifies its SHA-512 against the
 * listed hash and moves it into place under a validated name. Any failure is logged and counts as
 * not staged, and a single restart warning is logged if anything was staged.
 */
package team.avion.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.Predicate;

public final class ManagedModDependencyInstaller {
    private final AbstractVoiceCraftMod plugin;
    private final String loader;
    private final Path modsDirectory;
    private final Predicate<String> modLoaded;
    /**
     * One client serves both the metadata and the file requests; Redirect.NORMAL follows redirects
     * except from HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ManagedModDependencyInstaller(
            final AbstractVoiceCraftMod plugin,
            final String loader,
            final Path modsDirectory,
            final Predicate<String> modLoaded) {
        this.plugin = plugin;
        this.loader = loader;
        this.modsDirectory = modsDirectory;
        this.modLoaded = modLoaded;
    }

    public boolean installMissingEnabledDependencies() {
        if (!this.plugin.getConfig().getBoolean("config.adapters.managed-dependencies.enabled", true)) {
            return false;
        }

        // The |= keeps the second install running even after the first one stages something, which
        // || would skip.
        boolean staged = this.install("simple-voice-chat", "voicechat", "9eGKb6K1");
        staged |= this.install("plasmo", "plasmovoice", "1bZhdhsH");
        if (staged) {
            this.plugin.Logger.warn(
                    "Voice mods were installed into mods/. Restart the server to activate native bridges."
            );
        }
        return staged;
    }

    private boolean install(final String configId, final String modId, final String projectId) {
        final String path = "config.adapters." + configId;
        // Skipped when the adapter is off, its install flag is off, the mod is already loaded, or
        // the build cannot host it.
        if (!this.plugin.getConfig().getBoolean(path + ".enabled", false)
                || !this.plugin.getConfig().getBoolean(path + ".install.enabled", true)
                || this.modLoaded.test(modId)
                || !this.plugin.getTargetCapabilities().supports(configId)) {
            return false;
        }
        try {
            final JsonObject file = this.resolve(projectId, this.plugin.getTargetCapabilities().minecraftVersion());
            final String name = safeName(file.get("filename").getAsString());
            final Path destination = this.modsDirectory.resolve(name);
            // A file already at the destination counts as staged without downloading, so repeated
            // startups before a restart do not fetch it again; only the name is checked, not the
            // content.
            if (Files.isRegularFile(destination)) {
                this.plugin.Logger.warn(modId + " is already staged as " + name
                        + "; restart the server to load it.");
                return true;
            }
            Files.createDirectories(destination.getParent());
            final byte[] bytes = this.send(URI.create(file.get("url").getAsString()));
            final String expected = file.getAsJsonObject("hashes").get("sha512").getAsString();
            final String actual = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-512").digest(bytes)
            );
            // Both sides are compared as lowercase hex bytes with MessageDigest.isEqual; the
            // expected value is lowercased to match HexFormat.of(), which emits lowercase.
            if (!MessageDigest.isEqual(
                    actual.getBytes(StandardCharsets.US_ASCII),
                    expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII)
            )) {
                throw new IOException("SHA-512 checksum mismatch");
            }
            // The jar is written to a temp file in the same directory and then moved, instead of
            // being written at the destination. If an atomic move is unsupported, a plain move is
            // used. The finally block removes the temp file whenever the move did not happen.
            final Path temporary = Files.createTempFile(destination.getParent(), configId + "-", ".download");
            try {
                Files.write(temporary, bytes, StandardOpenOption.TRUNCATE_EXISTING);
                try {
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
                } catch (final AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, destination);
                }
            } finally {
                Files.deleteIfExists(temporary);
            }
            this.plugin.Logger.info("Installed official " + this.loader + " dependency: " + name);
            return true;
        } catch (final Exception exception) {
            // Every error lands here and yields false, including network errors, unexpected JSON
            // shapes, an unsafe file name and a checksum mismatch.
            this.plugin.Logger.error("Unable to install " + modId + " for Minecraft "
                    + this.plugin.getTargetCapabilities().minecraftVersion() + " on " + this.loader + ": "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Takes the first release-type entry in the response, skipping every other version type. It
     * returns that entry's primary file, or its first file if none is marked primary. An entry
     * with no files is passed over.
     */
    private JsonObject resolve(final String projectId, final String game) throws Exception {
        // Filters are JSON arrays URL-encoded into the query; for example, a game version g is
        // sent as the encoded form of ["g"].
        final String versions = URLEncoder.encode("[\"" + game + "\"]", StandardCharsets.UTF_8);
        final String loaders = URLEncoder.encode("[\"" + this.loader + "\"]", StandardCharsets.UTF_8);
        final byte[] response = this.send(URI.create(
                this.plugin.getConfig().getString("config.adapters.managed-dependencies.api-url", "https://api.modrinth.com")
                        + "/v2/project/" + projectId
                        + "/version?game_versions=" + versions + "&loaders=" + loaders));
        for (final JsonElement element : JsonParser.parseString(
                new String(response, StandardCharsets.UTF_8)
        ).getAsJsonArray()) {
            final JsonObject version = element.getAsJsonObject();
            if (!"release".equals(version.get("version_type").getAsString())) {
                continue;
            }
            final JsonArray files = version.getAsJsonArray("files");
            for (final JsonElement candidate : files) {
                final JsonObject file = candidate.getAsJsonObject();
                if (file.has("primary") && file.get("primary").getAsBoolean()) {
                    return file;
                }
            }
            if (!files.isEmpty()) {
                return files.get(0).getAsJsonObject();
            }
        }
        throw new IOException("no compatible " + this.loader + " release");
    }

    private byte[] send(final URI uri) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header(
                        "User-Agent",
                        "VoiceCraft.Java/2.0 (https://java.voicecraft.chat)"
                )
                .GET()
                .build();
        final HttpResponse<byte[]> response = this.client.send(
                request,
                HttpResponse.BodyHandlers.ofByteArray()
        );
        // Any status outside 200–299 becomes an IOException; a successful body is buffered fully
        // in memory.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Modrinth returned HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Accepts only a bare file name ending in .jar. A value with a directory part, such as
     * ../x.jar or a/x.jar, has a getFileName that differs from it and is rejected, which keeps the
     * download inside modsDirectory.
     */
    private static String safeName(final String value) throws IOException {
        final String name = Path.of(value).getFileName().toString();
        if (!name.equals(value) || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("unsafe dependency filename");
        }
        return name;
    }
}
