// Stand-in for the server side of Plasmo Voice: loads addons, keeps a voice player per joined player and prints what reaches each client.
package standin;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.level.ServerPlayer;
import su.plo.slib.api.server.McServerLib;
import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.entity.McServerPlayer;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.slib.api.server.world.McServerWorld;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.encryption.EncryptionException;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventPriority;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.audio.source.BaseServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerProximitySource;
import su.plo.voice.api.server.audio.source.ServerStaticSource;
import su.plo.voice.api.server.connection.TcpServerPacketManager;
import su.plo.voice.api.server.connection.UdpServerConnection;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.event.connection.TcpPacketReceivedEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.event.connection.UdpPacketReceivedEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;
import su.plo.voice.proto.data.audio.source.SourceInfo;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerStatePacket;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * Console verbs: plasmo connect|disconnect|end PLAYER, plasmo talk PLAYER WORDS, plasmo state PLAYER VOICE_DISABLED MUTED,
 * plasmo source player|entity|static|direct PLAYER WORDS, plasmo source broadcast WORDS (another addon's source). Audio that
 * reaches a client is printed as "plasmo RECEIVER gets SOURCE seq N distance D: WORDS" (no distance from direct and broadcast
 * sources, "(end)" for an end, " (proximity)" when Plasmo Voice delivered a player's voice itself); control packets as
 * "plasmo RECEIVER gets PACKET". The server's only entities are its players, and its one source line is "proximity".
 */
public final class PlasmoHost implements StandInModule, PlasmoVoiceServer, AddonsLoader, EventBus, VoiceServerPlayerManager,
        ServerSourceLineManager, ServerSourceLine, TcpServerPacketManager, Encryption, McServerLib {
    /** How far a player's voice and another addon's sources carry. */
    private static final short DISTANCE = 16;
    /** A fixed AES key stands in for the key Plasmo Voice shares with its clients. */
    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in plasmo!".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final String USAGE = "plasmo usage: connect|disconnect|end <player> | talk <player> <words...>"
            + " | state <player> <voiceDisabled> <muted> | source player|entity|static|direct <player> <words...> | source broadcast <words...>";

    private final StandInServer server;
    private final List<McServerWorld> worlds;
    private final List<AddonInitializer> addons = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Source> addonSources = new ConcurrentHashMap<>();

    /** Made before the mods, so an addon can be loaded while its mod is built. */
    public PlasmoHost(StandInServer server) {
        this.server = server;
        this.worlds = server.worlds().stream().map(name -> (McServerWorld) () -> name).toList();
        ADDONS_LOADER.set(this);
    }

    @Override
    public void load(Object addon) {
        try {
            for (Field field : addon.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(InjectPlasmoVoice.class)) {
                    field.setAccessible(true);
                    field.set(addon, this);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        addons.add((AddonInitializer) addon);
        server.print("plasmo addon " + addon.getClass().getAnnotation(Addon.class).id() + " loaded");
        ((AddonInitializer) addon).onAddonInitialize();
    }

    @Override
    public void serverStopping() {
        addons.forEach(AddonInitializer::onAddonShutdown);
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        players.put(player.getUUID(), new Player(player));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        Player left = players.remove(player.getUUID());
        if (left != null && left.connected) {
            left.connected = false;
            fire(new UdpClientDisconnectedEvent(left));
        }
    }

    @Override
    public boolean command(String[] words) {
        if (!words[0].equals("plasmo")) {
            return false;
        }
        String verb = words.length > 1 ? words[1] : "";
        String kind = verb.equals("source") && words.length > 2 ? words[2] : "";
        int name = verb.equals("source") ? 3 : 2;
        Player player = name < words.length ? players.values().stream().filter(p -> p.getName().equals(words[name])).findFirst().orElse(null) : null;
        if (player == null && !kind.equals("broadcast") || verb.equals("state") && words.length != 5) {
            server.print(USAGE);
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(words, Math.min(words.length, kind.equals("broadcast") ? 3 : name + 1), words.length));
        switch (verb) {
            case "connect", "disconnect" -> {
                player.connected = verb.equals("connect");
                server.print("plasmo " + player.getName() + " " + verb + "ed");
                fire(player.connected ? new UdpClientConnectedEvent(player) : new UdpClientDisconnectedEvent(player));
            }
            case "talk", "end", "state" -> client(verb, player, words, text);
            case "source" -> source(kind, player, text);
            default -> server.print(USAGE);
        }
        return true;
    }

    /** What a player's voice client sends; a voice packet no handler cancelled is delivered by proximity. */
    private void client(String verb, Player sender, String[] words, String text) {
        if (!sender.connected) {
            server.print("plasmo " + sender.getName() + " has no Plasmo Voice client connected");
            return;
        }
        long sequence = sender.sequence.getAndIncrement();
        switch (verb) {
            case "talk" -> {
                if (!fire(new UdpPacketReceivedEvent(sender, new PlayerAudioPacket(sequence, encrypted(text), DISTANCE))).isCancelled()) {
                    deliver(near(sender.position(), DISTANCE, sender.getUuid()),
                            "player " + sender.getName() + " seq " + sequence + " distance " + DISTANCE + ": " + text + " (proximity)");
                }
            }
            case "end" -> {
                server.print("plasmo " + sender.getName() + " stops talking seq " + sequence);
                fire(new TcpPacketReceivedEvent(sender, new PlayerAudioEndPacket(sequence)));
            }
            default -> {
                server.print("plasmo " + sender.getName() + " voice disabled " + words[3] + " microphone muted " + words[4]);
                fire(new TcpPacketReceivedEvent(sender, new PlayerStatePacket(Boolean.parseBoolean(words[3]), Boolean.parseBoolean(words[4]))));
            }
        }
    }

    /** Another addon's source, one per kind and player, sending on the proximity line as any addon would. */
    private void source(String kind, Player player, String text) {
        Source source = addonSources.computeIfAbsent(kind.equals("broadcast") ? kind : kind + " " + player.getName(), ignored -> switch (kind) {
            case "player" -> (Source) createPlayerSource(player, false);
            case "entity" -> (Source) createEntitySource(player, false);
            case "static" -> (Source) createStaticSource(player.position(), false);
            case "direct" -> (Source) createDirectSource(player, false);
            case "broadcast" -> (Source) createBroadcastSource(false);
            default -> null;
        });
        if (source == null) {
            server.print(USAGE);
            return;
        }
        source.send(encrypted(text), source.addonSequence.getAndIncrement(), DISTANCE);
    }

    @Override
    public <E> void register(Object owner, Class<E> type, EventPriority priority, Consumer<E> handler) {
        handlers.add(new Handler(owner, type, priority, event -> handler.accept(type.cast(event))));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void unregister(Object owner) {
        handlers.removeIf(handler -> handler.owner() == owner);
    }

    /** Every handler of the event's type hears it, from LOWEST to HIGHEST, even once one has cancelled it. */
    private <E> E fire(E event) {
        handlers.stream().filter(handler -> handler.type().isInstance(event)).forEach(handler -> handler.handler().accept(event));
        return event;
    }

    @Override
    public EventBus getEventBus() {
        return this;
    }

    @Override
    public VoiceServerPlayerManager getPlayerManager() {
        return this;
    }

    @Override
    public ServerSourceLineManager getSourceLineManager() {
        return this;
    }

    @Override
    public Encryption getDefaultEncryption() {
        return this;
    }

    @Override
    public TcpServerPacketManager getTcpPacketManager() {
        return this;
    }

    @Override
    public McServerLib getMinecraftServer() {
        return this;
    }

    @Override
    public Collection<McServerWorld> getWorlds() {
        return worlds;
    }

    @Override
    public Optional<VoiceServerPlayer> getPlayerById(UUID playerId) {
        return Optional.ofNullable(playerId == null ? null : players.get(playerId));
    }

    @Override
    public Optional<ServerSourceLine> getLineByName(String name) {
        // This stub knows only the proximity line, so any other name gives an empty Optional;
        // Plasmo Voice also finds the lines that addons register.
        return name.equals(getName()) ? Optional.of(this) : Optional.empty();
    }

    @Override
    public String getName() {
        return "proximity";
    }

    @Override
    public ServerPlayerSource createPlayerSource(VoiceServerPlayer player, boolean stereo) {
        return new PlayerSource((Player) player, stereo);
    }

    @Override
    public ServerEntitySource createEntitySource(McServerEntity entity, boolean stereo) {
        // In this stub only a player can be an entity source: any other McServerEntity fails the
        // cast with a ClassCastException, while Plasmo Voice accepts any entity.
        return new EntitySource((Player) entity, stereo);
    }

    @Override
    public ServerStaticSource createStaticSource(ServerPos3d position, boolean stereo) {
        return new StaticSource(position, stereo);
    }

    @Override
    public ServerDirectSource createDirectSource(VoiceServerPlayer receiver, boolean stereo) {
        return new DirectSource((Player) receiver, stereo);
    }

    @Override
    public ServerBroadcastSource createBroadcastSource(boolean stereo) {
        return new BroadcastSource(stereo);
    }

    @Override
    public void broadcast(Packet packet) {
        connected().forEach(player -> player.sendPacket(packet));
    }

    @Override
    public byte[] encrypt(byte[] data) throws EncryptionException {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    @Override
    public byte[] decrypt(byte[] data) throws EncryptionException {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] crypt(int mode, byte[] data) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), e);
        }
    }

    /** What a client sends is encrypted: the words' UTF-8 bytes stand for its audio. */
    private byte[] encrypted(String words) {
        try {
            return encrypt(words.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a client hears is decrypted back into words. */
    private String text(byte[] data) {
        try {
            return new String(decrypt(data), StandardCharsets.UTF_8);
        } catch (EncryptionException e) {
            return "(" + data.length + " bytes that do not decrypt: " + e.getMessage() + ")";
        }
    }

    private Stream<Player> connected() {
        return players.values().stream().filter(Player::hasVoiceChat).sorted(Comparator.comparing(Player::getName));
    }

    /** The players with the voice client in the same world within the distance, but the one that is the source. */
    private Stream<Player> near(ServerPos3d at, short distance, UUID source) {
        return connected().filter(player -> {
            ServerPos3d position = player.position();
            return !player.getUuid().equals(source) && position.getWorld().getName().equals(at.getWorld().getName())
                    && Math.sqrt(Math.pow(position.getX() - at.getX(), 2) + Math.pow(position.getY() - at.getY(), 2)
                    + Math.pow(position.getZ() - at.getZ(), 2)) <= distance;
        });
    }

    private void deliver(Stream<Player> receivers, String what) {
        receivers.forEach(receiver -> server.print("plasmo " + receiver.getName() + " gets " + what));
    }

    private record Handler(Object owner, Class<?> type, EventPriority priority, Consumer<Object> handler) {
    }

    /** A joined player; it has voice chat once its client has connected. */
    private final class Player implements VoiceServerPlayer, McServerPlayer, UdpServerConnection {
        private final ServerPlayer player;
        private final AtomicLong sequence = new AtomicLong();
        private volatile boolean connected;

        private Player(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public McServerPlayer getInstance() {
            return this;
        }

        @Override
        public VoicePlayer getPlayer() {
            return this;
        }

        @Override
        public UUID getUuid() {
            return player.getUUID();
        }

        @Override
        public String getName() {
            return player.getName().getString();
        }

        @Override
        public boolean hasVoiceChat() {
            return connected;
        }

        @Override
        public void sendPacket(Packet packet) {
            // In this stub the packet is only printed and never reaches a client, while Plasmo
            // Voice sends it over the player's voice connection.
            server.print("plasmo " + getName() + " gets " + packet);
        }

        /** Where the player stands; its level prints as "ResourceKey[minecraft:dimension / minecraft:overworld]". */
        private ServerPos3d position() {
            String key = player.level().dimension().toString();
            String world = key.substring(key.lastIndexOf(" / ") + 3, key.length() - 1);
            return new ServerPos3d(worlds.stream().filter(w -> w.getName().equals(world)).findFirst().orElseThrow(),
                    player.getX(), player.getY(), player.getZ());
        }
    }

    /** A source on the proximity line: what it sends passes ServerSourceAudioPacketEvent, then reaches its receivers unless cancelled or handled. */
    private abstract class Source implements ServerAudioSource<SourceInfo> {
        private final UUID id = UUID.randomUUID();
        private final boolean stereo;
        private final String label;
        /** The sequence of the frames the source verb sends through it. */
        private final AtomicLong addonSequence = new AtomicLong();

        private Source(String label, boolean stereo) {
            this.label = label;
            this.stereo = stereo;
        }

        abstract Stream<Player> receivers(short distance);

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public ServerSourceLine getLine() {
            return PlasmoHost.this;
        }

        @Override
        public CompletableFuture<SourceInfo> resolveSourceInfo() {
            return CompletableFuture.completedFuture(new SourceInfo(stereo));
        }

        void send(byte[] data, long sequence, short distance) {
            ServerSourceAudioPacketEvent event = fire(new ServerSourceAudioPacketEvent(this, new SourceAudioPacket(sequence, data), distance));
            if (!event.isCancelled() && event.getResult() != ServerSourceAudioPacketEvent.Result.HANDLED) {
                deliver(receivers(distance), label + " seq " + sequence + (this instanceof ServerProximitySource ? " distance " + distance : "") + ": " + text(data));
            }
        }

        void end(long sequence, short distance) {
            deliver(receivers(distance), label + " seq " + sequence + " (end)");
        }
    }

    /** Heard by the players near its position, but not by the player or entity it is. */
    private abstract class Proximity extends Source implements ServerProximitySource<SourceInfo> {
        private final UUID self;

        private Proximity(String label, UUID self, boolean stereo) {
            super(label, stereo);
            this.self = self;
        }

        @Override
        Stream<Player> receivers(short distance) {
            return near(getPosition(), distance, self);
        }

        @Override
        public void sendAudioFrame(byte[] data, long sequenceNumber, short distance) {
            send(data, sequenceNumber, distance);
        }

        @Override
        public void sendAudioEnd(long sequenceNumber, short distance) {
            end(sequenceNumber, distance);
        }
    }

    private final class PlayerSource extends Proximity implements ServerPlayerSource {
        private final Player player;

        private PlayerSource(Player player, boolean stereo) {
            super("player source " + player.getName(), player.getUuid(), stereo);
            this.player = player;
        }

        @Override
        public VoiceServerPlayer getPlayer() {
            return player;
        }

        @Override
        public ServerPos3d getPosition() {
            return player.position();
        }
    }

    private final class EntitySource extends Proximity implements ServerEntitySource {
        private final Player entity;

        private EntitySource(Player entity, boolean stereo) {
            super("entity source " + entity.getName(), entity.getUuid(), stereo);
            this.entity = entity;
        }

        @Override
        public McServerEntity getEntity() {
            return entity;
        }

        @Override
        public ServerPos3d getPosition() {
            return entity.position();
        }
    }

    private final class StaticSource extends Proximity implements ServerStaticSource {
        private final ServerPos3d position;

        private StaticSource(ServerPos3d position, boolean stereo) {
            super("static source at " + position.getWorld().getName() + " " + position.getX() + " " + position.getY() + " " + position.getZ(), null, stereo);
            this.position = position;
        }

        @Override
        public ServerPos3d getPosition() {
            return position;
        }
    }

    /** Heard wherever its players are. */
    private abstract class Direct extends Source implements BaseServerDirectSource {
        private Direct(String label, boolean stereo) {
            super(label, stereo);
        }

        @Override
        public void sendAudioFrame(byte[] data, long sequenceNumber) {
            send(data, sequenceNumber, (short) 0);
        }

        @Override
        public void sendAudioEnd(long sequenceNumber) {
            end(sequenceNumber, (short) 0);
        }
    }

    private final class DirectSource extends Direct implements ServerDirectSource {
        private final Player receiver;

        private DirectSource(Player receiver, boolean stereo) {
            super("direct source", stereo);
            this.receiver = receiver;
        }

        @Override
        public VoiceServerPlayer getPlayer() {
            return receiver;
        }

        @Override
        Stream<Player> receivers(short distance) {
            return connected().filter(player -> player == receiver);
        }
    }

    /** Heard by its players, or by every player with the voice client when it has none. */
    private final class BroadcastSource extends Direct implements ServerBroadcastSource {
        private volatile Collection<VoicePlayer> players = List.of();

        private BroadcastSource(boolean stereo) {
            super("broadcast source", stereo);
        }

        @Override
        public Collection<VoicePlayer> getPlayers() {
            return players;
        }

        @Override
        public void setPlayers(Collection<VoicePlayer> players) {
            this.players = List.copyOf(players);
        }

        @Override
        Stream<Player> receivers(short distance) {
            return connected().filter(player -> players.isEmpty() || players.contains(player));
        }
    }
}
