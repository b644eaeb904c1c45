/*
 * Gives each test a fresh temp game folder and replaces System.out and System.err with tee
 * streams. Each tee copies every byte to the original stream and adds each finished line to one
 * shared list, which await, seen and the helpers search. The expected order is construct,
 * configure, start, command and await, then close. close stops the server and the voice servers
 * and puts the original streams back.
 */
package team.avion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;
import standin.VoiceServerStandIn;

/** Starts the mod the stand-in server's way in a fresh game folder and reads back every line printed. */
public final class StandInHarness implements AutoCloseable {
    public final Path gameDir;
    private final Set<String> loadedMods;
    /**
     * These are captured while the fields are initialised, before the constructor swaps the
     * streams, so close can restore them.
     */
    private final PrintStream originalOut = System.out;
    private final PrintStream originalErr = System.err;
    private final List<String> lines = new ArrayList<>();
    /**
     * Indices of lines that await has already returned, so two awaits for the same pattern get two
     * different lines.
     */
    private final Set<Integer> returned = new HashSet<>();
    private final List<VoiceServerStandIn> voiceServers = new ArrayList<>();
    private StandInServer server;

    public StandInHarness(String... loadedMods) {
        try {
            this.gameDir = Files.createTempDirectory("voicecraft-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set.of throws on a duplicate or null mod name.
        this.loadedMods = Set.of(loadedMods);
        System.setOut(tee(this.originalOut));
        System.setErr(tee(this.originalErr));
    }

    private PrintStream tee(PrintStream target) {
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                target.write(b);
                // Bytes are held until a newline and decoded as UTF-8 only then, so multi-byte
                // characters are never split; text after the last newline never reaches lines.
                if (b != '\n') {
                    this.line.write(b);
                    return;
                }
                // Output and error both add to the shared list, and await waits on it, so the list
                // itself is the lock that is notified.
                synchronized (StandInHarness.this.lines) {
                    StandInHarness.this.lines.add(this.line.toString(StandardCharsets.UTF_8));
                    StandInHarness.this.lines.notifyAll();
                }
                this.line.reset();
            }
        }, true, StandardCharsets.UTF_8);
    }

    public Path configFile() {
        return this.gameDir.resolve("config/voicecraft-java/config.yml");
    }

    public VoiceServerStandIn voiceServer(String token) {
        try {
            // It prints to System.out, which is the tee at this point, so its lines can be
            // awaited; close closes it.
            VoiceServerStandIn voiceServer = new VoiceServerStandIn(0, token, System.out);
            this.voiceServers.add(voiceServer);
            return voiceServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void configure(Object... pathValuePairs) {
        DumperOptions block = new DumperOptions();
        block.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(block);
        try {
            // An existing config is loaded and updated; otherwise the root holds only
            // config-version 3.
            Map<String, Object> root = Files.exists(configFile())
                    ? yaml.load(Files.readString(configFile()))
                    : new LinkedHashMap<>(Map.of("config-version", 3));
            for (int i = 0; i < pathValuePairs.length; i += 2) {
                // For example, config.voicecraft.transport.port creates the sections config,
                // voicecraft and transport where they are absent and sets port in the last one. An
                // odd argument count fails on the missing value, and a non-map value on the path
                // fails the cast.
                String[] keys = ((String) pathValuePairs[i]).split("\\.");
                Map<String, Object> section = root;
                for (int k = 0; k < keys.length - 1; k++) {
                    section = (Map<String, Object>) section.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
                }
                section.put(keys[keys.length - 1], pathValuePairs[i + 1]);
            }
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), yaml.dump(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public StandInServer start() {
        this.server = new StandInServer(this.gameDir, this.loadedMods, System.out);
        this.server.start();
        return this.server;
    }

    public void command(String line) {
        this.server.command(line);
    }

    public String await(String regex, long millis) {
        Pattern pattern = Pattern.compile(regex);
        // wait releases the lock so tee writers can add lines and wake this loop; a spurious
        // wakeup only causes a rescan.
        long deadline = System.currentTimeMillis() + millis;
        synchronized (this.lines) {
            while (true) {
                // Every pass rescans from the first line and claims the first match not yet
                // returned.
                for (int i = 0; i < this.lines.size(); i++) {
                    if (!this.returned.contains(i) && pattern.matcher(this.lines.get(i)).find()) {
                        this.returned.add(i);
                        return this.lines.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // fail always throws, and its message ends with up to the last 30 lines.
                    return Assertions.fail("No line matched /" + regex + "/ within " + millis + " ms; last lines:\n"
                            + String.join("\n", this.lines.subList(Math.max(0, this.lines.size() - 30), this.lines.size())));
                }
                try {
                    this.lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Assertions.fail("Interrupted while waiting for /" + regex + "/");
                }
            }
        }
    }

    /** Adds a voice client and returns its id and the binding key the mod wrote into its description. */
    public String[] newVoiceClient(VoiceServerStandIn voiceServer) {
        voiceServer.command("client");
        // The line client entity 42 created splits to 42 at index 2.
        String id = await("^client entity (\\d+) created$", 5_000).split(" ")[2];
        String line = awaitEntity(voiceServer, "^entity " + id + " \\|.*binding key is \\d+");
        return new String[] {id, line.replaceAll(".*binding key is (\\d+).*", "$1")};
    }

    /** Lists the voice server's entities until one line matches. */
    public String awaitEntity(VoiceServerStandIn voiceServer, String regex) {
        // Requests the entity list up to 50 times, 100 ms apart, until a line matches, then claims
        // it with a short await. After an interrupt each sleep throws at once, so the remaining
        // tries pass quickly.
        for (int tries = 0; !seen(regex) && tries < 50; tries++) {
            voiceServer.command("entities");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return await(regex, 1_000);
    }

    public boolean seen(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (this.lines) {
            // Lines already returned by await count too.
            return this.lines.stream().anyMatch(line -> pattern.matcher(line).find());
        }
    }

    @Override
    public void close() {
        // server is still null if start was never called.
        if (this.server != null) {
            this.server.stop();
        }
        this.voiceServers.forEach(VoiceServerStandIn::close);
        System.setOut(this.originalOut);
        System.setErr(this.originalErr);
    }
}
