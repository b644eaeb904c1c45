package team.avion.common.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the UDP endpoints in the voice mods' own config files in line with config.yml. The files
 * are edited line by line, so every other key, comment and line stays as it was, and a file is
 * written only when a value really differs.
 */
public final class NativeVoiceConfigSynchronizer {
    private NativeVoiceConfigSynchronizer() {}

    /**
     * VOICECRAFT: this mod writes the endpoints; NATIVE: the voice mods' files are left alone.
     */
    public enum Owner {
        VOICECRAFT,
        NATIVE;

        public static Owner parse(final String value) {
            for (final Owner owner : values()) {
                if (value != null && owner.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
                    return owner;
                }
            }
            throw new IllegalArgumentException("Unknown owner '" + value + "', expected voicecraft or native");
        }
    }

    public record Endpoint(boolean enabled, String bindAddress, int bindPort, String advertisedHost, int advertisedPort) {}

    public record Settings(Owner owner, Endpoint simpleVoiceChat, Endpoint plasmo) {}

    public record Result(boolean simpleVoiceChatChanged, boolean plasmoVoiceChanged) {
        public boolean changed() {
            return this.simpleVoiceChatChanged || this.plasmoVoiceChanged;
        }
    }

    public static Result synchronize(final Path svcProperties, final Path plasmoToml, final Settings settings)
            throws IOException {
        if (settings.owner() != Owner.VOICECRAFT) {
            return new Result(false, false);
        }
        boolean svcChanged = false;
        boolean plasmoChanged = false;
        final Endpoint svc = settings.simpleVoiceChat();
        if (svc.enabled()) {
            // Simple Voice Chat has a single voice_host for what clients are told: empty leaves
            // them on the game server's address and `port`, a host alone keeps that port, and a
            // host with a positive advertised port becomes host:port. A port without a host
            // cannot be advertised there and is left out.
            final String host = svc.advertisedHost() == null ? "" : svc.advertisedHost().trim();
            final Map<String, String> keys = new LinkedHashMap<>();
            keys.put("port", Integer.toString(svc.bindPort()));
            keys.put("bind_address", svc.bindAddress());
            keys.put("voice_host", host.isEmpty() || svc.advertisedPort() <= 0 ? host : host + ":" + svc.advertisedPort());
            svcChanged = update(svcProperties, Map.of("", keys), "=");
        }
        final Endpoint plasmo = settings.plasmo();
        if (plasmo.enabled()) {
            final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
            sections.put("host", tomlHost(plasmo.bindAddress(), plasmo.bindPort()));
            sections.put("host.public", tomlHost(plasmo.advertisedHost(), plasmo.advertisedPort()));
            plasmoChanged = update(plasmoToml, sections, " = ");
        }
        return new Result(svcChanged, plasmoChanged);
    }

    private static Map<String, String> tomlHost(final String ip, final int port) {
        final Map<String, String> keys = new LinkedHashMap<>();
        keys.put("ip", "\"" + ip.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        keys.put("port", Integer.toString(port));
        return keys;
    }

    /**
     * Sets each wanted key of each section ("" for keys before any [section] header) to its value.
     * A key missing from a section is added after that section's last line, and a missing section
     * is appended. Returns whether the file was written.
     */
    private static boolean update(final Path file, final Map<String, Map<String, String>> wanted, final String separator)
            throws IOException {
        final List<String> lines = Files.exists(file)
                ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
        final List<String> before = List.copyOf(lines);
        final Map<String, Map<String, String>> missing = new LinkedHashMap<>();
        wanted.forEach((section, keys) -> missing.put(section, new LinkedHashMap<>(keys)));
        String section = "";
        int sectionEnd = 0;
        for (int i = 0; i <= lines.size(); i++) {
            final String line = i < lines.size() ? lines.get(i).trim() : null;
            if (line == null || line.matches("\\[[^\\[\\]]+]")) {
                final Map<String, String> rest = missing.remove(section);
                if (rest != null) {
                    final List<String> added = new ArrayList<>();
                    rest.forEach((key, value) -> added.add(key + separator + value));
                    lines.addAll(sectionEnd, added);
                    i += added.size();
                }
                if (line == null) {
                    break;
                }
                section = line.substring(1, line.length() - 1).trim();
                sectionEnd = i + 1;
            } else if (!line.isEmpty()) {
                sectionEnd = i + 1;
                final Map<String, String> keys = missing.get(section);
                final int equals = line.indexOf('=');
                if (keys != null && equals > 0 && !line.startsWith("#") && !line.startsWith("!")) {
                    final String key = line.substring(0, equals).trim();
                    final String value = keys.remove(key);
                    if (value != null && !line.substring(equals + 1).trim().equals(value)) {
                        lines.set(i, key + separator + value);
                    }
                }
            }
        }
        missing.forEach((name, keys) -> {
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) {
                lines.add("");
            }
            lines.add("[" + name + "]");
            keys.forEach((key, value) -> lines.add(key + separator + value));
        });
        if (lines.equals(before)) {
            return false;
        }
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
        return true;
    }
}
