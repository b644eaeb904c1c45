/*
 * Bridges audio, player state and player lists between Plasmo Voice and the plugin's session
 * manager, in both directions. Inbound, Plasmo UDP player audio and audio from Plasmo sources is
 * decrypted, tied to a bound or virtual entity, and handed on as frames; audio-end TCP packets are
 * debounced before being forwarded. Outbound, frames from other adapters are re-encrypted and
 * played through Plasmo sources that are created on demand on the proximity line and cached by
 * stream id and entity id. Players who reach the plugin by other transports are announced to
 * Plasmo clients as projected players and withdrawn on removal or shutdown. A per-thread flag
 * keeps the bridge from capturing the audio it injects itself.
 */
package team.avion.fabric.adapters.plasmo;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.encryption.EncryptionException;
import su.plo.voice.api.event.EventPriority;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.BaseServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerProximitySource;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.event.connection.TcpPacketReceivedEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.event.connection.UdpPacketReceivedEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerDisconnectPacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerInfoUpdatePacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerStatePacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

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

/**
 * Registered with Plasmo as an addon and with the plugin as audio sink and as endpoint, state and
 * identity listener, so one instance serves both sides and shares the caches below.
 */
@Addon(id = "voicecraft-java", name = "VoiceCraft.Java Bridge", version = "2.0.0", authors = "example-author")
public final class FabricPlasmoVoiceBridge implements AddonInitializer, VoiceCraftAudioSink, VoiceEndpointListener, VoiceCraftPlayerStateListener, VoiceCraftIdentityListener {
	/**
	 * Transport name for this adapter: used when connecting or querying endpoints, as the origin
	 * of frames it sends and as the prefix of its debug metric labels.
	 */
	private static final String ID = "plasmo";

	// Set while this bridge pushes audio into Plasmo, so its own packet handlers ignore that audio.
	private final ThreadLocal<Boolean> injecting = ThreadLocal.withInitial(() -> false);
	/**
	 * Plasmo sources by UUID; sourcePacket fills it with native source ids and receiveAudioFrame
	 * looks it up and fills it by stream id, so inbound and outbound paths share one cache.
	 */
	private final Map<UUID, ServerAudioSource<?>> nativeSources = new ConcurrentHashMap<>();
	/**
	 * Last outbound source used for each entity id, so receiveEntityAudioEnd can close the stream
	 * on the source that carried that entity's audio.
	 */
	private final Map<Integer, ServerAudioSource<?>> nativeSourcesByEntityId = new ConcurrentHashMap<>();
	/**
	 * Per-source outbound sequence counters, each starting at 0.
	 */
	private final Map<UUID, AtomicLong> outputSequences = new ConcurrentHashMap<>();
	/**
	 * Pending audio-end notifications keyed by player UUID; fresh audio or a disconnect cancels a
	 * pending one.
	 */
	private final VoiceAudioEndDebouncer<UUID> audioEnds = new VoiceAudioEndDebouncer<>("VoiceCraft-Plasmo-AudioEnd");
	/**
	 * Given the config.debug check and the plugin logger as its switch and output.
	 */
	private final VoiceAudioDebugMetrics audioDebug = new VoiceAudioDebugMetrics(
			FabricPlasmoVoiceBridge::debugEnabled, FabricPlasmoVoiceBridge::debugLog);

	/**
	 * Set by Plasmo through the annotation; onAddonShutdown and clearProjectedPlayers still guard
	 * against it being null.
	 */
	@InjectPlasmoVoice
	private PlasmoVoiceServer voiceServer;

