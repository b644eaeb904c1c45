/*
 * Parses the bundled properties on each load call into an immutable record that callers query by
 * adapter id.
 */
package team.avion.common.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What this build targets, read from the bundled target-capabilities.properties: the Minecraft
 * version and the ids of the voice mod adapters it can host.
 */
public record TargetCapabilities(String minecraftVersion, Set<String> adapters) {
    public static final String RESOURCE = "target-capabilities.properties";

    public static TargetCapabilities load(final ClassLoader classLoader) {
        final Properties properties = new Properties();
        // A missing resource becomes an IOException, so both cases fail load with
        // UncheckedIOException.
        try (final InputStream input = classLoader.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IOException("Missing embedded " + RESOURCE);
            }
            properties.load(input);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // adapters="plasmo, simple-voice-chat,," yields {plasmo, simple-voice-chat}. A missing key
        // gives an empty set, and a missing version gives an empty string.
        return new TargetCapabilities(
                properties.getProperty("minecraft-version", ""),
                Arrays.stream(properties.getProperty("adapters", "").split(","))
                        .map(String::trim)
                        .filter(id -> !id.isEmpty())
                        .collect(Collectors.toUnmodifiableSet()));
    }

    public boolean supports(final String adapterId) {
        // Exact, case-sensitive match against the trimmed ids.
        return this.adapters.contains(adapterId);
    }

    public boolean simpleVoiceChat() {
        return this.supports("simple-voice-chat");
    }

    public boolean plasmoVoice() {
        return this.supports("plasmo");
    }

    public String unsupportedMessage(final String adapterName) {
        // The version shown is the one read from the resource, empty if it had none.
        return adapterName + " is enabled in config.yml, but this build for Minecraft "
                + this.minecraftVersion + " does not support it; the adapter stays off.";
    }
}
