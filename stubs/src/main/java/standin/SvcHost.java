// Stand-in for the server side of Simple Voice Chat: loads the voice chat plugin, keeps a connection per player and prints what reaches each.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.ConvertiblePacket;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import net.minecraft.server.level.ServerPlayer;

/**
 * Console verbs: svc connect|disconnect|quiet PLAYER, svc talk PLAYER WORDS, svc state PLAYER true|false,
 * svc sound entity|locational|static RECEIVER WORDS. Every packet that reaches a connection is printed as
 * "svc RECEIVER gets KIND sound from SENDER seq N: WORDS" ("(end)" for an empty one), with " (proximity)" when
 * voice chat delivered a microphone packet itself.
 */
public final class SvcHost implements StandInModule, VoicechatServerApi, EventRegistration {
    /** How far a player's voice carries when voice chat delivers it itself. */
    private static final double VOICE_DISTANCE = 48;
    private static final String USAGE = "svc usage: connect|disconnect|quiet <player> | talk <player> <words...>"
            + " | state <player> <disabled> | sound entity|locational|static <receiver> <words...>";

    private final StandInServer server;
    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> sequences = new ConcurrentHashMap<>();

    public SvcHost(StandInServer server) throws ReflectiveOperationException {
        this.server = server;
        for (Class<?> type : server.modClasses(ForgeVoicechatPlugin.class)) {
            VoicechatPlugin plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
            plugin.initialize(this);
            plugin.registerEvents(this);
            server.print("svc plugin " + plugin.getPluginId() + " loaded");
        }
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler, int priority) {
        handlers.add(new Handler<>(type, handler, priority));
        handlers.sort(Comparator.comparingInt(registered -> -registered.priority()));
    }

    /** Every handler hears the event, even once one has cancelled it. */
    private <E extends Event> E fire(E event) {
        handlers.forEach(handler -> handler.accept(event));
        return event;
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        connections.put(player.getUUID(), new Connection(player.getUUID(), player.getName().getString()));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        Connection connection = connections.remove(player.getUUID());
        if (connection != null && connection.installed && connection.connected) {
            fire(new PlayerDisconnectedEvent(connection.id));
        }
    }

    @Override
    public boolean command(String[] words) {
        if (!words[0].equals("svc")) {
            return false;
        }
        String verb = words.length > 1 ? words[1] : "";
        Connection connection = connection(words, verb.equals("sound") ? 3 : 2);
        if (connection == null) {
            server.print(USAGE);
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(words, Math.min(words.length, verb.equals("sound") ? 4 : 3), words.length));
        switch (verb) {
            case "connect" -> {
                connection.installed = true;
                connection.connected = true;
                sequences.remove(connection.id);
                server.print("svc " + connection.name + " connected");
                fire(new PlayerConnectedEvent(connection));
            }
            case "disconnect" -> {
                connection.connected = false;
                server.print("svc " + connection.name + " disconnected");
                fire(new PlayerDisconnectedEvent(connection.id));
            }
            case "state" -> {
                connection.disabled = Boolean.parseBoolean(text);
                server.print("svc " + connection.name + " disabled " + connection.disabled);
                fire(new PlayerStateChangedEvent(connection.id, connection.disabled));
            }
            case "talk", "quiet" -> microphone(connection, verb.equals("talk") ? text : "");
            case "sound" -> sound(words[2], connection, text);
            default -> server.print(USAGE);
        }
        return true;
    }

    /** A frame from the player's client; voice chat delivers it to nearby players unless a handler cancels it. */
    private void microphone(Connection sender, String words) {
        if (!sender.installed || !sender.connected) {
            server.print("svc " + sender.name + " has no voice chat client connected");
            return;
        }
        MicrophonePacket packet = new MicrophonePacket(sender.id, words.getBytes(StandardCharsets.UTF_8), next(sender.id));
        if (fire(new MicrophonePacketEvent(packet, sender)).isCancelled()) {
            return;
        }
        ServerPlayer speaker = server.minecraft().getPlayerList().getPlayer(sender.id);
        for (Connection receiver : connections.values()) {
            ServerPlayer listener = server.minecraft().getPlayerList().getPlayer(receiver.id);
            if (receiver != sender && receiver.installed && receiver.connected && !receiver.disabled && speaker != null
                    && listener != null && listener.level() == speaker.level() && Math.sqrt(Math.pow(listener.getX() - speaker.getX(), 2)
                    + Math.pow(listener.getY() - speaker.getY(), 2) + Math.pow(listener.getZ() - speaker.getZ(), 2)) <= VOICE_DISTANCE) {
                print(receiver, "entity", packet.entitySoundPacketBuilder().build(), " (proximity)");
            }
        }
    }

