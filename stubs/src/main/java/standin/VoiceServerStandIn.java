// Stand-in for the voice server (a game's server): its McApi side only, with logins, sessions, entities, queued events and returned entity audio; no voice clients.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Each connection sends lines holding a JSON array of packets ({"type": name, ...fields}) and gets
 * exactly one line back: the events queued for its session, each wrapped in an
 * EventRequestPacket, then the replies. A connection must log in with the login token first.
 */
public final class VoiceServerStandIn implements AutoCloseable {
    private final String loginToken;
    private final PrintStream out;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    /** Entities and sessions are guarded by this object. */
    private final Map<Integer, Entity> entities = new TreeMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private int nextEntityId = 1;
    private int nextTimestamp;

    public VoiceServerStandIn(int port, String loginToken, PrintStream out) throws IOException {
        this.loginToken = loginToken;
        this.out = out;
        this.serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::accept, "VoiceServerStandIn-" + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return this.serverSocket.getLocalPort();
    }

    /** Runs one console line: client | say <id> <words...> | remove <id> | entities. */
    public synchronized void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "client" -> {
                    Entity entity = createEntity(true);
                    this.out.println("client entity " + entity.id + " created");
                    this.sessions.forEach(session -> session.events.add(idPacket("OnNetworkEntityCreatedPacket", entity.id)));
                }
                case "say" -> {
                    int id = Integer.parseInt(words[1]);
                    if (!this.entities.containsKey(id)) {
                        this.out.println("no entity " + id);
                        return;
                    }
                    JsonObject audio = audioPacket(id, this.nextTimestamp++ & 0xFFFF, 1F, bytes(words.length > 2 ? words[2] : ""));
                    this.sessions.forEach(session -> session.events.add(audio));
                }
                case "remove" -> {
                    if (!destroy(Integer.parseInt(words[1]))) {
                        this.out.println("no entity " + words[1]);
                    }
                }
                case "entities" -> this.entities.values().forEach(entity -> this.out.println(entity));
                default -> throw new IllegalArgumentException(words[0]);
            }
        } catch (RuntimeException e) {
            this.out.println("usage: client | say <id> <words...> | remove <id> | entities");
        }
    }

    @Override
    public void close() {
        try {
            this.serverSocket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        this.connections.forEach(VoiceServerStandIn::closeQuietly);
    }

    /** Arguments: transport port, login token and a voice port, which this stand-in does not use. */
    public static void main(String[] args) throws IOException, InterruptedException {
        VoiceServerStandIn server = new VoiceServerStandIn(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("voice server stand-in listening on port " + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.command(line);
            }
        }
        // Without a console, as a managed process, it serves until it is killed.
        Thread.currentThread().join();
    }

    private void accept() {
        while (!this.serverSocket.isClosed()) {
            try {
                Socket socket = this.serverSocket.accept();
                this.connections.add(socket);
                Thread worker = new Thread(() -> serve(socket), "VoiceServerStandIn-session");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try (socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                JsonArray replies = new JsonArray();
                boolean end = false;
                // The login line gets the login reply alone; the session's first events wait for its next line.
                boolean loggingIn = session == null;
                synchronized (this) {
                    for (JsonElement element : JsonParser.parseString(line).getAsJsonArray()) {
                        JsonObject packet = element.getAsJsonObject();
                        String type = packet.get("type").getAsString();
                        if (session == null) {
                            session = login(packet, type, replies);
                            end = session == null;
                        } else if (type.equals("LogoutRequestPacket")) {
                            this.sessions.remove(session);
                            this.out.println("session " + session.token + " logged out");
                            replies.add(packet("AcceptResponsePacket"));
                            end = true;
                        } else {
                            JsonObject reply = handle(session, packet, type);
                            if (reply != null) {
                                replies.add(reply);
                            }
                        }
                        if (end) {
                            break;
                        }
                    }
                    if (!loggingIn && session != null) {
                        JsonArray events = new JsonArray();
                        for (JsonObject event : session.events) {
                            JsonObject wrapper = packet("EventRequestPacket");
                            wrapper.add("Event", event);
                            events.add(wrapper);
                        }
                        session.events.clear();
                        events.addAll(replies);
                        replies = events;
                    }
                }
                writer.write(replies + "\n");
                writer.flush();
                if (end) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A dropped or garbled connection just ends this session.
        } finally {
            this.connections.remove(socket);
            synchronized (this) {
                this.sessions.remove(session);
            }
        }
    }

    /** A new session for the right token, with the voice clients already present queued as created; null otherwise. */
    private Session login(JsonObject packet, String type, JsonArray replies) {
        if (!type.equals("LoginRequestPacket") || !this.loginToken.equals(string(packet, "LoginToken"))) {
            this.out.println("login denied");
            replies.add(deny("login denied"));
            return null;
        }
        byte[] token = new byte[16];
        this.random.nextBytes(token);
        Session session = new Session(HexFormat.of().formatHex(token));
        this.sessions.add(session);
        this.entities.values().stream().filter(entity -> entity.client)
                .forEach(entity -> session.events.add(idPacket("OnNetworkEntityCreatedPacket", entity.id)));
        this.out.println("session " + session.token + " logged in");
        JsonObject reply = packet("LoginResponsePacket");
        reply.addProperty("SessionToken", session.token);
        replies.add(reply);
        return session;
    }

    /** The reply to one packet of a logged-in session; null for a ping and for audio, which answer with events only. */
    private JsonObject handle(Session session, JsonObject packet, String type) {
        if (type.equals("PingRequestPacket")) {
            return null;
        }
        if (type.equals("ClearEffectsRequestPacket")) {
            this.out.println("effects cleared");
            return packet("AcceptResponsePacket");
        }
        if (type.equals("SetEffectRequestPacket")) {
            float[] effect = vector(packet.get("Effect"), "MinRange", "MaxRange", "WetDry");
            this.out.println("effect " + packet.get("Bitmask") + " set: range " + effect[0] + "-" + effect[1] + ", wet/dry " + effect[2]);
            return packet("AcceptResponsePacket");
        }
        if (type.equals("CreateEntityRequestPacket")) {
            Entity entity = createEntity(false);
            entity.name = string(packet, "Name");
            entity.world = string(packet, "WorldId");
            entity.effect = packet.has("EffectBitmask") ? packet.get("EffectBitmask").getAsInt() : 0;
            entity.position = vector(packet.get("Position"), "X", "Y", "Z");
            entity.rotation = vector(packet.get("Rotation"), "X", "Y");
            JsonObject reply = idPacket("CreateEntityResponsePacket", entity.id);
            reply.add("RequestId", packet.get("RequestId"));
            reply.addProperty("ResponseCode", "OK");
            return reply;
        }
        Entity entity = packet.has("Id") ? this.entities.get(packet.get("Id").getAsInt()) : null;
        if (entity == null) {
            return deny("no entity " + packet.get("Id") + " for " + type);
        }
        JsonElement value = packet.get("Value");
        switch (type) {
            case "SetEntityNameRequestPacket" -> entity.name = string(packet, "Value");
            case "SetEntityDescriptionRequestPacket" -> entity.description = string(packet, "Value");
            case "SetEntityWorldIdRequestPacket" -> entity.world = string(packet, "Value");
            case "SetEntityEffectBitmaskRequestPacket" -> entity.effect = value.getAsInt();
            case "SetEntityPositionRequestPacket" -> entity.position = vector(value, "X", "Y", "Z");
            case "SetEntityRotationRequestPacket" -> entity.rotation = vector(value, "X", "Y");
            case "DestroyEntityRequestPacket" -> destroy(entity.id);
            case "EntityAudioRequestPacket" -> {
                session.events.add(audioPacket(entity.id, packet.get("Timestamp").getAsInt(), packet.get("FrameLoudness").getAsFloat(), packet.get("Data")));
                return null;
            }
            default -> {
                return deny("unknown packet " + type);
            }
        }
        return packet("AcceptResponsePacket");
    }

    private Entity createEntity(boolean client) {
        Entity entity = new Entity(this.nextEntityId++, client);
        this.entities.put(entity.id, entity);
        return entity;
    }

    /** Removes the entity and queues its OnEntityDestroyedPacket to every session. */
    private boolean destroy(int id) {
        if (this.entities.remove(id) == null) {
            return false;
        }
        this.out.println("entity " + id + " destroyed");
        this.sessions.forEach(session -> session.events.add(idPacket("OnEntityDestroyedPacket", id)));
        return true;
    }

    private static JsonObject packet(String type) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        return packet;
    }

    private static JsonObject idPacket(String type, int id) {
        JsonObject packet = packet(type);
        packet.addProperty("Id", id);
        return packet;
    }

    private static JsonObject deny(String reason) {
        JsonObject packet = packet("DenyResponsePacket");
        packet.addProperty("Reason", reason);
        return packet;
    }

    private static JsonObject audioPacket(int id, int timestamp, float loudness, JsonElement data) {
        JsonObject packet = idPacket("OnEntityAudioDataReceivedPacket", id);
        packet.addProperty("Timestamp", timestamp);
        packet.addProperty("FrameLoudness", loudness);
        packet.add("Data", data);
        return packet;
    }

    /** Bytes travel as a JSON array of numbers. */
    private static JsonArray bytes(String text) {
        JsonArray data = new JsonArray();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            data.add(b);
        }
        return data;
    }

    private static String string(JsonObject packet, String field) {
        JsonElement value = packet.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static float[] vector(JsonElement value, String... axes) {
        float[] vector = new float[axes.length];
        for (int i = 0; value != null && value.isJsonObject() && i < axes.length; i++) {
            JsonElement axis = value.getAsJsonObject().get(axes[i]);
            vector[i] = axis == null ? 0F : axis.getAsFloat();
        }
        return vector;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static final class Session {
        private final String token;
        private final List<JsonObject> events = new ArrayList<>();

        private Session(String token) {
            this.token = token;
        }
    }

    private static final class Entity {
        private final int id;
        private final boolean client;
        private String name = "";
        private String description = "";
        private String world = "";
        private float[] position = new float[3];
        private float[] rotation = new float[2];
        private int effect;

        private Entity(int id, boolean client) {
            this.id = id;
            this.client = client;
        }

        @Override
        public String toString() {
            return "entity " + this.id + " | name " + this.name + " | description " + this.description + " | world " + this.world
                    + " | position " + this.position[0] + " " + this.position[1] + " " + this.position[2]
                    + " | rotation " + this.rotation[0] + " " + this.rotation[1] + " | effect " + this.effect;
        }
    }
}
