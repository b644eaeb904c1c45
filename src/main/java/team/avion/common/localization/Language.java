/*
 * Loads each language's YAML bundle from the class path on first use and caches it for the life of
 * the class. getMessage picks the bundle through exists and looks the key up in it.
 */
package team.avion.common.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * Messages from the bundled files lang/<code>.yml, one flat key per message. An unknown language
 * reads the English file, and an unknown key is answered with the key itself.
 */
public final class Language {
    private static final String DEFAULT = "en";
    private static final Map<String, Map<String, Object>> BUNDLES = new ConcurrentHashMap<>();

    private Language() {}

    public static String getMessage(final String lang, final String key) {
        // A null code, or one with no bundle such as "xx", reads the en bundle.
        final Map<String, Object> messages = bundle(lang != null && exists(lang) ? lang : DEFAULT);
        final Object message = messages.get(key);
        // A non-string value comes back through toString, and getMessage("en", "missing.key")
        // returns "missing.key".
        return message == null ? key : message.toString();
    }

    public static boolean exists(final String lang) {
        return BUNDLES.containsKey(lang) || Language.class.getClassLoader().getResource(path(lang)) != null;
    }

    private static Map<String, Object> bundle(final String lang) {
        return BUNDLES.computeIfAbsent(lang, code -> {
            try (final InputStream input = Language.class.getClassLoader().getResourceAsStream(path(code))) {
                // An empty file loads as null and, like a missing resource, caches an empty map,
                // so every key echoes back.
                final Map<String, Object> messages = input == null ? null : new Yaml().load(input);
                return messages == null ? Map.of() : messages;
            } catch (final IOException exception) {
                // computeIfAbsent stores nothing when the loader throws, so the next call tries
                // again.
                throw new UncheckedIOException(exception);
            }
        });
    }

    private static String path(final String lang) {
        return "lang/" + lang + ".yml";
    }
}
