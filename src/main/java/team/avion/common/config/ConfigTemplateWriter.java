/*
 * Reads a UTF-8 template stream, applies plain text replacements and writes the result to a file,
 * creating missing parent folders.
 */
package team.avion.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Writes a bundled config template to disk with its placeholders filled in.
 */
public final class ConfigTemplateWriter {
    private ConfigTemplateWriter() {}

    public static void write(final InputStream template, final Path target, final Map<String, String> replacements)
            throws IOException {
        // The stream is read to its end but not closed here.
        String text = new String(template.readAllBytes(), StandardCharsets.UTF_8);
        for (final Map.Entry<String, String> replacement : replacements.entrySet()) {
            // Literal, not regex, and applied in map order, so a value that contains a later key
            // is replaced again.
            text = text.replace(replacement.getKey(), replacement.getValue());
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.writeString(target, text, StandardCharsets.UTF_8);
    }
}