	@Override
	public void onAddonInitialize() {
		// Plasmo handlers are registered at highest priority whatever the config says; each one
		// re-checks enabled() on every event.
		voiceServer.getEventBus().register(this, UdpClientConnectedEvent.class, EventPriority.HIGHEST, this::connected);
		voiceServer.getEventBus().register(this, UdpClientDisconnectedEvent.class, EventPriority.HIGHEST, this::disconnected);
		voiceServer.getEventBus().register(this, UdpPacketReceivedEvent.class, EventPriority.HIGHEST, this::udpPacket);
		voiceServer.getEventBus().register(this, TcpPacketReceivedEvent.class, EventPriority.HIGHEST, this::tcpPacket);
		voiceServer.getEventBus().register(this, ServerSourceAudioPacketEvent.class, EventPriority.HIGHEST, this::sourcePacket);

		final var plugin = VoiceCraftJava.getInstance();
		// Plugin-side listeners are only registered if the bridge is enabled at this moment;
		// enabling it afterwards does not register them.
		if (enabled(plugin)) {
			plugin.getSessionManager().registerAudioSink(this);
			plugin.getSessionManager().registerPlayerStateListener(this);
			plugin.getSessionManager().registerIdentityListener(this);
			plugin.getVoiceEndpointRegistry().registerListener(this);
			// Replays identities that already exist, so Plasmo clients learn about players
			// registered before this addon started.
			plugin.getSessionManager().entityIdentities().forEach(this::entityIdentityRegistered);
		}
	}

	@Override
	public void onAddonShutdown() {
		if (voiceServer != null) voiceServer.getEventBus().unregister(this);
		audioEnds.close();
		final var plugin = VoiceCraftJava.getInstance();
		if (plugin != null && plugin.getSessionManager() != null) {
			// Projected players are withdrawn while the session manager's identities are still
			// reachable, before the listeners are unregistered.
			clearProjectedPlayers(plugin);
			plugin.getSessionManager().unregisterAudioSink(this);
			plugin.getSessionManager().unregisterPlayerStateListener(this);
			plugin.getSessionManager().unregisterIdentityListener(this);
			plugin.getVoiceEndpointRegistry().unregisterListener(this);
		}
		// Caches are emptied last; they are rebuilt from incoming audio after a restart.
		nativeSources.clear();
		nativeSourcesByEntityId.clear();
		outputSequences.clear();
	}

