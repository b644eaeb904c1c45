/*
 * Holds config.yml as a tree of nested maps in root. load and save swap that tree with the file,
 * set writes into it and creates mappings along the path, and the typed getters read it through
 * get. load, save, set, mergeMissingFrom and get share the instance lock.
 */
package team.avion.fabric.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * config.yml read and written through SnakeYAML. Values are addressed by dotted paths such as
 * config.voicecraft.transport.host, each part naming one nested mapping. A missing or mistyped
 * value gives the caller's default.
 */
public final class FabricConfig {
    private final Path file;
    /**
     * Replaced as a whole by load; every path lookup starts here.
     */
    private Map<String, Object> root = new LinkedHashMap<>();

    public FabricConfig(final Path file) {
        this.file = file;
    }

    /**
     * Replaces the values in memory with the file's; a missing file reads as empty.
     */
    public synchronized void load() {
        if (!Files.exists(this.file)) {
            this.root = new LinkedHashMap<>();
            return;
        }
        try (final Reader reader = Files.newBufferedReader(this.file, StandardCharsets.UTF_8)) {
            final Map<String, Object> loaded = yaml().load(reader);
            // An empty file loads as null and is kept as an empty map, so later set calls have a
            // root to write into.
            this.root = loaded == null ? new LinkedHashMap<>() : loaded;
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public synchronized void save() {
        try {
            // Creates the config folder on first save; the writer then truncates and rewrites the
            // whole file.
            Files.createDirectories(this.file.getParent());
            try (final Writer writer = Files.newBufferedWriter(this.file, StandardCharsets.UTF_8)) {
                yaml().dump(this.root, writer);
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public boolean getBoolean(final String path, final boolean defaultValue) {
        // Only a YAML boolean counts, so a quoted "true" gives the default.
        return this.get(path) instanceof Boolean value ? value : defaultValue;
    }

    public int getInt(final String path, final int defaultValue) {
        // Any number is narrowed: 2.7 gives 2, and a long past int range wraps.
        return this.get(path) instanceof Number value ? value.intValue() : defaultValue;
    }

    public String getString(final String path, final String defaultValue) {
        final Object value = this.get(path);
        // Any non-null value is stringified, so port: 25565 reads as "25565".
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Empty when the path holds no list.
     */
    public List<String> getStringList(final String path) {
        // Each element is stringified, and a null element becomes "null".
        return this.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @SuppressWarnings("unchecked")
    public synchronized void set(final String path, final Object value) {
        final String[] parts = path.split("\\.");
        Map<String, Object> section = this.root;
        for (int i = 0; i < parts.length - 1; i++) {
            // A scalar in the way is replaced by a new mapping, so set("a.b", 1) on a: x leaves a:
            // {b: 1}.
            if (!(section.get(parts[i]) instanceof Map)) {
                section.put(parts[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(parts[i]);
        }
        section.put(parts[parts.length - 1], value);
    }

    /**
     * Adds every key of the template that this config lacks, at any depth; values already set,
     * even to another type, are kept.
     */
    public synchronized void mergeMissingFrom(final String templateYaml) {
        final Map<String, Object> template = yaml().load(templateYaml);
        if (template != null) {
            merge(this.root, template);
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(final Map<String, Object> target, final Map<String, Object> template) {
        template.forEach((key, value) -> {
            final Object existing = target.get(key);
            // containsKey, not a null check, so a key present with a null value is kept.
            if (!target.containsKey(key)) {
                target.put(key, value);
            } else if (existing instanceof Map && value instanceof Map) {
                // Recursion happens only when both sides are mappings; otherwise the existing
                // value wins.
                merge((Map<String, Object>) existing, (Map<String, Object>) value);
            }
        });
    }

    private synchronized Object get(final String path) {
        Object value = this.root;
        for (final String part : path.split("\\.")) {
            // A scalar or missing step ends the walk with null, which each getter turns into its
            // default.
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(part);
        }
        return value;
    }

    private static Yaml yaml() {
        final DumperOptions options = new DumperOptions();
        // Block style with a two-space indent, so saved files nest by indentation instead of
        // inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }
}
