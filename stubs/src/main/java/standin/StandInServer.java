// Stand-in for a NeoForge dedicated server: builds the mods on the class path, posts the lifecycle, command and tick events, and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class StandInServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private final Path gameDir;
    private final Set<String> loadedMods;
    private final PrintStream out;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final MinecraftServer minecraft = new MinecraftServer(this.tasks::add);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final List<StandInModule> modules = new ArrayList<>();
    private final List<Path> modRoots = new ArrayList<>();
    private Thread thread;
    private volatile boolean running;

    public StandInServer(Path gameDir, Set<String> loadedMods, PrintStream out) {
        this.gameDir = gameDir;
        this.loadedMods = loadedMods;
        this.out = out;
        for (String world : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
            this.levels.put(world, new ServerLevel(world));
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), Set.of(args), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.command(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    public void start() {
        FMLPaths.setGameDir(this.gameDir);
        Set<String> mods = new HashSet<>(this.loadedMods);
        try {
            // Only neoforge.mods.toml files in class path folders are read, unlike NeoForge, which
            // loads mod jars from the mods folder; a toml inside a jar ends in the
            // IllegalStateException below.
            for (URL toml : Collections.list(StandInServer.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                // Mods are read from class path folders, as a build leaves them.
                Path file = Path.of(toml.toURI());
                this.modRoots.add(file.getParent().getParent());
                for (String line : Files.readAllLines(file)) {
                    Matcher id = MOD_ID.matcher(line);
                    // Only a line that begins with modId and a quoted value counts, where NeoForge
                    // parses the whole TOML file.
                    if (id.find()) {
                        mods.add(id.group(1));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | FileSystemNotFoundException e) {
            throw new IllegalStateException("Mods can only be loaded from class path folders", e);
        }
        ModList.set(new ModList(mods));
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        if (mods.contains("plasmovoice")) {
            addModule("standin.PlasmoHost");
        }
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> mod : modClasses(Mod.class)) {
            try {
                // Only a constructor taking just an IEventBus is used, and no setup events are
                // ever posted on this mod bus, unlike NeoForge, which can also pass a ModContainer
                // or Dist and posts its setup events to the mod bus.
                mod.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + mod.getName() + " failed to load", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + mod.getName() + " has no (IEventBus) constructor", e);
            }
        }
        if (mods.contains("voicechat")) {
            addModule("standin.SvcHost");
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.dispatcher));
        this.modules.forEach(StandInModule::serverStarted);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this.minecraft));
        this.running = true;
        this.thread = new Thread(this::run, "Server thread");
        this.thread.start();
        print("Server started with mods " + new TreeSet<>(mods));
    }

    /** The classes under the mod folders that carry the annotation; only those naming it are loaded. */
    public List<Class<?>> modClasses(Class<? extends Annotation> annotation) {
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.ISO_8859_1);
        List<Class<?>> found = new ArrayList<>();
        for (Path root : this.modRoots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    if (!contains(Files.readAllBytes(file), descriptor)) {
                        continue;
                    }
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, StandInServer.class.getClassLoader());
                    if (type.isAnnotationPresent(annotation)) {
                        found.add(type);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int start = 0; start <= bytes.length - part.length; start++) {
            for (int i = 0; i < part.length; i++) {
                if (bytes[start + i] != part[i]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** Builds a voice mod module when its class is in the build; a build without it runs without it. */
    private void addModule(String className) {
        try {
            this.modules.add((StandInModule) Class.forName(className).getConstructor(StandInServer.class).newInstance(this));
        } catch (ClassNotFoundException absent) {
            // Not built: the mod counts as loaded but nothing plays it.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start " + className, e);
        }
    }

    private void run() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (this.running) {
            try {
                Runnable task = this.tasks.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                    continue;
                }
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime());
                // Only the Post tick event is posted here; NeoForge also posts ServerTickEvent.Pre
                // before each tick.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this.minecraft));
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                print("Error on the server thread: " + e);
                e.printStackTrace(this.out);
            }
        }
    }

    /** Runs the task on the server thread and waits for it; runs it here when there is no other server thread. */
    private void onServerThread(Runnable task) {
        if (!this.running || Thread.currentThread() == this.thread) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.tasks.add(() -> {
            try {
                task.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    public void command(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].equals("stop")) {
            stop();
            return;
        }
        onServerThread(() -> {
            try {
                handle(line.trim(), words);
            } catch (RuntimeException e) {
                print("Could not run '" + line.trim() + "': " + e);
            }
        });
    }

    private void handle(String line, String[] words) {
        ServerPlayer player = words.length > 1 ? this.minecraft.getPlayerList().getPlayerByName(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                if (player != null) {
                    print(words[1] + " is already online");
                    return;
                }
                ServerPlayer joined = new ServerPlayer(words[1], this.levels.get("minecraft:overworld"));
                // No player login event is posted on NeoForge's bus, unlike a real server; only
                // the modules hear of the join.
                this.minecraft.getPlayerList().getPlayers().add(joined);
                print(words[1] + " joined");
                this.modules.forEach(module -> module.playerJoined(joined));
            }
            case "leave", "move", "as" -> {
                if (player == null) {
                    print("No player named " + words[1] + " is online");
                } else if (words[0].equals("leave")) {
                    // No player logout event is posted on NeoForge's bus either; only the modules
                    // hear of the leave.
                    this.minecraft.getPlayerList().getPlayers().remove(player);
                    print(words[1] + " left");
                    this.modules.forEach(module -> module.playerLeft(player));
                } else if (words[0].equals("as")) {
                    runCommand(line.split(" +", 3)[2], player);
                } else {
                    ServerLevel level = words.length > 5 ? this.levels.get(words[5]) : player.level();
                    if (level == null) {
                        print("Unknown dimension " + words[5] + "; the worlds are " + worlds());
                        return;
                    }
                    player.moveTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    print(words[1] + " moved to " + words[2] + " " + words[3] + " " + words[4] + (words.length > 5 ? " in " + words[5] : ""));
                }
            }
            case "op" -> {
                // Operators live only in memory here, unlike a real server, which saves them to
                // ops.json.
                this.operators.add(words[1]);
                print(words[1] + " is now an operator");
            }
            default -> {
                for (StandInModule module : this.modules) {
                    if (module.command(words)) {
                        return;
                    }
                }
                runCommand(line, null);
            }
        }
    }

    /** Runs a command as the player at its own level (4 when op, else 0), or as the console at level 4. */
    private void runCommand(String command, ServerPlayer player) {
        String who = player == null ? "Server" : player.getName().getString();
        int level = player == null || this.operators.contains(who) ? 4 : 0;
        CommandSourceStack source = new CommandSourceStack(player, level, reply -> print("[" + who + "] " + reply.getString()));
        try {
            this.dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            print("[" + who + "] " + e.getMessage());
        } catch (RuntimeException e) {
            print("[" + who + "] An error occurred while running the command: " + e);
            e.printStackTrace(this.out);
        }
    }

    public synchronized void stop() {
        if (!this.running) {
            return;
        }
        onServerThread(() -> {
            // ServerStoppedEvent is never posted after this, unlike NeoForge, which posts it once
            // the server has stopped.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this.minecraft));
            this.modules.forEach(StandInModule::serverStopping);
        });
        this.running = false;
        try {
            this.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("Server stopped");
    }

    public MinecraftServer minecraft() {
        return this.minecraft;
    }

    public List<String> worlds() {
        return List.copyOf(this.levels.keySet());
    }

    /** One line on the console output; PrintStream keeps whole lines together across threads. */
    public void print(String line) {
        this.out.println(line);
    }
}
