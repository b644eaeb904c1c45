/*
 * Keeps one session with a VoiceCraft server over an McApiTcpClient: it logs in, pushes the global
 * proximity effect, and on each tick sends the worlds, effect bitmasks, positions and rotations of
 * bound entities in a single exchange. An entity becomes bound in one of two ways: it is created
 * directly for a player, or a pending network entity is bound through the five-digit key published
 * in its description. Virtual entities are also created, one per audio stream. Outbound audio is
 * queued and sent in batches by a daemon worker thread. Returned audio is matched to the sent
 * frame by entity id and 16-bit timestamp, put back in order, and handed to the registered sinks.
 * Methods that use the client or the plain HashMaps are synchronized, and the worker takes the
 * lock only to process responses.
 */
package team.avion.fabric.voicecraft;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioReturnOrderer;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioBridge;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;
import team.avion.protocol.McApiTcpClient;
import team.avion.protocol.McPackets;
import team.avion.protocol.McProtocolEnums;
import team.avion.protocol.McProtocolTypes;
import team.avion.proxy.ProxyPlayerSnapshot;

/**
 * The overridden methods form the audio side of the bridge and are not synchronized, so they run
 * on whatever thread the caller uses.
 */
public final class FabricVoiceCraftSessionManager implements VoiceCraftAudioBridge
{
	/**
	 * Serves both as the slot passed to SetEffectRequestPacket in applyGlobalSettings and as an
	 * entity's effect bitmask while proximity is on; 0 means no effect.
	 */
	private static final int EFFECT_BITMASK_PROXIMITY = 1;

	private final VoiceCraftJava plugin;
	private final McApiTcpClient client;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Pending network entities are indexed both ways so that binding by key and destruction by id
	 * can each drop the entry from both maps. Both maps are plain HashMaps and are reached only
	 * while holding this object's lock.
	 */
	private final Map<Integer, PendingEntity> unboundEntitiesByKey = new HashMap<>();
	private final Map<Integer, PendingEntity> unboundEntitiesById = new HashMap<>();
	/**
	 * Concurrent because getBoundEntityId and playerIdForEntity read it without the lock; fake
	 * player names share this map with real player names.
	 */
	private final Map<String, BoundEntity> boundEntitiesByPlayerName = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so delivery can iterate while sinks register or unregister.
	 */
	private final List<VoiceCraftAudioSink> audioSinks = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<VoiceCraftPlayerStateListener> playerStateListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<VoiceCraftIdentityListener> identityListeners = new CopyOnWriteArrayList<>();
	/**
	 * The players behind bound entities, by entity id; read by the bridges outside the lock.
	 */
	private final Map<Integer, VoiceCraftEntityIdentity> entityIdentities = new ConcurrentHashMap<>();
	private final Map<UUID, VoiceCraftPlayerState> playerVoiceStates = new ConcurrentHashMap<>();
	/**
	 * Frames waiting for their echo from the server, keyed by entity id and masked timestamp. Each
	 * key holds a queue because two frames can share one key, for example timestamps 5 and 65541,
	 * which both mask to 5.
	 */
	private final Map<AudioFrameKey, ConcurrentLinkedQueue<RoutedFrameMetadata>> routedFrameMetadata = new ConcurrentHashMap<>();
	/**
	 * Gives each stream id a single virtual entity for the life of a session; cleared by
	 * clearSessionState.
	 */
	private final Map<UUID, Integer> virtualEntitiesByStreamId = new HashMap<>();
	/**
	 * Unbounded handoff from sendEntityAudio callers to the worker thread.
	 */
	private final LinkedBlockingQueue<PendingAudioFrame> audioQueue = new LinkedBlockingQueue<>();
	/**
	 * Frames are accepted only while this is true, and the worker loop exits once it is false.
	 */
	private final AtomicBoolean audioWorkerRunning = new AtomicBoolean();
	private final VoiceAudioDebugMetrics audioDebug;
	/**
	 * Told about each frame when it is queued and when it returns; only the lists it hands back
	 * are delivered to sinks.
	 */
	private final VoiceAudioReturnOrderer returnOrderer = new VoiceAudioReturnOrderer();
	/**
	 * Written only in startAudioWorker and stopAudioWorker, which run under the lock.
	 */
	private Thread audioWorkerThread;

	/**
	 * Blank until configure runs, which makes connect refuse to start.
	 */
	private String host = "";
	private int port;
	private String loginKey = "";
	private int proximityDistance = 30;
	private boolean proximityToggle = true;
	private boolean voiceEffects = true;

	/**
	 * The debug metrics get a supplier that reads config.debug (defaulting to false) and log
	 * through the plugin logger.
	 */
	public FabricVoiceCraftSessionManager(VoiceCraftJava plugin) {this.plugin = plugin; client = new McApiTcpClient(plugin.Logger); audioDebug = new VoiceAudioDebugMetrics(() -> plugin.getConfig().getBoolean("config.debug", false), plugin.Logger::info);}