    /** Another addon's sound for one player, sent through this API as any addon would. */
    private void sound(String kind, Connection receiver, String words) {
        UUID channel = UUID.nameUUIDFromBytes(("svc addon " + kind).getBytes(StandardCharsets.UTF_8));
        ConvertiblePacket packet = new ConvertiblePacket(channel, words.getBytes(StandardCharsets.UTF_8), next(channel));
        ServerPlayer player = server.minecraft().getPlayerList().getPlayer(receiver.id);
        switch (kind) {
            case "entity" -> sendEntitySoundPacketTo(receiver, packet.entitySoundPacketBuilder().category("addon").distance(16).build());
            case "locational" -> sendLocationalSoundPacketTo(receiver, packet.locationalSoundPacketBuilder().category("addon")
                    .position(createPosition(player.getX(), player.getY(), player.getZ())).distance(16).build());
            case "static" -> sendStaticSoundPacketTo(receiver, packet.staticSoundPacketBuilder().category("addon").build());
            default -> server.print(USAGE);
        }
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerId) {
        return connections.get(playerId);
    }

    @Override
    public ConvertiblePacket createPacket() {
        return new ConvertiblePacket(null, new byte[0], 0);
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new Position(x, y, z);
    }

    @Override
    public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
        send(new EntitySoundPacketEvent(packet, null, connection), "entity");
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        send(new LocationalSoundPacketEvent(packet, null, connection), "locational");
    }

    @Override
    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        send(new StaticSoundPacketEvent(packet, null, connection), "static");
    }

    private void send(PacketEvent<? extends SoundPacket> event, String kind) {
        if (!fire(event).isCancelled()) {
            print((Connection) event.getReceiverConnection(), kind, event.getPacket(), "");
        }
    }

    private void print(Connection receiver, String kind, SoundPacket packet, String via) {
        byte[] data = packet.getOpusEncodedData();
        Connection sender = connections.get(packet.getSender());
        server.print("svc " + receiver.name + " gets " + kind + " sound from " + (sender == null ? packet.getSender() : sender.name)
                + " seq " + packet.getSequenceNumber() + (data.length == 0 ? " (end)" : ": " + new String(data, StandardCharsets.UTF_8)) + via);
    }

    private long next(UUID stream) {
        return sequences.computeIfAbsent(stream, ignored -> new AtomicLong()).getAndIncrement();
    }

    private Connection connection(String[] words, int index) {
        return index < words.length ? connections.values().stream().filter(c -> c.name.equals(words[index])).findFirst().orElse(null) : null;
    }

    private record Handler<T extends Event>(Class<T> type, Consumer<T> handler, int priority) {
        void accept(Event event) {
            if (type.isInstance(event)) {
                handler.accept(type.cast(event));
            }
        }
    }

    /** Installed once the player's client has connected; a connection without a client is only ever projected. */
    private final class Connection implements VoicechatConnection {
        private final UUID id;
        private final String name;
        private volatile boolean installed;
        private volatile boolean connected;
        private volatile boolean disabled;

        private Connection(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            return () -> id;
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void setConnected(boolean connected) {
            boolean changed = this.connected != connected;
            this.connected = connected;
            projected(changed);
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public void setDisabled(boolean disabled) {
            boolean changed = this.disabled != disabled;
            this.disabled = disabled;
            projected(changed);
        }

        private void projected(boolean changed) {
            if (changed && !installed) {
                server.print("svc " + name + " projected connected " + connected + " disabled " + disabled);
            }
        }
    }
}
