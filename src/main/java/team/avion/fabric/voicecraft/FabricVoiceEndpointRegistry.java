/*
 * Tracks which voice transports each player is connected through and tells registered listeners
 * when a player's endpoint changes or goes away. A connect is first recorded as pending and
 * becomes active only once the session manager returns an entity id. retryPending, called from the
 * positions task, repeats pending connects and drops those of players who are no longer online.
 * Active state is split over three maps keyed by player UUID, and an endpoint state exists only
 * when all three hold an entry. When a player's last transport disconnects, listeners get a
 * removal, and the managed entity is destroyed if the player is still online.
 */
package team.avion.fabric.voicecraft;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.fabric.VoiceCraftJava;

public final class FabricVoiceEndpointRegistry {
    private final VoiceCraftJava plugin;
    private final ConcurrentHashMap<UUID, Set<String>> transports = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> playerNames = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> entityIds = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Set<String>> pendingTransports = new ConcurrentHashMap<>();
    private final List<VoiceEndpointListener> listeners = new CopyOnWriteArrayList<>();

    public FabricVoiceEndpointRegistry(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    public void connect(String transport, ServerPlayer player) {
        // Marked pending before the entity is created, so a connect that gets no entity id stays
        // queued for retryPending.
        this.pendingTransports.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet()).add(transport);
        OptionalInt entityId = this.plugin.getSessionManager().createEntityForPlayer(player);
        if (entityId.isEmpty()) {
            return;
        }
        this.removePending(player.getUUID(), transport);
        // changed is false when the transport was already active, so a repeated connect refreshes
        // the name and entity id without notifying listeners.
        boolean changed = this.transports.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet()).add(transport);
        this.playerNames.put(player.getUUID(), player.getName().getString());
        this.entityIds.put(player.getUUID(), entityId.getAsInt());
        if (changed) {
            this.notifyUpdated(this.state(player.getUUID()));
        }
    }

    public void disconnect(String transport, UUID playerId) {
        this.removePending(playerId, transport);
        Set<String> active = this.transports.get(playerId);
        if (active == null) {
            return;
        }
        active.remove(transport);
        if (active.isEmpty()) {
            // The two-argument remove drops the player only if the map still holds this same set.
            this.transports.remove(playerId, active);
            String playerName = this.playerNames.remove(playerId);
            this.entityIds.remove(playerId);
            // Falls back to the UUID string when no name was recorded.
            this.notifyRemoved(playerId, playerName == null ? playerId.toString() : playerName);
            if (this.plugin.getServer() != null) {
                ServerPlayer player = this.plugin.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    this.plugin.getSessionManager().destroyManagedEntityForPlayer(player);
                }
            }
        } else {
            this.notifyUpdated(this.state(playerId));
        }
    }

    public boolean isConnected(UUID playerId, String transport) {
        Set<String> active = this.transports.get(playerId);
        return active != null && active.contains(transport);
    }

    public VoiceEndpointState state(UUID playerId) {
        Set<String> active = this.transports.get(playerId);
        String name = this.playerNames.get(playerId);
        Integer entityId = this.entityIds.get(playerId);
        // Null unless all three maps have an entry; notifyUpdated skips null, so listeners never
        // see a partial state.
        return active == null || name == null || entityId == null ? null : new VoiceEndpointState(playerId, name, entityId, active);
    }

    public Collection<VoiceEndpointState> states() {
        return this.transports.keySet().stream().map(this::state).filter(Objects::nonNull).toList();
    }

    public void registerListener(VoiceEndpointListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
            // A new listener at once receives endpointUpdated for every current state, while a
            // listener already in the list is ignored.
            this.states().forEach(listener::endpointUpdated);
        }
    }

    public void unregisterListener(VoiceEndpointListener listener) {
        this.listeners.remove(listener);
    }

    public void retryPending() {
        if (this.plugin.getServer() == null) {
            return;
        }
        this.pendingTransports.forEach((playerId, waiting) -> {
            ServerPlayer player = this.plugin.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                this.pendingTransports.remove(playerId, waiting);
                return;
            }
            // The set is copied because connect removes entries from it while this loop runs.
            List.copyOf(waiting).forEach(transport -> this.connect(transport, player));
        });
    }

    public boolean isPrimary(UUID playerId, String transport) {
        Set<String> active = this.transports.get(playerId);
        if (active == null || !active.contains(transport)) {
            return false;
        }

        // The first name in config.adapters.client-priority that is active decides. With priority
        // [a, b] and active {b, c}, b is primary and c is not.
        List<String> priority = this.plugin.getConfig().getStringList("config.adapters.client-priority");
        for (String candidate : priority) {
            if (active.contains(candidate)) {
                return candidate.equals(transport);
            }
        }
        // If no listed name is active, the alphabetically first active transport wins: active {z,
        // m} gives m.
        return active.stream().sorted().findFirst().map(transport::equals).orElse(false);
    }

    private void notifyUpdated(VoiceEndpointState state) {
        if (state != null) {
            this.listeners.forEach(listener -> listener.endpointUpdated(state));
        }
    }

    private void notifyRemoved(UUID playerId, String playerName) {
        this.listeners.forEach(listener -> listener.endpointRemoved(playerId, playerName));
    }

    private void removePending(UUID playerId, String transport) {
        Set<String> pending = this.pendingTransports.get(playerId);
        if (pending == null) {
            return;
        }
        pending.remove(transport);
        if (pending.isEmpty()) {
            this.pendingTransports.remove(playerId, pending);
        }
    }
}