	/**
	 * Nulls become empty strings so the isBlank checks in connect cannot throw. Nothing is sent
	 * here: the values take effect on the next connect or updateSettings.
	 */
	public synchronized void configure(String host, int port, String loginKey, int proximityDistance, boolean proximityToggle, boolean voiceEffects)
	{
		this.host = host == null ? "" : host;
		this.port = port;
		this.loginKey = loginKey == null ? "" : loginKey;
		this.proximityDistance = proximityDistance;
		this.proximityToggle = proximityToggle;
		this.voiceEffects = voiceEffects;
	}

	/**
	 * Returns false without touching any state when host, key or port is unusable. Otherwise it
	 * stops the worker and wipes session state before logging in, so a reconnect starts with no
	 * pending or bound entities. It then sends the settings and one ping, and starts the worker
	 * only if the connection survived all of that.
	 */
	public synchronized boolean connect()
	{
		if (host.isBlank() || loginKey.isBlank() || port <= 0)
			return false;

		// Stopping the worker also clears the audio queue and the return metadata, so no frame
		// from the previous session is sent on the new connection.
		stopAudioWorker();
		clearSessionState();
		if (!client.connect(host, port, loginKey))
			return false;
		applyGlobalSettings();
		// Responses to the ping, including any wrapped events, go through processPackets; that is
		// how entities created earlier by network clients become pending.
		processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
		if (client.isConnected())
			startAudioWorker();
		return client.isConnected();
	}

	/**
	 * Entities this manager created are destroyed while the connection still exists. Network-bound
	 * entities are left to their clients. Clearing state afterwards also tells the identity
	 * listeners about each identity that is dropped.
	 */
	public synchronized void disconnect()
	{
		stopAudioWorker();
		destroyManagedEntities();
		client.logout();
		clearSessionState();
	}

	/**
	 * Unlike disconnect, this neither destroys entities nor logs out; it only closes the client.
	 */
	public synchronized void close()
	{
		stopAudioWorker();
		client.close();
		clearSessionState();
	}

	public synchronized boolean isConnected() {return client.isConnected();}

	public synchronized String getSessionToken() {return client.getSessionToken();}

	/**
	 * The values are stored even when disconnected, so the next connect applies them. Existing
	 * entities pick up a changed bitmask on the next tick, which compares it against each entity's
	 * cached value.
	 */
	public synchronized boolean updateSettings(int proximityDistance, boolean proximityToggle, boolean voiceEffects)
	{
		this.proximityDistance = proximityDistance;
		this.proximityToggle = proximityToggle;
		this.voiceEffects = voiceEffects;
		if (!client.isConnected())
			return false;

		applyGlobalSettings();
		return client.isConnected();
	}

