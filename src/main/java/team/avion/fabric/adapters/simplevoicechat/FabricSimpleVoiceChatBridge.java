/*
 * Connects Simple Voice Chat to the VoiceCraft session manager in both directions. Incoming
 * microphone and sound packets are turned into VoiceAudioFrame objects for the session manager and
 * then cancelled. Frames that VoiceCraft delivers back are sent out as entity, locational or
 * static packets to players whose primary endpoint is Simple Voice Chat. Endpoint, identity and
 * voice-state callbacks set a projected connection state for players who lack the Simple Voice
 * Chat client. A thread-local flag stops the bridge's own outgoing packets from being captured
 * again, and per-stream counters renumber outgoing sequences.
 */
package team.avion.fabric.adapters.simplevoicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioEndDebouncer;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;

@ForgeVoicechatPlugin
public final class FabricSimpleVoiceChatBridge implements VoicechatPlugin, VoiceCraftAudioSink, VoiceEndpointListener,
        VoiceCraftPlayerStateListener, VoiceCraftIdentityListener {
    /**
     * Endpoint id under which this bridge registers transports, tags the frames it creates and
     * checks primary status.
     */
    private static final String ID = "simple-voice-chat";
    /**
     * Per-player counters used when a microphone packet's sequence number cannot be read; each
     * starts at 0 and is removed when the player disconnects.
     */
    private final Map<UUID, AtomicLong> fallbackSequences = new ConcurrentHashMap<>();
    /**
     * Outgoing sequence counters, one per key, so clients get contiguous numbers from 0 whatever
     * numbering the frame arrived with; keyed by source stream id in withOutputSequence and by
     * player id for end packets.
     */
    private final Map<UUID, AtomicLong> outputSequences = new ConcurrentHashMap<>();
    /**
     * Flipped once by ensureSink, so the sink and listeners are registered a single time even if
     * several events race.
     */
    private final AtomicBoolean sinkRegistered = new AtomicBoolean();
    // True while this thread sends packets to Simple Voice Chat, so they are not captured again.
    private final ThreadLocal<Boolean> injecting = ThreadLocal.withInitial(() -> false);
    /**
     * Holds pending end-of-speech tasks per player; a new non-empty frame or a disconnect cancels
     * the pending task.
     */
    private final VoiceAudioEndDebouncer<UUID> audioEnds = new VoiceAudioEndDebouncer<>("VoiceCraft-SVC-AudioEnd");
    private final VoiceAudioDebugMetrics audioDebug = new VoiceAudioDebugMetrics(
            FabricSimpleVoiceChatBridge::debugEnabled, FabricSimpleVoiceChatBridge::debugLog);

    /**
     * Stays null until initialize receives a server API; every outgoing path returns early while
     * it is null.
     */
    private VoicechatServerApi api;

    @Override
    public String getPluginId() {
        return "voicecraft_java_bridge";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only the server-side API can send packets, so other API kinds leave the bridge inactive.
        if (api instanceof VoicechatServerApi server) {
            this.api = server;
            ensureSink(VoiceCraftJava.getInstance());
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Every handler is registered with the same priority of -10000.
        registration.registerEvent(PlayerConnectedEvent.class, this::connected, -10000);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::disconnected, -10000);
        registration.registerEvent(PlayerStateChangedEvent.class, this::playerStateChanged, -10000);
        registration.registerEvent(MicrophonePacketEvent.class, this::microphone, -10000);
        registration.registerEvent(EntitySoundPacketEvent.class, this::entitySound, -10000);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::locationalSound, -10000);
        registration.registerEvent(StaticSoundPacketEvent.class, this::staticSound, -10000);
    }

    private void connected(PlayerConnectedEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Retries registration here in case the plugin or its session manager was still null when
        // initialize ran.
        ensureSink(plugin);
        if (!enabled(plugin)) {
            return;
        }
        UUID id = event.getConnection().getPlayer().getUuid();
        // The player lookup and endpoint connect run on the server thread, and nothing happens if
        // the player is no longer online then.
        runServer(plugin, () -> player(plugin, id)
                .ifPresent(p -> plugin.getVoiceEndpointRegistry().connect(ID, p)));
    }

    private void disconnected(PlayerDisconnectedEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        ensureSink(plugin);
        UUID playerId = event.getPlayerUuid();
        // Per-player state is dropped even when the adapter is disabled, so a later re-enable
        // starts with fresh counters and no stale end task.
        audioEnds.cancel(playerId);
        fallbackSequences.remove(playerId);
        outputSequences.remove(playerId);
        if (enabled(plugin)) {
            plugin.getVoiceEndpointRegistry().disconnect(ID, playerId);
        }
    }

    private void playerStateChanged(PlayerStateChangedEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // State changes only matter for players who actually connect through Simple Voice Chat;
        // projected players get their state from the other listeners.
        if (!enabled(plugin) || !plugin.getVoiceEndpointRegistry().isConnected(event.getPlayerUuid(), ID)) {
            return;
        }
        plugin.getSessionManager().updatePlayerVoiceState(new VoiceCraftPlayerState(
                event.getPlayerUuid(), event.isDisabled(), false));
    }

    private void microphone(MicrophonePacketEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Packets injected by this bridge on the current thread, or with no sender connection, are
        // left to Simple Voice Chat untouched.
        if (!enabled(plugin) || event.isCancelled() || injecting.get() || event.getSenderConnection() == null) {
            return;
        }
        UUID playerId = event.getSenderConnection().getPlayer().getUuid();
        // When another transport is primary for this speaker, the packet is cancelled without
        // forwarding, so the speaker is not heard twice.
        if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, ID)) {
            event.cancel();
            return;
        }
        Optional<ServerPlayer> player = player(plugin, playerId);
        // The bound entity is looked up by the player's name; an offline player gives an empty
        // result, and the packet is then cancelled below.
        OptionalInt entity = player.isEmpty()
                ? OptionalInt.empty()
                : plugin.getSessionManager().getBoundEntityId(player.get().getName().getString());
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (entity.isEmpty()) {
            event.cancel();
            return;
        }
        // Taken before the empty check so the end signal carries the same sequence numbering as
        // the audio frames.
        long seq = microphoneSequence(playerId, event.getPacket());
        // An empty frame marks the end of speech; the end is sent after a debounce delay.
        if (opus == null || opus.length == 0) {
            audioDebug.recordEnd("svc-in", "scheduled");
            audioEnds.schedule(playerId, () -> {
                // The instance is fetched again inside the task because the end fires later and
                // the plugin may have been disabled meanwhile.
                VoiceCraftJava current = VoiceCraftJava.getInstance();
                if (enabled(current)) {
                    current.getSessionManager().sendEntityAudioEnd(entity.getAsInt(), seq);
                    audioDebug.recordEnd("svc-in", "fired");
                }
            });
            event.cancel();
            return;
        }
        // Speech resumed, so any end still waiting for this player is dropped; the debug counter
        // is updated only when cancel reports true.
        if (audioEnds.cancel(playerId)) {
            audioDebug.recordEnd("svc-in", "cancelled");
        }
        audioDebug.recordFrame("svc-in", seq, opus.length);
        // Range comes from config.voice.proximity-distance, defaulting to 30 when unset.
        VoiceAudioSource source = VoiceAudioSource.player(entity.getAsInt(), playerId,
                plugin.getConfig().getInt("config.voice.proximity-distance", 30));
        // The low 16 bits of the sequence fill the int field; for example seq 70000 gives 70000 &
        // 0xffff = 4464.
        plugin.getSessionManager().sendAudioFrame(
                new VoiceAudioFrame(UUID.randomUUID(), ID, source, VoiceAudioAudience.PROXIMITY,
                        seq, (int) (seq & 0xffff), 1F, opus));
        // Always cancelled after forwarding, so VoiceCraft alone delivers the audio.
        event.cancel();
    }

    private void entitySound(EntitySoundPacketEvent event) {
        var packet = event.getPacket();
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled())) {
            return;
        }
        UUID receiver = receiver(event.getReceiverConnection());
        // If the sound's entity is an online player with a bound entity id, the audio is
        // attributed to that player; otherwise an ENTITY source keyed by the packet's channel id
        // is built, with an empty world and zero coordinates.
        VoiceAudioSource source = player(plugin, packet.getEntityUuid())
                .flatMap(p -> {
                    OptionalInt id = plugin.getSessionManager().getBoundEntityId(p.getName().getString());
                    return id.isPresent()
                            ? Optional.of(VoiceAudioSource.player(id.getAsInt(), p.getUUID(),
                            packet.getDistance()))
                            : Optional.empty();
                })
                .orElse(new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.ENTITY, 0, null,
                        packet.getEntityUuid(), "", 0, 0, 0, packet.getDistance(), packet.getCategory(), false));
        // Cancelled afterwards so the receiver gets this audio only through the VoiceCraft route.
        capture(plugin, packet, source, receiver);
        event.cancel();
    }

    private void locationalSound(LocationalSoundPacketEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled())) {
            return;
        }
        var packet = event.getPacket();
        UUID receiver = receiver(event.getReceiverConnection());
        // The world name is taken from the receiver's dimension, since the packet has only
        // coordinates; it is empty when the receiver is offline.
        String world = player(plugin, receiver).map(FabricMinecraftCompat::dimensionId).orElse("");
        capture(plugin, packet, new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.POSITION,
                0, null, null, world, packet.getPosition().getX(), packet.getPosition().getY(),
                packet.getPosition().getZ(), packet.getDistance(), packet.getCategory(), false), receiver);
        event.cancel();
    }

    private void staticSound(StaticSoundPacketEvent event) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled())) {
            return;
        }
        var packet = event.getPacket();
        // Static sounds have no position or distance, so coordinates and distance are zero and the
        // packet's sender becomes the player id.
        capture(plugin, packet, new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.DIRECT,
                0, packet.getSender(), null, "", 0, 0, 0, 0, packet.getCategory(), false),
                receiver(event.getReceiverConnection()));
        event.cancel();
    }

    private void capture(VoiceCraftJava plugin, SoundPacket packet, VoiceAudioSource source, UUID receiver) {
        byte[] opus = packet.getOpusEncodedData();
        // Packets without a receiver connection or with no audio are skipped, yet callers still
        // cancel the event.
        if (receiver == null || opus == null || opus.length == 0) {
            return;
        }
        // Each source is mapped to a virtual entity, and the audience INCLUDE set limits delivery
        // to the one player the original packet was meant for; nothing is sent when no virtual
        // entity is returned.
        plugin.getSessionManager().getOrCreateVirtualEntity(source, ID).ifPresent(routed ->
                plugin.getSessionManager().sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(), ID, routed,
                        new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE, Set.of(receiver)),
                        packet.getSequenceNumber(), (int) (packet.getSequenceNumber() & 0xffff), 0, opus)));
    }

    @Override
    public void receiveAudioFrame(VoiceAudioFrame frame) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Empty frames are not forwarded here; end-of-speech packets come through
        // receiveEntityAudioEnd.
        if (!enabled(plugin) || api == null || frame.opusFrame().length == 0) {
            return;
        }
        // Renumbering happens before the debug record so the logged number matches what clients
        // receive.
        VoiceAudioFrame outputFrame = withOutputSequence(frame);
        audioDebug.recordFrame("svc-out/from-" + frame.originAdapter(),
                outputFrame.sequenceNumber(), outputFrame.opusFrame().length);
        injecting.set(true);
        try {
            for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
                UUID id = player.getUUID();
                // A player is skipped when Simple Voice Chat is not their primary endpoint, the
                // audience excludes them, or they are the speaker themselves, so nobody hears
                // their own voice back.
                if (!plugin.getVoiceEndpointRegistry().isPrimary(id, ID)
                        || !outputFrame.audience().allows(id)
                        || outputFrame.source().playerIdentity().map(id::equals).orElse(false)) {
                    continue;
                }
                VoicechatConnection connection = api.getConnectionOf(id);
                // Only live, enabled Simple Voice Chat connections receive packets; a null
                // connection means the player is unknown to Simple Voice Chat.
                if (connection != null && connection.isConnected() && !connection.isDisabled()) {
                    send(connection, outputFrame);
                }
            }
        } finally {
            // remove rather than set(false) clears the per-thread value, and the finally block
            // resets it even if a send throws.
            injecting.remove();
        }
    }

    @Override
    public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
    }

    @Override
    public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
        // Converts an end notification for an entity into an empty-audio packet for every other
        // Simple Voice Chat listener.
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (!enabled(plugin) || api == null) {
            return;
        }
        // Entities without a registered identity produce no end packet.
        plugin.getSessionManager().entityIdentity(entityId).ifPresent(identity -> {
            audioDebug.recordEnd("svc-out", "fired");
            // Uses the player-keyed counter, so the end packet continues the numbering used for
            // that player.
            long outputSequence = nextOutputSequence(identity.playerId());
            VoiceAudioFrame end = new VoiceAudioFrame(UUID.randomUUID(), "voicecraft",
                    VoiceAudioSource.player(entityId, identity.playerId(),
                            plugin.getConfig().getInt("config.voice.proximity-distance", 30)),
                    VoiceAudioAudience.PROXIMITY, outputSequence, (int) outputSequence,
                    0, new byte[0]);
            // Same loop guard as receiveAudioFrame, so the end packet is not captured again.
            injecting.set(true);
            try {
                for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
                    UUID receiverId = player.getUUID();
                    // Unlike receiveAudioFrame, no audience check is made: every primary Simple
                    // Voice Chat player except the speaker gets the end packet.
                    if (receiverId.equals(identity.playerId())
                            || !plugin.getVoiceEndpointRegistry().isPrimary(receiverId, ID)) {
                        continue;
                    }
                    VoicechatConnection connection = api.getConnectionOf(receiverId);
                    if (connection != null && connection.isConnected() && !connection.isDisabled()) {
                        send(connection, end);
                    }
                }
            } finally {
                injecting.remove();
            }
        });
    }

    private VoiceAudioFrame withOutputSequence(VoiceAudioFrame frame) {
        // The new frame keeps route, origin, source, audience, loudness and audio, and only the
        // two sequence fields are replaced.
        long sequence = nextOutputSequence(frame.source().streamId());
        return new VoiceAudioFrame(frame.routeId(), frame.originAdapter(), frame.source(),
                frame.audience(), sequence, (int) (sequence & 0xffff), frame.loudness(),
                frame.opusFrame());
    }

    private long nextOutputSequence(UUID streamId) {
        // The first call for a key returns 0, the next 1, and so on; computeIfAbsent on the
        // concurrent map gives one counter per key across threads.
        return outputSequences.computeIfAbsent(streamId, ignored -> new AtomicLong()).getAndIncrement();
    }

    private long microphoneSequence(UUID playerId, MicrophonePacket packet) {
        try {
            // The sequence number is read by building an entity sound packet from the microphone
            // packet.
            return packet.entitySoundPacketBuilder().build().getSequenceNumber();
        } catch (RuntimeException ignored) {
            // Any runtime failure while building falls back to the per-player counter, 0, 1, 2 and
            // onward.
            return fallbackSequences.computeIfAbsent(playerId, key -> new AtomicLong()).getAndIncrement();
        }
    }

    @Override
    public void endpointUpdated(VoiceEndpointState endpoint) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin != null) {
            // Simple Voice Chat connection state is changed on the server thread.
            runServer(plugin, () -> syncProjectedConnection(plugin, endpoint));
        }
    }

    @Override
    public void endpointRemoved(UUID playerId, String playerName) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin != null) {
            // Clears the projected state; setProjectedConnection leaves players with the client
            // installed alone.
            runServer(plugin, () -> setProjectedConnection(playerId, false, false));
        }
    }

    @Override
    public void playerVoiceStateUpdated(VoiceCraftPlayerState state) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin == null) {
            return;
        }
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(state.playerId());
        // Players really connected through Simple Voice Chat report their own state, so projecting
        // would override it.
        if (endpoint != null && endpoint.isConnectedThrough(ID)) {
            return;
        }
        // Only players with a registered entity identity are projected, so state updates for
        // unknown players change nothing.
        if (hasIdentity(plugin, state.playerId())) {
            runServer(plugin, () -> setProjectedConnection(state.playerId(), true, state.voiceDisabled()));
        }
    }

    @Override
    public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin == null) {
            return;
        }
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        if (endpoint == null || !endpoint.isConnectedThrough(ID)) {
            runServer(plugin, () -> {
                // The disabled flag comes from the last known voice state, defaulting to enabled
                // when none is stored.
                boolean disabled = plugin.getSessionManager().playerVoiceState(identity.playerId())
                        .map(VoiceCraftPlayerState::voiceDisabled)
                        .orElse(false);
                setProjectedConnection(identity.playerId(), true, disabled);
            });
        }
    }

    @Override
    public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin == null) {
            return;
        }
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // The projection is cleared only when the player has no transport left; otherwise it stays
        // while another endpoint still carries them.
        if (endpoint == null || endpoint.transports().isEmpty()) {
            runServer(plugin, () -> setProjectedConnection(identity.playerId(), false, false));
        }
    }

    private void syncProjectedConnection(VoiceCraftJava plugin, VoiceEndpointState endpoint) {
        // Same rule as playerVoiceStateUpdated: a real Simple Voice Chat connection is never
        // overwritten.
        if (endpoint.isConnectedThrough(ID)) {
            return;
        }
        boolean disabled = plugin.getSessionManager()
                .playerVoiceState(endpoint.playerId())
                .map(VoiceCraftPlayerState::voiceDisabled)
                .orElse(false);
        setProjectedConnection(endpoint.playerId(), true, disabled);
    }

    // Only players without the Simple Voice Chat client get a projected connection state.
    private void setProjectedConnection(UUID playerId, boolean connected, boolean disabled) {
        if (api == null) {
            return;
        }
        VoicechatConnection connection = api.getConnectionOf(playerId);
        // Installed clients manage their own connection flags; a null connection means Simple
        // Voice Chat does not know the player.
        if (connection == null || connection.isInstalled()) {
            return;
        }
        connection.setConnected(connected);
        connection.setDisabled(disabled);
    }

    private void send(VoicechatConnection connection, VoiceAudioFrame frame) {
        VoiceAudioSource source = frame.source();
        // Sources without a player id use their stream id as sender, and the entity uuid then
        // falls back to that sender, so non-player streams still get stable ids.
        UUID sender = source.playerId() == null ? source.streamId() : source.playerId();
        // A blank category is passed as null rather than as an empty string.
        String category = source.category().isBlank() ? null : source.category();
        switch (source.type()) {
            // PLAYER and ENTITY sources both become entity packets that follow the entity, with
            // whispering off and the source's distance.
            case PLAYER, ENTITY -> api.sendEntitySoundPacketTo(connection, api.createPacket()
                    .entitySoundPacketBuilder()
                    .channelId(source.streamId())
                    .sender(sender)
                    .entityUuid(source.minecraftEntityId() == null ? sender : source.minecraftEntityId())
                    .opusEncodedData(frame.opusFrame())
                    .sequenceNumber(frame.sequenceNumber())
                    .category(category)
                    .whispering(false)
                    .distance(source.distance())
                    .build());
            // Positioned sources use the coordinates stored on the source, not any entity's
            // location.
            case POSITION -> api.sendLocationalSoundPacketTo(connection, api.createPacket()
                    .locationalSoundPacketBuilder()
                    .channelId(source.streamId())
                    .sender(sender)
                    .position(api.createPosition(source.x(), source.y(), source.z()))
                    .opusEncodedData(frame.opusFrame())
                    .sequenceNumber(frame.sequenceNumber())
                    .category(category)
                    .distance(source.distance())
                    .build());
            // Static packets carry no position or distance, so DIRECT and BROADCAST are heard
            // regardless of range.
            case DIRECT, BROADCAST -> api.sendStaticSoundPacketTo(connection, api.createPacket()
                    .staticSoundPacketBuilder()
                    .channelId(source.streamId())
                    .sender(sender)
                    .opusEncodedData(frame.opusFrame())
                    .sequenceNumber(frame.sequenceNumber())
                    .category(category)
                    .build());
            // Any other source type sends nothing.
            default -> {
            }
        }
    }

    private boolean captureAllowed(VoiceCraftJava plugin, boolean cancelled) {
        // The injecting check stops capture of packets this thread is sending from
        // receiveAudioFrame or receiveEntityAudioEnd.
        return enabled(plugin) && !cancelled && !injecting.get();
    }

    private static boolean enabled(VoiceCraftJava plugin) {
        // Needs both the target capability and config.adapters.simple-voice-chat.enabled, which
        // defaults to false, so the bridge stays off until configured.
        return plugin != null && plugin.getTargetCapabilities().simpleVoiceChat()
                && plugin.getConfig().getBoolean("config.adapters.simple-voice-chat.enabled", false);
    }

    /**
     * Looked up on each call so config changes take effect without recreating the metrics object.
     */
    private static boolean debugEnabled() {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        return plugin != null && plugin.getConfig().getBoolean("config.debug", false);
    }

    private static void debugLog(String message) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        if (plugin != null) {
            plugin.Logger.info(message);
        }
    }

    private static Optional<ServerPlayer> player(VoiceCraftJava plugin, UUID id) {
        // Returns empty rather than throwing when the plugin, server or id is missing, or the
        // player is offline.
        return plugin == null || plugin.getServer() == null || id == null
                ? Optional.empty()
                : Optional.ofNullable(plugin.getServer().getPlayerList().getPlayer(id));
    }

    private static UUID receiver(VoicechatConnection connection) {
        // A null connection gives a null receiver, which capture treats as nothing to send.
        return connection == null ? null : connection.getPlayer().getUuid();
    }

    /**
     * Tasks are dropped when no server is available, such as before start or after stop.
     */
    private static void runServer(VoiceCraftJava plugin, Runnable task) {
        if (plugin.getServer() != null) {
            plugin.getServer().execute(task);
        }
    }

    private void ensureSink(VoiceCraftJava plugin) {
        // Waits until the session manager exists; the compareAndSet makes only the first
        // successful caller register.
        if (plugin != null && plugin.getSessionManager() != null && sinkRegistered.compareAndSet(false, true)) {
            plugin.getSessionManager().registerAudioSink(this);
            plugin.getSessionManager().registerPlayerStateListener(this);
            plugin.getSessionManager().registerIdentityListener(this);
            plugin.getVoiceEndpointRegistry().registerListener(this);
            // Replays identities that existed before registration, so their players get projected
            // connections as if they had just registered.
            plugin.getSessionManager().entityIdentities().forEach(this::entityIdentityRegistered);
        }
    }

    private boolean hasIdentity(VoiceCraftJava plugin, UUID playerId) {
        // Linear scan over all current identities, matching on player id.
        return plugin.getSessionManager().entityIdentities().stream()
                .anyMatch(identity -> identity.playerId().equals(playerId));
    }
}