	private void connected(final UdpClientConnectedEvent event) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;
		// The UUID is read on the event thread, while the lookup and endpoint connect run later on
		// the server thread via runServer; if the game player is gone by then, nothing happens.
		final var id = event.getConnection().getPlayer().getInstance().getUuid();
		runServer(plugin, () -> Optional.ofNullable(
			plugin.getServer().getPlayerList().getPlayer(id)
		).ifPresent(player -> {
			plugin.getVoiceEndpointRegistry().connect(ID, player);
			// The new Plasmo client gets an info packet for each player that reaches the plugin by
			// another transport.
			sendProjectedPlayersTo(plugin, (VoiceServerPlayer) event.getConnection().getPlayer());
		}));
	}

	private void disconnected(final UdpClientDisconnectedEvent event) {
		final var plugin = VoiceCraftJava.getInstance();
		final var playerId = event.getConnection().getPlayer().getInstance().getUuid();
		// A disconnect drops any pending audio end for this player instead of letting it fire.
		if (audioEnds.cancel(playerId)) audioDebug.recordEnd("plasmo-in", "cancelled");
		if (enabled(plugin)) plugin.getVoiceEndpointRegistry().disconnect(ID, playerId);
	}

	private void udpPacket(final UdpPacketReceivedEvent event) {
		final var plugin = VoiceCraftJava.getInstance();
		// Events already cancelled, or raised while this bridge injects audio on the same thread,
		// are left alone so injected audio is not fed back in.
		if (!enabled(plugin) || event.isCancelled() || injecting.get()) return;
		if (!(event.getPacket() instanceof PlayerAudioPacket packet)) return;

		final var playerId = event.getConnection().getPlayer().getInstance().getUuid();
		// From here on, every path cancels the packet; audio from a player whose primary endpoint
		// is not Plasmo is dropped here.
		if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, ID)) {
			event.setCancelled(true);
			return;
		}

		final var name = event.getConnection().getPlayer().getInstance().getName();
		// Audio is only forwarded for players whose name is bound to an entity; unbound players
		// and empty payloads are dropped.
		final OptionalInt entity = plugin.getSessionManager().getBoundEntityId(name);
		if (entity.isEmpty() || packet.getData() == null || packet.getData().length == 0) {
			event.setCancelled(true);
			return;
		}

		final var opus = decryptFrame(plugin, packet.getData(), "player " + playerId);
		if (opus == null || opus.length == 0) {
			event.setCancelled(true);
			return;
		}

		// Fresh audio cancels a pending debounced end, so a short pause between an end and a
		// restart does not reach the session as a stop.
		if (audioEnds.cancel(playerId)) audioDebug.recordEnd("plasmo-in", "cancelled");
		audioDebug.recordFrame("plasmo-in", packet.getSequenceNumber(), opus.length);
		final var source = VoiceAudioSource.player(
			entity.getAsInt(), playerId, packet.getDistance()
		);
		// Each frame gets a random id, and the low 16 bits of the sequence number fill the
		// following int field: sequence 70000 gives 70000 & 0xffff = 4464.
		plugin.getSessionManager().sendAudioFrame(new VoiceAudioFrame(
			UUID.randomUUID(), ID, source, VoiceAudioAudience.PROXIMITY,
			packet.getSequenceNumber(), (int) (packet.getSequenceNumber() & 0xffffL),
			1.0f, opus
		));
		event.setCancelled(true);
	}

	private void tcpPacket(final TcpPacketReceivedEvent event) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;

		final var playerId = event.getPlayer().getInstance().getUuid();
		// State packets are only accepted from players connected through Plasmo; any other packet
		// falls through to the audio-end check.
		if (event.getPacket() instanceof PlayerStatePacket statePacket
			&& plugin.getVoiceEndpointRegistry().isConnected(playerId, ID)) {
			plugin.getSessionManager().updatePlayerVoiceState(new VoiceCraftPlayerState(
				playerId, statePacket.isVoiceDisabled(), statePacket.isMicrophoneMuted()
			));
			return;
		}

		if (event.getPacket() instanceof PlayerAudioEndPacket endPacket) {
			// Only the primary endpoint may end the player's audio; the end is scheduled in the
			// debouncer keyed by player, and udpPacket cancels it if audio resumes.
			if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, ID)) return;
			plugin.getSessionManager().getBoundEntityId(event.getPlayer().getInstance().getName())
				.ifPresent(entityId -> {
					audioDebug.recordEnd("plasmo-in", "scheduled");
					audioEnds.schedule(playerId, () -> {
						// Runs later, so the plugin instance and the enabled check are fetched
						// again rather than reusing the ones captured earlier.
						final var current = VoiceCraftJava.getInstance();
						if (!enabled(current)) return;
						current.getSessionManager().sendEntityAudioEnd(entityId, endPacket.getSequenceNumber());
						audioDebug.recordEnd("plasmo-in", "fired");
					});
				});
		}
	}

	private void sourcePacket(final ServerSourceAudioPacketEvent event) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin) || event.isCancelled() || injecting.get()) return;
		// Missing or empty payloads are ignored, and Plasmo processes the packet as usual.
		final var encrypted = event.getPacket().getData();
		if (encrypted == null || encrypted.length == 0) return;

		final var opus = decryptFrame(
			plugin, encrypted, "source " + event.getSource().getId()
		);
		if (opus == null || opus.length == 0) return;

		final ServerAudioSource<?> nativeSource = event.getSource();
		// Cached under the Plasmo source id, in the same map that receiveAudioFrame looks up by
		// stream id.
		nativeSources.put(nativeSource.getId(), nativeSource);
		final var source = describe(nativeSource, event.getDistance());
		// The packet is marked handled and cancelled only when a virtual entity is obtained;
		// otherwise Plasmo keeps processing it.
		plugin.getSessionManager().getOrCreateVirtualEntity(source, ID).ifPresent(routed -> {
			plugin.getSessionManager().sendAudioFrame(new VoiceAudioFrame(
				UUID.randomUUID(), ID, routed, audience(nativeSource),
				event.getPacket().getSequenceNumber(),
				(int) (event.getPacket().getSequenceNumber() & 0xffffL), 0.0f, opus
			));
			event.setResult(ServerSourceAudioPacketEvent.Result.HANDLED);
			event.setCancelled(true);
		});
	}

	@Override
	public void receiveAudioFrame(final VoiceAudioFrame frame) {
		final var plugin = VoiceCraftJava.getInstance();
		// Empty Opus frames are skipped.
		if (!enabled(plugin) || frame.opusFrame().length == 0) return;

		// createSource may return null; computeIfAbsent then stores nothing, so the next frame for
		// this stream tries again.
		final var source = nativeSources.computeIfAbsent(
			frame.source().streamId(), ignored -> createSource(frame.source(), frame.audience())
		);
		if (source == null) return;
		final var encrypted = encryptFrame(
			plugin, frame.opusFrame(), "source " + frame.source().streamId()
		);
		if (encrypted == null) return;
		// Updated on every frame, so each entity id points at the most recent source that carried
		// its audio.
		nativeSourcesByEntityId.put(frame.source().voiceCraftEntityId(), source);
		final var outputSequence = nextOutputSequence(source.getId());
		audioDebug.recordFrame(
			ID + "-out/from-" + frame.originAdapter(), outputSequence, frame.opusFrame().length
		);
		// Marks this thread as injecting while Plasmo takes the frame, so udpPacket and
		// sourcePacket skip events it raises on the same thread; remove() restores the default
		// false even if sending throws.
		injecting.set(true);
		try {
			// Distance is rounded and capped at Short.MAX_VALUE, so 12.6 becomes 13 and 40000.4
			// becomes 32767; a source of any other type receives nothing.
			if (source instanceof ServerProximitySource<?> proximity)
				proximity.sendAudioFrame(
					encrypted, outputSequence,
					(short) Math.min(Short.MAX_VALUE, Math.round(frame.source().distance()))
				);
			else if (source instanceof BaseServerDirectSource direct)
				direct.sendAudioFrame(encrypted, outputSequence);
		} finally {
			injecting.remove();
		}
	}

	@Override
	public void receiveEntityAudio(final int entityId, final int timestamp,
	                               final float loudness, final byte[] opusFrame) {
	}

	@Override
	public void receiveEntityAudioEnd(final int entityId, final long sequenceNumber) {
		// Entities that never had outbound audio have no source, and their end is ignored.
		final var source = nativeSourcesByEntityId.get(entityId);
		if (source == null) return;
		final var plugin = VoiceCraftJava.getInstance();
		injecting.set(true);
		try {
			audioDebug.recordEnd(ID + "-out", "fired");
			// The end takes the next number from the same counter as the frames, so it follows the
			// last frame sent.
			final var outputSequence = nextOutputSequence(source.getId());
			// Distance comes from config.voice.proximity-distance, default 30, capped at
			// Short.MAX_VALUE.
			if (source instanceof ServerProximitySource<?> proximity)
				proximity.sendAudioEnd(
					outputSequence,
					(short) Math.min(Short.MAX_VALUE, plugin.getConfig().getInt("config.voice.proximity-distance", 30))
				);
			else if (source instanceof BaseServerDirectSource direct)
				direct.sendAudioEnd(outputSequence);
		} finally {
			injecting.remove();
		}
	}

	private ServerAudioSource<?> createSource(final VoiceAudioSource source,
	                                          final VoiceAudioAudience audience) {
		// Every outbound source is created on the Plasmo line named proximity; without that line
		// no source is made and the frame is dropped.
		final ServerSourceLine line = voiceServer.getSourceLineManager()
			.getLineByName("proximity").orElse(null);
		if (line == null) return null;
		return switch (source.type()) {
			// Player audio uses a player source when the target has voice chat and an entity
			// source on its game entity otherwise; an unknown player yields null.
			case PLAYER -> voiceServer.getPlayerManager().getPlayerById(source.playerId()).map(player ->
				player.hasVoiceChat()
					? line.createPlayerSource(player, source.stereo())
					: line.createEntitySource(player.getInstance(), source.stereo())
			).orElse(null);
			case ENTITY -> {
				// The entity id is looked up as a voice player; when none matches, a static source
				// at the given world coordinates is used.
				final Optional<VoiceServerPlayer> player = voiceServer.getPlayerManager()
					.getPlayerById(source.minecraftEntityId());
				yield player.isPresent()
					? line.createEntitySource(player.get().getInstance(), source.stereo())
					: staticSource(line, source);
			}
			case POSITION -> staticSource(line, source);
			// Direct audio goes to the first player id the audience set yields; an empty audience
			// or an unknown player yields null.
			case DIRECT -> audience.playerIds().stream().findFirst()
				.flatMap(voiceServer.getPlayerManager()::getPlayerById)
				.map(player -> line.createDirectSource(player, source.stereo()))
				.orElse(null);
			case BROADCAST -> {
				final var broadcast = line.createBroadcastSource(source.stereo());
				// Only an INCLUDE audience restricts the broadcast, to those ids that resolve to
				// voice players; other modes leave its player set untouched.
				if (audience.mode() == VoiceAudioAudience.Mode.INCLUDE) {
					final Set<VoicePlayer> players = ConcurrentHashMap.newKeySet();
					audience.playerIds().forEach(id ->
						voiceServer.getPlayerManager().getPlayerById(id).ifPresent(players::add)
					);
					broadcast.setPlayers(players);
				}
				yield broadcast;
			}
		};
	}

	private ServerAudioSource<?> staticSource(final ServerSourceLine line,
	                                          final VoiceAudioSource source) {
		// The world is matched by exact name or by name suffix, so worldId overworld matches a
		// world named minecraft:overworld; the first match wins and no match yields null.
		final var world = voiceServer.getMinecraftServer().getWorlds().stream()
			.filter(value -> value.getName().equals(source.worldId())
				|| value.getName().endsWith(source.worldId()))
			.findFirst().orElse(null);
		if (world == null) return null;
		return line.createStaticSource(
			new ServerPos3d(world, source.x(), source.y(), source.z()), source.stereo()
		);
	}

	/**
	 * Checks run in order and the first match wins, which matters when a source implements several
	 * of these types; a player source without a bound entity falls through to the later checks,
	 * and anything unmatched is described as a broadcast.
	 */
	private VoiceAudioSource describe(final ServerAudioSource<?> source, final short distance) {
		final var category = source.getLine().getName();
		final var stereo = stereo(source);
		if (source instanceof ServerPlayerSource playerSource) {
			// For a bound player, the UUID fills both player and entity id fields and the position
			// is left empty.
			final var id = playerSource.getPlayer().getInstance().getUuid();
			final var plugin = VoiceCraftJava.getInstance();
			final OptionalInt entity = plugin.getSessionManager()
				.getBoundEntityId(playerSource.getPlayer().getInstance().getName());
			if (entity.isPresent())
				return new VoiceAudioSource(
					source.getId(), VoiceAudioSourceType.PLAYER, entity.getAsInt(), id, id,
					"", 0.0, 0.0, 0.0, distance, category, stereo
				);
		}
		if (source instanceof ServerEntitySource entity)
			return positioned(
				source, VoiceAudioSourceType.ENTITY, entity.getEntity().getUuid(),
				entity.getPosition(), distance, category, stereo
			);
		if (source instanceof ServerProximitySource<?> proximity)
			return positioned(
				source, VoiceAudioSourceType.POSITION, null,
				proximity.getPosition(), distance, category, stereo
			);
		// Direct sources carry the target player's UUID and zero distance.
		if (source instanceof ServerDirectSource direct) {
			final var id = direct.getPlayer().getInstance().getUuid();
			return new VoiceAudioSource(
				source.getId(), VoiceAudioSourceType.DIRECT, 0, id, null,
				"", 0.0, 0.0, 0.0, 0.0f, category, stereo
			);
		}
		return new VoiceAudioSource(
			source.getId(), VoiceAudioSourceType.BROADCAST, 0, null, null,
			"", 0.0, 0.0, 0.0, 0.0f, category, stereo
		);
	}

	/**
	 * A position without a world is described with an empty world id.
	 */
	private VoiceAudioSource positioned(final ServerAudioSource<?> source,
	                                    final VoiceAudioSourceType type,
	                                    final UUID entity,
	                                    final ServerPos3d position,
	                                    final short distance,
	                                    final String category,
	                                    final boolean stereo) {
		return new VoiceAudioSource(
			source.getId(), type, 0, null, entity,
			position.getWorld() == null ? "" : position.getWorld().getName(),
			position.getX(), position.getY(), position.getZ(), distance, category, stereo
		);
	}

	/**
	 * A direct source maps to its one player, a broadcast with listed players to exactly those, a
	 * broadcast with no listed players to everyone, and any other source to proximity.
	 */
	private VoiceAudioAudience audience(final ServerAudioSource<?> source) {
		if (source instanceof ServerDirectSource direct)
			return new VoiceAudioAudience(
				VoiceAudioAudience.Mode.INCLUDE,
				Set.of(direct.getPlayer().getInstance().getUuid())
			);
		if (source instanceof ServerBroadcastSource broadcast
			&& !broadcast.getPlayers().isEmpty()) {
			// Duplicate players collapse into one id in the set.
			final var ids = ConcurrentHashMap.<UUID>newKeySet();
			broadcast.getPlayers().forEach(player -> ids.add(player.getInstance().getUuid()));
			return new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE, ids);
		}
		return source instanceof ServerBroadcastSource
			? VoiceAudioAudience.EVERYONE
			: VoiceAudioAudience.PROXIMITY;
	}

	private boolean stereo(final ServerAudioSource<?> source) {
		try {
			// getNow(null) never waits: info not yet resolved counts as mono, and failed
			// resolution throws and is caught as mono.
			final SourceInfo info = source.resolveSourceInfo().getNow(null);
			return info != null && info.isStereo();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Returns null after logging a warning when Plasmo's default encryption rejects the data;
	 * callers then drop the frame.
	 */
	private byte[] decryptFrame(final VoiceCraftJava plugin,
	                            final byte[] encrypted,
	                            final String description) {
		try {
			return voiceServer.getDefaultEncryption().decrypt(encrypted);
		} catch (final EncryptionException exception) {
			plugin.Logger.warn("Failed to decrypt Plasmo Voice audio from "
				+ description + ": " + exception.getMessage());
			return null;
		}
	}

	/**
	 * Same contract as decryptFrame: null after a logged warning, and the caller drops the frame.
	 */
	private byte[] encryptFrame(final VoiceCraftJava plugin,
	                            final byte[] opus,
	                            final String description) {
		try {
			return voiceServer.getDefaultEncryption().encrypt(opus);
		} catch (final EncryptionException exception) {
			plugin.Logger.warn("Failed to encrypt Plasmo Voice audio for "
				+ description + ": " + exception.getMessage());
			return null;
		}
	}

	/**
	 * Counters start at 0 per source id, and getAndIncrement hands out 0, 1, 2 and so on
	 * atomically across threads.
	 */
	private long nextOutputSequence(final UUID sourceId) {
		return outputSequences.computeIfAbsent(sourceId, ignored -> new AtomicLong()).getAndIncrement();
	}

	@Override
	public void endpointUpdated(final VoiceEndpointState endpoint) {
		final var plugin = VoiceCraftJava.getInstance();
		// Players reaching the plugin through another transport are announced to all Plasmo
		// clients; players connected through Plasmo are not announced.
		if (enabled(plugin) && !endpoint.isConnectedThrough(ID))
			broadcastProjectedPlayer(plugin, endpoint);
	}

	@Override
	public void endpointRemoved(final UUID playerId, final String playerName) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;
		// All Plasmo clients are told the player left.
		voiceServer.getTcpPacketManager().broadcast(new PlayerDisconnectPacket(playerId));
		nativeSources.remove(playerId);
	}

	@Override
	public void playerVoiceStateUpdated(final VoiceCraftPlayerState state) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;
		final var endpoint = plugin.getVoiceEndpointRegistry().state(state.playerId());
		// A player connected through Plasmo is not re-announced; a projected player is
		// re-announced using the first identity with this player id.
		if (endpoint != null && endpoint.isConnectedThrough(ID)) {
			return;
		}
		plugin.getSessionManager().entityIdentities().stream()
			.filter(identity -> identity.playerId().equals(state.playerId()))
			.findFirst()
			.ifPresent(identity -> broadcastProjectedPlayer(plugin, identity));
	}

	@Override
	public void entityIdentityRegistered(final VoiceCraftEntityIdentity identity) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;

		final var endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
		// A new identity is announced unless its player is connected through Plasmo.
		if (endpoint == null || !endpoint.isConnectedThrough(ID)) {
			broadcastProjectedPlayer(plugin, identity);
		}
	}

	@Override
	public void entityIdentityUnregistered(final VoiceCraftEntityIdentity identity) {
		final var plugin = VoiceCraftJava.getInstance();
		if (!enabled(plugin)) return;
		final var endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
		// The disconnect is only sent once the player has no endpoint or no transports left.
		if (endpoint == null || endpoint.transports().isEmpty()) {
			voiceServer.getTcpPacketManager().broadcast(new PlayerDisconnectPacket(identity.playerId()));
		}
	}

	private void sendProjectedPlayersTo(final VoiceCraftJava plugin,
	                                    final VoiceServerPlayer receiver) {
		// Unlike the broadcast helpers, this sends to one receiver, with one packet per identity
		// whose player is not on Plasmo.
		plugin.getSessionManager().entityIdentities().stream()
			.filter(identity -> {
				var endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
				return endpoint == null || !endpoint.isConnectedThrough(ID);
			})
			.map(identity -> projectedPlayerInfo(plugin, identity))
			.forEach(info -> receiver.sendPacket(new PlayerInfoUpdatePacket(info)));
	}

	private void broadcastProjectedPlayer(final VoiceCraftJava plugin,
	                                      final VoiceEndpointState endpoint) {
		voiceServer.getTcpPacketManager().broadcast(new PlayerInfoUpdatePacket(
			projectedPlayerInfo(plugin, endpoint)
		));
	}

	private void broadcastProjectedPlayer(final VoiceCraftJava plugin,
	                                      final VoiceCraftEntityIdentity identity) {
		voiceServer.getTcpPacketManager().broadcast(new PlayerInfoUpdatePacket(
			projectedPlayerInfo(plugin, identity)
		));
	}

	/**
	 * Both overloads build the same info from a UUID and name; with no known voice state, the
	 * player shows as neither voice-disabled nor muted.
	 */
	private VoicePlayerInfo projectedPlayerInfo(final VoiceCraftJava plugin,
	                                            final VoiceEndpointState endpoint) {
		final var state = plugin.getSessionManager().playerVoiceState(
			endpoint.playerId()
		).orElse(null);
		return new VoicePlayerInfo(
			endpoint.playerId(),
			endpoint.playerName(),
			false,
			state != null && state.voiceDisabled(),
			state != null && state.microphoneMuted()
		);
	}

	private VoicePlayerInfo projectedPlayerInfo(final VoiceCraftJava plugin,
	                                            final VoiceCraftEntityIdentity identity) {
		final var state = plugin.getSessionManager().playerVoiceState(
			identity.playerId()
		).orElse(null);
		return new VoicePlayerInfo(
			identity.playerId(),
			identity.playerName(),
			false,
			state != null && state.voiceDisabled(),
			state != null && state.microphoneMuted()
		);
	}

	private void clearProjectedPlayers(final VoiceCraftJava plugin) {
		// Skipped when the Plasmo server was never set; otherwise each distinct player id with an
		// identity gets one disconnect broadcast.
		if (voiceServer == null) return;
		plugin.getSessionManager().entityIdentities().stream()
			.map(VoiceCraftEntityIdentity::playerId)
			.distinct()
			.forEach(playerId -> voiceServer.getTcpPacketManager().broadcast(new PlayerDisconnectPacket(playerId)));
	}

	/**
	 * All three must hold: the plugin exists, the target supports Plasmo Voice, and
	 * config.adapters.plasmo.enabled is true, which defaults to false.
	 */
	private static boolean enabled(final VoiceCraftJava plugin) {
		return plugin != null
			&& plugin.getTargetCapabilities().plasmoVoice()
			&& plugin.getConfig().getBoolean("config.adapters.plasmo.enabled", false);
	}

	/**
	 * Looked up on every call, so debug output follows the value the config returns at that time.
	 */
	private static boolean debugEnabled() {
		var plugin = VoiceCraftJava.getInstance();
		return plugin != null && plugin.getConfig().getBoolean("config.debug", false);
	}

	private static void debugLog(final String message) {
		var plugin = VoiceCraftJava.getInstance();
		if (plugin != null) plugin.Logger.info(message);
	}

	/**
	 * Hands the task to the game server's executor; if no server is present, the task is dropped.
	 */
	private static void runServer(final VoiceCraftJava plugin, final Runnable task) {
		if (plugin.getServer() != null) plugin.getServer().execute(task);
	}
}