	/**
	 * Sends one exchange per call: a ping, then packets for each snapshot whose player name is
	 * bound; other snapshots are skipped. World and effect bitmask are sent only when they differ
	 * from the cached values, while position and rotation are sent every time. Returns whether the
	 * client is still connected after the exchange.
	 */
	public synchronized boolean tick(List<ProxyPlayerSnapshot> snapshots)
	{
		if (!client.isConnected())
			return false;

		List<McPackets.McApiPacket> packets = new ArrayList<>();
		packets.add(new McPackets.PingRequestPacket());
		for (ProxyPlayerSnapshot snapshot : snapshots)
		{
			BoundEntity boundEntity = boundEntitiesByPlayerName.get(snapshot.playerName());
			if (boundEntity == null)
				continue;

			// Objects.equals keeps a null world on either side from throwing.
			if (!Objects.equals(boundEntity.worldId(), snapshot.dimensionId()))
			{
				packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), boundEntity.entityId(), snapshot.dimensionId()));
				boundEntity.worldId = snapshot.dimensionId();
			}
			// Worked case: with proximity turned off this is 0, so each bound entity still caching
			// 1 gets a single bitmask packet, and its cache becomes 0.
			int currentEffectBitmask = getCurrentEffectBitmask();
			if (boundEntity.effectBitmask() != currentEffectBitmask)
			{
				packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), boundEntity.entityId(), currentEffectBitmask));
				boundEntity.effectBitmask = currentEffectBitmask;
			}
			packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), boundEntity.entityId(), new McProtocolTypes.Vector3((float) snapshot.x(), (float) snapshot.y(), (float) snapshot.z())));
			// Only the snapshot's single rotation value is sent, as the second component, with the
			// first fixed at 0.
			packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), boundEntity.entityId(), new McProtocolTypes.Vector2(0F, (float) snapshot.rotation())));
		}
		processPackets(client.exchange(packets));
		return client.isConnected();
	}

	/**
	 * Returns an existing bound id even while disconnected. Otherwise it sends one create request
	 * tagged with a fresh request id. Responses that are not its own reply go through
	 * processPackets. An OK reply triggers the full entity setup, and the entity is recorded with
	 * networkEntity false, so disconnect and destroyManagedEntityForPlayer will destroy it.
	 */
	public synchronized OptionalInt createEntityForPlayer(ServerPlayer player)
	{
		BoundEntity existing = boundEntitiesByPlayerName.get(player.getName().getString());
		if (existing != null)
			return OptionalInt.of(existing.entityId());
		if (!client.isConnected())
			return OptionalInt.empty();

		String requestId = UUID.randomUUID().toString();
		McPackets.CreateEntityRequestPacket request = new McPackets.CreateEntityRequestPacket();
		request.RequestId = requestId;
		request.WorldId = getDimensionId(player);
		request.Name = player.getName().getString();
		request.Muted = false;
		request.Deafened = false;
		// 0xFFFF sets all 16 low bits, so the entity talks and listens on every channel those bits
		// cover.
		request.TalkBitmask = 0xFFFF;
		request.ListenBitmask = 0xFFFF;
		request.EffectBitmask = getCurrentEffectBitmask();
		// Y comes from eye height here and in the bind paths, while tick uses the snapshot's y.
		request.Position = new McProtocolTypes.Vector3((float) player.getX(), (float) player.getEyeY(), (float) player.getZ());
		request.Rotation = new McProtocolTypes.Vector2(player.getXRot(), player.getYRot());

		for (McPackets.McApiPacket response : client.exchange(List.of(request)))
		{
			if (!(response instanceof McPackets.CreateEntityResponsePacket created) || !requestId.equals(created.RequestId))
			{
				processPackets(List.of(response));
				continue;
			}
			// A non-OK reply to this request is dropped without being processed, and the method
			// ends with an empty result unless a later reply is OK.
			if (created.ResponseCode != McProtocolEnums.CreateEntityResponseCode.OK)
				continue;

			initializeCreatedEntity(created.Id, player);
			boundEntitiesByPlayerName.put(player.getName().getString(), new BoundEntity(player.getName().getString(), created.Id, getDimensionId(player), getCurrentEffectBitmask(), false));
			plugin.getPlayerBinds().put(player.getName().getString(), true);
			// Kept without telling the identity listeners: the caller records the player's
			// transport only after this returns, and the bridges hear of it from the endpoint registry.
			entityIdentities.put(created.Id, new VoiceCraftEntityIdentity(created.Id, player.getUUID(), player.getName().getString()));
			return OptionalInt.of(created.Id);
		}
		return OptionalInt.empty();
	}

	/**
	 * Unsynchronized read of the concurrent map.
	 */
	public OptionalInt getBoundEntityId(String playerName)
	{
		BoundEntity entity = boundEntitiesByPlayerName.get(playerName);
		return entity == null ? OptionalInt.empty() : OptionalInt.of(entity.entityId());
	}

	/**
	 * Frames are dropped when the worker is stopped, when they are empty, or when their entity id
	 * is not positive. The orderer and the metadata are recorded before the frame is queued, so an
	 * echo handled by the worker always finds them.
	 */
	@Override
	public void sendAudioFrame(VoiceAudioFrame frame)
	{
		if (!audioWorkerRunning.get() || frame.opusFrame().length == 0 || frame.source().voiceCraftEntityId() <= 0)
			return;

		// The key uses the same low 16 bits that sendEntityAudio sends; timestamp 70000, for
		// example, becomes 70000 - 65536 = 4464.
		AudioFrameKey key = new AudioFrameKey(frame.source().voiceCraftEntityId(), frame.timestamp() & 0xFFFF);
		returnOrderer.queued(frame);
		// The nanoTime stamp lets handleEntityAudio report the round-trip time.
		routedFrameMetadata.computeIfAbsent(key, ignored -> new ConcurrentLinkedQueue<>()).offer(new RoutedFrameMetadata(frame, System.nanoTime()));
		audioDebug.recordFrame("vc-in/from-" + frame.originAdapter(), frame.sequenceNumber(), frame.opusFrame().length);
		sendEntityAudio(frame.source().voiceCraftEntityId(), frame.timestamp(), frame.loudness(), frame.opusFrame());
	}

	/**
	 * Also a direct entry point. Frames sent this way have no metadata, so their echoes arrive
	 * unmatched and skip the orderer.
	 */
	@Override
	public void sendEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame)
	{
		if (!audioWorkerRunning.get() || opusFrame == null || opusFrame.length == 0)
			return;

		// Timestamps are sent as 16-bit values
		audioQueue.offer(new PendingAudioFrame(entityId, timestamp & 0xFFFF, loudness, opusFrame.clone()));
	}

	/**
	 * Frames the orderer still holds for the entity are delivered before the sinks hear of the
	 * end, so they reach the sinks ahead of the end marker.
	 */
	@Override
	public void sendEntityAudioEnd(int entityId, long sequenceNumber)
	{
		returnOrderer.flushEntity(entityId).forEach(this::deliverAudioFrame);
		for (VoiceCraftAudioSink sink : audioSinks)
			sink.receiveEntityAudioEnd(entityId, sequenceNumber);
		audioDebug.flushAll();
	}

	@Override
	public void registerAudioSink(VoiceCraftAudioSink sink)
	{
		// Null sinks and sinks already registered are ignored.
		if (sink != null && !audioSinks.contains(sink))
			audioSinks.add(sink);
	}

	@Override
	public void unregisterAudioSink(VoiceCraftAudioSink sink)
	{
		audioSinks.remove(sink);
	}

	public void registerPlayerStateListener(VoiceCraftPlayerStateListener listener)
	{
		if (listener != null)
			playerStateListeners.addIfAbsent(listener);
	}

	public void unregisterPlayerStateListener(VoiceCraftPlayerStateListener listener)
	{
		playerStateListeners.remove(listener);
	}

	public void registerIdentityListener(VoiceCraftIdentityListener listener)
	{
		// addIfAbsent ignores a listener that is already registered.
		if (listener != null)
			identityListeners.addIfAbsent(listener);
	}

	public void unregisterIdentityListener(VoiceCraftIdentityListener listener)
	{
		identityListeners.remove(listener);
	}

	/**
	 * A copy of the identities of players who have a bound entity. A fake player binds no
	 * identity, as it has no online player id.
	 */
	public Collection<VoiceCraftEntityIdentity> entityIdentities() {return List.copyOf(entityIdentities.values());}

	public Optional<VoiceCraftEntityIdentity> entityIdentity(int entityId) {return Optional.ofNullable(entityIdentities.get(entityId));}

	/**
	 * The last state a voice mod reported for the player is kept across sessions.
	 */
	public void updatePlayerVoiceState(VoiceCraftPlayerState state)
	{
		// A new state for the same player id replaces the old one. Listeners are then called on
		// the caller's thread, without the lock.
		playerVoiceStates.put(state.playerId(), state);
		playerStateListeners.forEach(listener -> listener.playerVoiceStateUpdated(state));
	}

	public Optional<VoiceCraftPlayerState> playerVoiceState(UUID playerId) {return Optional.ofNullable(playerVoiceStates.get(playerId));}

	/**
	 * A source that already has a positive entity id is returned unchanged, and a known stream
	 * reuses its entity. Otherwise it creates an entity and, on an OK reply, names it after the
	 * category (or "Voice add-on" when the category is blank), places it, and records the stream.
	 * These entities never enter the bound map, so tick does not move them and disconnect does not
	 * destroy them.
	 */
	public synchronized Optional<VoiceAudioSource> getOrCreateVirtualEntity(VoiceAudioSource source, String origin)
	{
		if (source.voiceCraftEntityId() > 0)
			return Optional.of(source);

		Integer existing = virtualEntitiesByStreamId.get(source.streamId());
		if (existing != null)
			return Optional.of(source.withVoiceCraftEntityId(existing));
		if (!client.isConnected())
			return Optional.empty();

		String requestId = UUID.randomUUID().toString();
		McPackets.CreateEntityRequestPacket request = new McPackets.CreateEntityRequestPacket();
		request.RequestId = requestId;
		for (McPackets.McApiPacket response : client.exchange(List.of(request)))
		{
			// Here even a non-OK reply to this request goes through processPackets.
			if (!(response instanceof McPackets.CreateEntityResponsePacket created) || !requestId.equals(created.RequestId) || created.ResponseCode != McProtocolEnums.CreateEntityResponseCode.OK)
			{
				processPackets(List.of(response));
				continue;
			}

			List<McPackets.McApiPacket> packets = new ArrayList<>();
			packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), created.Id, source.category().isBlank() ? "Voice add-on" : source.category()));
			packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), created.Id, "Bridged from " + origin));
			packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), created.Id, source.worldId()));
			// DIRECT and BROADCAST sources get bitmask 0, so the proximity effect is not applied
			// to them.
			packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), created.Id, source.type() == VoiceAudioSourceType.DIRECT || source.type() == VoiceAudioSourceType.BROADCAST ? 0 : getCurrentEffectBitmask()));
			packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), created.Id, new McProtocolTypes.Vector3((float) source.x(), (float) source.y(), (float) source.z())));
			processPackets(client.exchange(packets));
			virtualEntitiesByStreamId.put(source.streamId(), created.Id);
			return Optional.of(source.withVoiceCraftEntityId(created.Id));
		}
		return Optional.empty();
	}

	/**
	 * Returns true without checking the key if the name is already bound. A key not found yet gets
	 * one ping exchange, which may deliver the network-entity event that creates it, and then a
	 * second lookup.
	 */
	public synchronized boolean bindPlayer(int bindingKey, ServerPlayer player)
	{
		if (!client.isConnected())
			return false;

		String playerName = player.getName().getString();
		if (plugin.getPlayerBinds().getOrDefault(playerName, false))
			return true;

		PendingEntity pendingEntity = unboundEntitiesByKey.get(bindingKey);
		if (pendingEntity == null)
		{
			processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
			pendingEntity = unboundEntitiesByKey.get(bindingKey);
		}
		if (pendingEntity == null)
			return false;

		// The entry leaves both pending maps before the exchange, so if the connection then drops
		// the method returns false and the key no longer matches anything.
		unboundEntitiesByKey.remove(pendingEntity.bindingKey());
		unboundEntitiesById.remove(pendingEntity.entityId());
		List<McPackets.McApiPacket> packets = new ArrayList<>();
		packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), playerName));
		packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Bound to player " + playerName));
		packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), getDimensionId(player)));
		packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), pendingEntity.entityId(), getCurrentEffectBitmask()));
		packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector3((float) player.getX(), (float) player.getEyeY(), (float) player.getZ())));
		packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector2(player.getXRot(), player.getYRot())));
		processPackets(client.exchange(packets));
		if (!client.isConnected())
			return false;

		// networkEntity true marks the entity as owned by its network client, which disconnect and
		// destroyManagedEntityForPlayer then leave alone.
		boundEntitiesByPlayerName.put(playerName, new BoundEntity(playerName, pendingEntity.entityId(), getDimensionId(player), getCurrentEffectBitmask(), true));
		plugin.getPlayerBinds().put(playerName, true);
		// Unlike createEntityForPlayer, this path tells the identity listeners at once.
		registerIdentity(pendingEntity.entityId(), player);
		return true;
	}

	/**
	 * Follows the same flow as bindPlayer, but the entity gets an empty world, the origin as
	 * position and zero rotation, and no identity is registered.
	 */
	public synchronized boolean bindFakePlayer(int bindingKey, String name)
	{
		if (!client.isConnected())
			return false;

		if (plugin.getPlayerBinds().getOrDefault(name, false))
			return true;

		PendingEntity pendingEntity = unboundEntitiesByKey.get(bindingKey);
		if (pendingEntity == null)
		{
			processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
			pendingEntity = unboundEntitiesByKey.get(bindingKey);
		}
		if (pendingEntity == null)
			return false;

		unboundEntitiesByKey.remove(pendingEntity.bindingKey());
		unboundEntitiesById.remove(pendingEntity.entityId());
		List<McPackets.McApiPacket> packets = new ArrayList<>();
		packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), name));
		packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Bound to fake player " + name));
		packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), ""));
		packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), pendingEntity.entityId(), getCurrentEffectBitmask()));
		packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector3(0F, 0F, 0F)));
		packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector2(0F, 0F)));
		processPackets(client.exchange(packets));
		if (!client.isConnected())
			return false;

		boundEntitiesByPlayerName.put(name, new BoundEntity(name, pendingEntity.entityId(), "", getCurrentEffectBitmask(), true));
		plugin.getPlayerBinds().put(name, true);
		return true;
	}

	/**
	 * Local state, the plugin bind and the identity are dropped even when disconnected. A destroy
	 * request follows only when an entity existed and the client is connected, whether or not the
	 * entity is network-owned.
	 */
	public synchronized void unbindPlayer(ServerPlayer player)
	{
		BoundEntity boundEntity = boundEntitiesByPlayerName.remove(player.getName().getString());
		plugin.getPlayerBinds().remove(player.getName().getString());
		if (boundEntity != null)
			unregisterIdentity(boundEntity.entityId());
		if (boundEntity == null || !client.isConnected())
			return;

		McPackets.DestroyEntityRequestPacket packet = new McPackets.DestroyEntityRequestPacket();
		packet.RequestId = UUID.randomUUID().toString();
		packet.Id = boundEntity.entityId();
		processPackets(client.exchange(List.of(packet)));
	}

	/**
	 * Event wrappers are unwrapped recursively, and accept or deny replies are ignored, as are any
	 * other types not listed. Handlers may run exchanges of their own whose responses come back
	 * through here.
	 */
	private void processPackets(List<McPackets.McApiPacket> packets)
	{
		for (McPackets.McApiPacket packet : packets)
		{
			if (packet instanceof McPackets.EventRequestPacket eventRequest)
			{
				if (eventRequest.Event != null)
					processPackets(List.of(eventRequest.Event));
				continue;
			}
			if (packet instanceof McPackets.AcceptResponsePacket || packet instanceof McPackets.DenyResponsePacket)
				continue;
			if (packet instanceof McPackets.OnNetworkEntityCreatedPacket createdPacket)
				handleNetworkEntityCreated(createdPacket);
			else if (packet instanceof McPackets.OnEntityDestroyedPacket destroyedPacket)
				handleEntityDestroyed(destroyedPacket.Id);
			else if (packet instanceof McPackets.OnEntityAudioDataReceivedPacket audioPacket)
				handleEntityAudio(audioPacket);
		}
	}

	/**
	 * Acts only on entities this manager created; a network-bound player stays bound.
	 */
	public synchronized void destroyManagedEntityForPlayer(ServerPlayer player)
	{
		BoundEntity entity = boundEntitiesByPlayerName.get(player.getName().getString());
		if (entity != null && !entity.networkEntity())
			unbindPlayer(player);
	}

	/**
	 * Matches the echo to the oldest frame queued under the same entity id and timestamp.
	 * remove(key, queue) drops the entry only if it still maps to this emptied queue. Without a
	 * match it builds a proximity frame, whose source is the online player when the entity is
	 * bound to one and otherwise an anonymous entity source with a random stream id.
	 */
	private void handleEntityAudio(McPackets.OnEntityAudioDataReceivedPacket packet)
	{
		if (packet.Data == null || packet.Data.length == 0)
			return;

		// Matches only if packet.Timestamp equals the masked value stored by sendAudioFrame.
		AudioFrameKey key = new AudioFrameKey(packet.Id, packet.Timestamp);
		ConcurrentLinkedQueue<RoutedFrameMetadata> queue = routedFrameMetadata.get(key);
		RoutedFrameMetadata metadata = queue == null ? null : queue.poll();
		VoiceAudioFrame frame = metadata == null ? null : metadata.frame();
		if (queue != null && queue.isEmpty())
			routedFrameMetadata.remove(key, queue);
		if (frame == null)
		{
			audioDebug.recordCorrelation("vc-return/unmatched", false, 0L);
			UUID playerId = playerIdForEntity(packet.Id);
			VoiceAudioSource source = playerId == null
					? new VoiceAudioSource(UUID.randomUUID(), VoiceAudioSourceType.ENTITY, packet.Id, null, null, "", 0.0, 0.0, 0.0, proximityDistance, "", false)
					: VoiceAudioSource.player(packet.Id, playerId, proximityDistance);
			// The unsigned timestamp serves as the sequence number, so a value read as -1 becomes
			// 65535 only if it fits in 16 bits; larger values keep all 32 bits.
			frame = new VoiceAudioFrame(UUID.randomUUID(), "voicecraft", source, VoiceAudioAudience.PROXIMITY, Integer.toUnsignedLong(packet.Timestamp), packet.Timestamp, packet.FrameLoudness, packet.Data);
		}
		else
		{
			audioDebug.recordCorrelation("vc-return/to-" + frame.originAdapter(), true, System.nanoTime() - metadata.queuedNanos());
			// Route id, origin, source, audience and sequence number come from the sent frame,
			// while timestamp, loudness and data come from the echo.
			frame = new VoiceAudioFrame(frame.routeId(), frame.originAdapter(), frame.source(), frame.audience(), frame.sequenceNumber(), packet.Timestamp, packet.FrameLoudness, packet.Data);
		}
		audioDebug.recordFrame("vc-return/to-" + frame.originAdapter(), frame.sequenceNumber(), packet.Data.length);
		// Only matched frames go through the orderer, which saw them in sendAudioFrame; unmatched
		// frames are delivered at once.
		if (metadata == null)
			deliverAudioFrame(frame);
		else
			returnOrderer.returned(frame).forEach(this::deliverAudioFrame);
	}

	/**
	 * Sinks are called synchronously on the current thread, which is the worker (under the lock)
	 * or the caller of sendEntityAudioEnd.
	 */
	private void deliverAudioFrame(VoiceAudioFrame frame)
	{
		audioDebug.recordFrame("vc-ordered/to-" + frame.originAdapter(), frame.sequenceNumber(), frame.opusFrame().length);
		for (VoiceCraftAudioSink sink : audioSinks)
			sink.receiveAudioFrame(frame);
	}

	private void startAudioWorker()
	{
		// compareAndSet ensures that a second call while running starts no second thread.
		if (!audioWorkerRunning.compareAndSet(false, true))
			return;
		audioWorkerThread = new Thread(this::runAudioWorker, "VoiceCraft.Java-AudioBridge");
		audioWorkerThread.setDaemon(true);
		audioWorkerThread.start();
	}

	/**
	 * Both branches clear the queue, the metadata and the orderer, so nothing from the session is
	 * left to send or match. The flag is cleared before the interrupt, so the loop does not start
	 * another batch.
	 */
	private void stopAudioWorker()
	{
		if (!audioWorkerRunning.getAndSet(false))
		{
			audioQueue.clear();
			routedFrameMetadata.clear();
			returnOrderer.clear();
			return;
		}
		Thread worker = audioWorkerThread;
		audioWorkerThread = null;
		if (worker != null)
			worker.interrupt();
		audioQueue.clear();
		routedFrameMetadata.clear();
		returnOrderer.clear();
	}

	/**
	 * Waits up to 20 ms for a frame, then drains up to 63 more, so one exchange carries at most 64
	 * frames. An interrupt restores the flag and ends the thread, while runtime errors are logged
	 * and the loop continues.
	 */
	private void runAudioWorker()
	{
		while (audioWorkerRunning.get())
		{
			try
			{
				PendingAudioFrame first = audioQueue.poll(20L, TimeUnit.MILLISECONDS);
				if (first == null)
					continue;

				List<PendingAudioFrame> frames = new ArrayList<>();
				frames.add(first);
				audioQueue.drainTo(frames, 63);
				sendAudioBatch(frames);
			}
			catch (InterruptedException exception)
			{
				Thread.currentThread().interrupt();
				return;
			}
			catch (RuntimeException exception)
			{
				plugin.Logger.warn("VoiceCraft audio worker failed: " + exception.getMessage());
			}
		}
	}

	/**
	 * The exchange runs without this object's lock. Only response handling takes it, because the
	 * handlers touch the pending HashMaps and the bound state.
	 */
	private void sendAudioBatch(List<PendingAudioFrame> frames)
	{
		if (!client.isConnected() || frames.isEmpty())
			return;

		List<McPackets.McApiPacket> packets = new ArrayList<>(frames.size());
		for (PendingAudioFrame frame : frames)
		{
			McPackets.EntityAudioRequestPacket packet = new McPackets.EntityAudioRequestPacket();
			packet.Id = frame.entityId();
			packet.Timestamp = frame.timestamp();
			packet.FrameLoudness = frame.loudness();
			packet.Length = frame.opusFrame().length;
			packet.Data = frame.opusFrame();
			packets.add(packet);
		}
		long startedNanos = System.nanoTime();
		List<McPackets.McApiPacket> responses = client.exchange(packets);
		// The queue size measured after the exchange records the backlog that built up while
		// waiting.
		audioDebug.recordBatch("vc-exchange", frames.size(), audioQueue.size(), System.nanoTime() - startedNanos, countAudioResponses(responses));
		synchronized (this)
		{
			processPackets(responses);
		}
	}

	/**
	 * Counts audio echoes, including those wrapped in event packets at any depth.
	 */
	private static int countAudioResponses(List<McPackets.McApiPacket> packets)
	{
		int count = 0;
		for (McPackets.McApiPacket packet : packets)
		{
			if (packet instanceof McPackets.OnEntityAudioDataReceivedPacket)
				count++;
			else if (packet instanceof McPackets.EventRequestPacket event && event.Event != null)
				count += countAudioResponses(List.of(event.Event));
		}
		return count;
	}

	/**
	 * A linear scan over bound entities. Returns null when there is no server, when no bound
	 * entity has the id, or when no online player has the bound name.
	 */
	private UUID playerIdForEntity(int entityId)
	{
		if (plugin.getServer() == null)
			return null;
		for (BoundEntity bound : boundEntitiesByPlayerName.values())
			if (bound.entityId() == entityId)
			{
				ServerPlayer player = plugin.getServer().getPlayerList().getPlayerByName(bound.playerName());
				return player == null ? null : player.getUUID();
			}
		return null;
	}

	/**
	 * Gives a network-created entity a key unused by other pending entities and records it in both
	 * maps. It then sends a placeholder name, an empty world and a description containing the key.
	 */
	private void handleNetworkEntityCreated(McPackets.OnNetworkEntityCreatedPacket packet)
	{
		PendingEntity pendingEntity = new PendingEntity(packet.Id);
		int bindingKey = nextBindingKey();
		pendingEntity.bindingKey = bindingKey;
		unboundEntitiesByKey.put(bindingKey, pendingEntity);
		unboundEntitiesById.put(pendingEntity.entityId(), pendingEntity);

		List<McPackets.McApiPacket> packets = new ArrayList<>();
		packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), "New Client"));
		packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), ""));
		packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Welcome! Your binding key is " + bindingKey));
		processPackets(client.exchange(packets));
	}

	/**
	 * Clears every trace of the id: the pending entry, any bound entry along with its plugin bind,
	 * and the identity.
	 */
	private void handleEntityDestroyed(int entityId)
	{
		PendingEntity pendingEntity = unboundEntitiesById.remove(entityId);
		if (pendingEntity != null)
			unboundEntitiesByKey.remove(pendingEntity.bindingKey());

		boundEntitiesByPlayerName.values().removeIf(bound ->
		{
			boolean remove = bound.entityId() == entityId;
			if (remove)
				plugin.getPlayerBinds().remove(bound.playerName());
			return remove;
		});
		unregisterIdentity(entityId);
	}

	/**
	 * Sends the same setup as bindPlayer, but with a description marking the entity as a Fabric
	 * client.
	 */
	private void initializeCreatedEntity(int entityId, ServerPlayer player)
	{
		List<McPackets.McApiPacket> packets = new ArrayList<>();
		packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), entityId, player.getName().getString()));
		packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), entityId, "Fabric client " + player.getName().getString()));
		packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), entityId, getDimensionId(player)));
		packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), entityId, getCurrentEffectBitmask()));
		packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), entityId, new McProtocolTypes.Vector3((float) player.getX(), (float) player.getEyeY(), (float) player.getZ())));
		packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), entityId, new McProtocolTypes.Vector2(player.getXRot(), player.getYRot())));
		processPackets(client.exchange(packets));
	}

	private void registerIdentity(int entityId, ServerPlayer player)
	{
		VoiceCraftEntityIdentity identity = new VoiceCraftEntityIdentity(entityId, player.getUUID(), player.getName().getString());
		entityIdentities.put(entityId, identity);
		identityListeners.forEach(listener -> listener.entityIdentityRegistered(identity));
	}

	/**
	 * Listeners hear only of an identity that was still registered.
	 */
	private void unregisterIdentity(int entityId)
	{
		VoiceCraftEntityIdentity identity = entityIdentities.remove(entityId);
		if (identity != null)
			identityListeners.forEach(listener -> listener.entityIdentityUnregistered(identity));
	}

	/**
	 * Clears all effects, then sets proximity on bitmask 1 with a range from 0 to
	 * proximityDistance; WetDry is 1 when voice effects are on, else 0. With distance 30 and
	 * effects off, for example, the range is 0 to 30 and WetDry is 0.
	 */
	private void applyGlobalSettings()
	{
		McPackets.ClearEffectsRequestPacket clear = new McPackets.ClearEffectsRequestPacket();
		McPackets.ProximityEffect effect = new McPackets.ProximityEffect();
		effect.MinRange = 0F;
		effect.MaxRange = proximityDistance;
		effect.WetDry = voiceEffects ? 1F : 0F;
		McPackets.SetEffectRequestPacket proximity = new McPackets.SetEffectRequestPacket();
		proximity.Bitmask = EFFECT_BITMASK_PROXIMITY;
		proximity.Effect = effect;
		processPackets(client.exchange(List.of(clear, proximity)));
	}

	/**
	 * Unregistering each identity notifies its listeners, and iterating the concurrent map's keys
	 * while removing them does not throw. Plugin binds are cleared too, so later bind checks start
	 * fresh. Player voice states are kept, and the audio queue is cleared by stopAudioWorker
	 * instead.
	 */
	private void clearSessionState()
	{
		unboundEntitiesByKey.clear();
		unboundEntitiesById.clear();
		boundEntitiesByPlayerName.clear();
		entityIdentities.keySet().forEach(this::unregisterIdentity);
		routedFrameMetadata.clear();
		virtualEntitiesByStreamId.clear();
		plugin.getPlayerBinds().clear();
	}

	private void destroyManagedEntities()
	{
		// Without a connection nothing is sent, and disconnect then just clears local state.
		if (!client.isConnected())
			return;

		List<McPackets.McApiPacket> packets = new ArrayList<>();
		for (BoundEntity boundEntity : boundEntitiesByPlayerName.values())
		{
			// Network-bound entities belong to their clients and are skipped.
			if (boundEntity.networkEntity())
				continue;

			McPackets.DestroyEntityRequestPacket packet = new McPackets.DestroyEntityRequestPacket();
			packet.RequestId = UUID.randomUUID().toString();
			packet.Id = boundEntity.entityId();
			packets.add(packet);
		}
		if (!packets.isEmpty())
			processPackets(client.exchange(packets));
	}

	// Five-digit key not yet assigned to another pending entity
	private int nextBindingKey()
	{
		// nextInt(90000) yields 0 to 89999, so keys run from 10000 to 99999; a collision with a
		// pending key draws again.
		int bindingKey = 10000 + random.nextInt(90000);
		while (unboundEntitiesByKey.containsKey(bindingKey))
			bindingKey = 10000 + random.nextInt(90000);
		return bindingKey;
	}

	/**
	 * Proximity on gives 1 and off gives 0.
	 */
	private int getCurrentEffectBitmask() {return proximityToggle ? EFFECT_BITMASK_PROXIMITY : 0;}

	private String getDimensionId(ServerPlayer player) {return FabricMinecraftCompat.dimensionId(player);}

	/**
	 * Each request class has its own Id and Value fields, which is why there is one overload per
	 * packet type.
	 */
	private static McPackets.SetEntityNameRequestPacket stringPacket(McPackets.SetEntityNameRequestPacket packet, int entityId, String value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	private static McPackets.SetEntityDescriptionRequestPacket stringPacket(McPackets.SetEntityDescriptionRequestPacket packet, int entityId, String value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	private static McPackets.SetEntityWorldIdRequestPacket stringPacket(McPackets.SetEntityWorldIdRequestPacket packet, int entityId, String value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	private static McPackets.SetEntityEffectBitmaskRequestPacket intPacket(McPackets.SetEntityEffectBitmaskRequestPacket packet, int entityId, int value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	private static McPackets.SetEntityPositionRequestPacket vector3Packet(McPackets.SetEntityPositionRequestPacket packet, int entityId, McProtocolTypes.Vector3 value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	private static McPackets.SetEntityRotationRequestPacket vector2Packet(McPackets.SetEntityRotationRequestPacket packet, int entityId, McProtocolTypes.Vector2 value)
	{
		packet.Id = entityId;
		packet.Value = value;
		return packet;
	}

	/**
	 * worldId and effectBitmask cache the values last sent, so tick can send only changes.
	 * networkEntity is true for entities bound through a key and false for those this manager
	 * created.
	 */
	private static final class BoundEntity
	{
		private final String playerName;
		private final int entityId;
		private String worldId;
		private int effectBitmask;
		private final boolean networkEntity;

		private BoundEntity(String playerName, int entityId, String worldId, int effectBitmask, boolean networkEntity)
		{
			this.playerName = playerName;
			this.entityId = entityId;
			this.worldId = worldId;
			this.effectBitmask = effectBitmask;
			this.networkEntity = networkEntity;
		}

		private String playerName() {return playerName;}

		private int entityId() {return entityId;}

		private String worldId() {return worldId;}

		private int effectBitmask() {return effectBitmask;}

		private boolean networkEntity() {return networkEntity;}
	}

	/**
	 * bindingKey is filled in after construction by handleNetworkEntityCreated.
	 */
	private static final class PendingEntity
	{
		private final int entityId;
		private int bindingKey;

		private PendingEntity(int entityId)
		{
			this.entityId = entityId;
		}

		private int entityId() {return entityId;}

		private int bindingKey() {return bindingKey;}
	}

	/**
	 * Record equality lets entity id plus masked timestamp act as the map key.
	 */
	private record AudioFrameKey(int entityId, int timestamp)
	{
	}

	/**
	 * queuedNanos is the nanoTime at queueing and is used only for latency metrics.
	 */
	private record RoutedFrameMetadata(VoiceAudioFrame frame, long queuedNanos)
	{
	}

	/**
	 * timestamp is already masked to 16 bits, and opusFrame is the copy made in sendEntityAudio.
	 */
	private record PendingAudioFrame(int entityId, int timestamp, float loudness, byte[] opusFrame)
	{
	}
}
