/*
 * Runs the server-side lifecycle of the voice mod. A loader-specific subclass supplies the session
 * manager, endpoint registry, process manager and positions task, and calls initializeRuntime once
 * before the server starts. serverStarted stores the server and runs reload, which re-reads
 * config.yml, resyncs the native voice port files and decides whether to keep, drop or reopen the
 * session. serverTick drives the positions task, and serverStopping disconnects and shuts the
 * process down. The connected flag and token track the session manager, and they change together
 * in reload, reconnect, disconnect, setNotConnected and the bind retry paths.
 */
package team.avion.mod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import team.avion.common.BaseVoiceCraftJava;
import team.avion.common.config.ConfigTemplateWriter;
import team.avion.common.config.NativeVoiceConfigSynchronizer;
import team.avion.common.localization.Language;
import team.avion.common.localization.PluginLocalization;
import team.avion.common.platform.TargetCapabilities;
import team.avion.fabric.config.FabricConfig;
import team.avion.fabric.tasks.FabricPositionsTask;
import team.avion.fabric.utils.FabricLogger;
import team.avion.fabric.voicecraft.FabricVoiceCraftProcessManager;
import team.avion.fabric.voicecraft.FabricVoiceCraftSessionManager;
import team.avion.fabric.voicecraft.FabricVoiceEndpointRegistry;

/**
 * Subclasses provide only the loader hooks; every public operation is final, so changes to the
 * connected flag and token happen only in this class.
 */
public abstract class AbstractVoiceCraftMod implements BaseVoiceCraftJava {
    private static final String TRANSPORT_HOST_PATH = "config.voicecraft.transport.host";
    private static final String TRANSPORT_PORT_PATH = "config.voicecraft.transport.port";
    private static final String TRANSPORT_LOGIN_TOKEN_PATH = "config.voicecraft.transport.login-token";
    private static final String MANAGED_VOICE_PORT_PATH = "config.voicecraft.voice.port";

    private final Path dataFolder;
    private final FabricConfig config;
    /**
     * Keyed by player name. bind only reads this map, so an entry set to true elsewhere makes bind
     * return true without calling the session manager.
     */
    private final Map<String, Boolean> playerBinds = new ConcurrentHashMap<>();
    private final TargetCapabilities targetCapabilities;
    public final FabricLogger Logger;
    /**
     * These fields are volatile because they are written by reload and the connect paths and read
     * through the getters. Whenever connected becomes false, token is set back to the empty
     * string.
     */
    private volatile boolean connected;
    private volatile String host = "";
    private volatile int port;
    private volatile String loginToken = "";
    private volatile String token = "";
    private String lang = "en";
    private MinecraftServer server;
    private FabricVoiceCraftSessionManager sessionManager;
    private FabricVoiceEndpointRegistry voiceEndpointRegistry;
    private FabricVoiceCraftProcessManager voiceCraftProcessManager;
    private FabricPositionsTask positionsTask;
    /**
     * True only while reload runs; the finally block resets it even when a step throws.
     */
    private volatile boolean reloadInProgress;

    protected AbstractVoiceCraftMod(Path dataFolder, FabricLogger logger) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.config = new FabricConfig(dataFolder.resolve("config.yml"));
        this.Logger = Objects.requireNonNull(logger, "logger");
        // Resolved through the concrete subclass's class loader, the same loader openResource uses
        // for templates.
        this.targetCapabilities = TargetCapabilities.load(getClass().getClassLoader());
    }

    /**
     * Order matters: the config file must exist before it is loaded, and migration reads the
     * loaded config-version. This must also finish before serverStarted, because reload calls
     * sessionManager without a null check.
     */
    protected final void initializeRuntime() {
        ensureLocalizedConfigExists();
        reloadConfig();
        migrateConfig();
        synchronizeNativeVoiceConfigs(false);
        installMissingDependencies();
        this.sessionManager = createSessionManager();
        this.voiceEndpointRegistry = createVoiceEndpointRegistry();
        // The bridge class is loaded by reflection only when the build supports the Plasmo
        // adapter, the plasmovoice mod is present and the adapter is enabled in config. A
        // reflection failure is logged and startup continues.
        if (targetCapabilities.plasmoVoice()
                && isModLoaded("plasmovoice")
                && config.getBoolean("config.adapters.plasmo.enabled", false)) {
            try {
                Class.forName("team.avion.fabric.adapters.plasmo.FabricPlasmoBootstrap")
                        .getMethod("load").invoke(null);
            } catch (ReflectiveOperationException exception) {
                Logger.error("Failed to load Plasmo Voice bridge: " + exception.getMessage());
            }
        }
        // Either of these may end up null; every later use of the process manager and the
        // positions task checks for that.
        this.voiceCraftProcessManager = createProcessManager();
        this.positionsTask = createPositionsTask();
    }

    protected abstract boolean isModLoaded(String modId);

    /**
     * Called after the config is loaded and migrated, so implementations see the current adapter
     * settings.
     */
    protected abstract void installMissingDependencies();
    protected abstract FabricVoiceCraftSessionManager createSessionManager();
    protected abstract FabricVoiceEndpointRegistry createVoiceEndpointRegistry();
    protected abstract FabricVoiceCraftProcessManager createProcessManager();
    protected abstract FabricPositionsTask createPositionsTask();

    protected final void serverStarted(MinecraftServer server) {
        this.server = server;
        reload();
    }

    /**
     * Disconnects before shutting the process down, then drops the server reference so getServer
     * returns null after stop.
     */
    protected final void serverStopping() {
        this.disconnect("Server stopping");
        if (this.voiceCraftProcessManager != null) {
            this.voiceCraftProcessManager.shutdown();
        }
        this.server = null;
    }

    /**
     * Forwards each server tick to the positions task, if one was created.
     */
    protected final void serverTick(MinecraftServer server) {
        if (this.positionsTask != null) {
            this.positionsTask.tick(server);
        }
    }

    public final MinecraftServer getServer() { return this.server; }

    public final FabricVoiceCraftSessionManager getSessionManager() {
        return this.sessionManager;
    }

    public final FabricConfig getConfig() {
        return this.config;
    }

    public final FabricVoiceEndpointRegistry getVoiceEndpointRegistry() {
        return this.voiceEndpointRegistry;
    }

    public final TargetCapabilities getTargetCapabilities() { return this.targetCapabilities; }

    @Override
    public final void reload() {
        this.reloadInProgress = true;
        try {
        ensureLocalizedConfigExists();
        reloadConfig();
        warnAboutUnavailableAdapters();
        synchronizeNativeVoiceConfigs(true);

        // The language setting defaults to system and is resolved by PluginLocalization; later log
        // messages use the resulting code.
        this.lang = PluginLocalization.resolveConfiguredLanguage(this.config.getString("config.lang", "system"));
        final String newHost = this.getTransportHost();
        final int newPort = this.getTransportPort();
        final String newLoginToken = this.getTransportLoginToken();

        // Compares the endpoint applied last time with the one just read. For example, editing
        // only proximity-distance leaves connectionChanged false, so a live session is kept and
        // only receives updateSettings below.
        final boolean connectionChanged = !Objects.equals(this.host, newHost)
                || this.port != newPort
                || !Objects.equals(this.loginToken, newLoginToken);

        // An open session to the old endpoint is closed before the new values are stored and
        // passed to configure.
        if (this.sessionManager.isConnected() && connectionChanged) {
            this.sessionManager.disconnect();
            this.connected = false;
            this.token = "";
        }

        this.host = newHost;
        this.port = newPort;
        this.loginToken = newLoginToken;
        final int proximityDistance = this.config.getInt("config.voice.proximity-distance", 30);
        final boolean proximityToggle = this.config.getBoolean("config.voice.proximity-toggle", true);
        final boolean voiceEffects = this.config.getBoolean("config.voice.voice-effects", true);
        this.sessionManager.configure(this.host, this.port, this.loginToken, proximityDistance, proximityToggle, voiceEffects);
        // Asks the managed voice process to run before choosing how to connect; its isStarting
        // state then selects a branch below.
        if (this.voiceCraftProcessManager != null) {
            this.voiceCraftProcessManager.ensureRunning();
        }
        // Four outcomes. An unchanged, still-open session is adopted with its current token. A
        // process that is still starting leaves the mod disconnected for now. Otherwise
        // auto-reconnect (default true) opens a fresh session, and with it off the mod stays
        // disconnected.
        if (!connectionChanged && this.sessionManager.isConnected()) {
            this.connected = true;
            this.token = this.sessionManager.getSessionToken();
            this.sessionManager.updateSettings(proximityDistance, proximityToggle, voiceEffects);
        } else if (this.voiceCraftProcessManager != null && this.voiceCraftProcessManager.isStarting()) {
            this.connected = false;
            this.token = "";
        } else if (this.config.getBoolean("config.auto-reconnect", true)) {
            this.connected = this.reconnect(true);
        } else {
            this.connected = false;
            this.token = "";
        }
        } finally {
            this.reloadInProgress = false;
        }
    }

    @Override
    public final Boolean connect(final String host, final int port, final String loginToken) {
        // Only null is rejected here; an empty host or token is written to config as given.
        if (host == null || loginToken == null) {
            this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-invalid-data"));

            return false;
        }

        // The new endpoint is persisted and reread, and reload then compares it with the current
        // one, so resubmitting the same endpoint keeps the existing session.
        this.config.set(TRANSPORT_HOST_PATH, host);
        this.config.set(TRANSPORT_PORT_PATH, port);
        this.config.set(TRANSPORT_LOGIN_TOKEN_PATH, loginToken);
        this.saveConfig();
        this.reloadConfig();
        this.reload();

        // Also reports success while the managed process is still starting, because reload leaves
        // connected false in that case.
        return this.connected
                || (this.voiceCraftProcessManager != null && this.voiceCraftProcessManager.isStarting());
    }

    /**
     * Synchronized so that only one caller at a time configures and opens a session. With force
     * false, an existing connection is reused and true is returned at once.
     */
    @Override
    public final synchronized Boolean reconnect(final Boolean force) {
        if (this.connected && !force) {
            return true;
        }
        // A forced reconnect first tears down the current session through disconnect, which logs
        // the reason.
        if (this.connected) {
            this.disconnect("Reconnecting to another server.");
        }
        // Only null values are rejected; an empty login token still reaches configure.
        if (this.host == null || this.loginToken == null) {
            this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-invalid-data"));

            return false;
        }
        // Proximity settings are read from config again here rather than passed in, so a reconnect
        // after a config edit uses the current values.
        this.sessionManager.configure(this.host, this.port, this.loginToken,
                this.config.getInt("config.voice.proximity-distance", 30),
                this.config.getBoolean("config.voice.proximity-toggle", true),
                this.config.getBoolean("config.voice.voice-effects", true));
        final boolean active = this.sessionManager.connect();
        // A connect that succeeds but yields a null session token counts as a failure.
        final String newToken = active ? this.sessionManager.getSessionToken() : null;

        if (newToken != null) {
            this.Logger.info(Language.getMessage(this.lang, "plugin-connect-connected"));

            this.connected = true;
            this.token = newToken;
        } else {
            this.connected = false;
            this.token = "";

            this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-failed"));
        }

        return this.connected;
    }

    /**
     * Does nothing unless marked connected, so calling it twice logs the disconnect message only
     * once. The $reason placeholder in the localized message is replaced by the caller's text, for
     * example "Server stopping".
     */
    @Override
    public final void disconnect(final String reason) {
        if (!this.connected) {
            return;
        }

        if (this.sessionManager.isConnected()) {
            this.sessionManager.disconnect();
        }

        this.connected = false;
        this.token = "";

        this.Logger.info(Language.getMessage(this.lang, "plugin-connection-disconnect").replace("$reason", reason));
    }

    @Override
    public final void disconnect() {
        this.disconnect("N.A.");
    }

    /**
     * Requires an adopted connection. If a bind fails and the session has dropped, one forced
     * reconnect and a single retry follow, and the retry's result is returned directly. A failure
     * while the session is still up is returned without a retry.
     */
    public final Boolean bind(final int playerKey, final ServerPlayer player) {
        if (!this.connected) {
            return false;
        }

        // Looked up by the player's name string; a true entry short-circuits, so no bind request
        // is sent.
        if (this.playerBinds.getOrDefault(player.getName().getString(), false)) {
            return true;
        }

        final boolean bound = this.sessionManager.bindPlayer(playerKey, player);

        if (!bound && !this.sessionManager.isConnected()) {
            this.connected = this.reconnect(true);

            return this.sessionManager.bindPlayer(playerKey, player);
        }

        return bound;
    }

    /**
     * tries counts retries: the public overload starts at 0 and the recursive call passes 1, so
     * each call does at most one reconnect and retry.
     */
    @Override
    public final Boolean bindFake(final int bindKey, final String name, final int tries) {
        if (!this.connected) {
            return false;
        }

        final boolean bound = this.sessionManager.bindFakePlayer(bindKey, name);
        if (!bound && tries == 0 && !this.sessionManager.isConnected()) {
            this.connected = this.reconnect(true);

            return this.bindFake(bindKey, name, 1);
        }
        return bound;
    }

    @Override
    public final Boolean bindFake(final int bindKey, final String name) {
        return this.bindFake(bindKey, name, 0);
    }

    /**
     * Refuses while not connected and returns false without touching the session.
     */
    @Override
    public final Boolean updateSettings(final int proximityDistance, final Boolean proximityToggle, final Boolean voiceEffects) {
        if (!this.connected) {
            return false;
        }

        return this.sessionManager.updateSettings(proximityDistance, proximityToggle, voiceEffects);
    }

    /**
     * Unlike disconnect, this calls close on the session and logs nothing.
     */
    @Override
    public final void setNotConnected() {
        if (!this.connected) {
            return;
        }

        this.connected = false;
        this.token = "";

        if (this.sessionManager.isConnected()) {
            this.sessionManager.close();
        }
    }

    /**
     * Copies a classpath resource to the same relative path under the data folder and never
     * overwrites an existing file. A missing resource is skipped silently, and IO errors are
     * logged.
     */
    @Override
    public final void saveResource(final String resourcePath) {
        final Path target = this.dataFolder.resolve(resourcePath);
        if (Files.exists(target)) {
            return;
        }

        try (final InputStream input = this.openResource(resourcePath)) {
            if (input == null) {
                return;
            }

            Files.createDirectories(target.getParent());
            Files.copy(input, target);
        } catch (final IOException exception) {
            this.Logger.error("Failed to save resource " + resourcePath + ": " + exception.getMessage());
        }
    }

    @Override
    public final void saveConfig() {
        this.config.save();
    }

    @Override
    public final void reloadConfig() {
        this.config.load();
    }

    public final Boolean isConnected() {
        return this.connected;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getLoginToken() { return this.loginToken; }

    public final Map<String, Boolean> getPlayerBinds() {
        return this.playerBinds;
    }

    public final String getLanguage() {
        return this.lang;
    }

    public final Path getDataFolder() {
        return this.dataFolder;
    }

    /**
     * Read from its own key, though it shares the default 9050 with the transport port.
     */
    public final int getManagedVoicePort() {
        return this.config.getInt(MANAGED_VOICE_PORT_PATH, 9050);
    }

    private String getTransportHost() {
        return this.config.getString(TRANSPORT_HOST_PATH, "127.0.0.1");
    }

    private int getTransportPort() {
        return this.config.getInt(TRANSPORT_PORT_PATH, 9050);
    }

    private String getTransportLoginToken() {
        return this.config.getString(TRANSPORT_LOGIN_TOKEN_PATH, "");
    }

    /**
     * Creates config.yml only when absent. It uses the template config/<lang>.yml for the system
     * language and falls back to config/en.yml. The placeholder __GENERATED_LOGIN_TOKEN__ is
     * filled with a random UUID, so each fresh install gets its own token. Failures are logged
     * rather than thrown.
     */
    private void ensureLocalizedConfigExists() {
        final Path configFile = this.dataFolder.resolve("config.yml");
        if (Files.exists(configFile)) {
            return;
        }

        final String language = PluginLocalization.resolveSystemLanguage();
        final String templatePath = "config/" + language + ".yml";
        try (final InputStream input = this.openResource(templatePath);
             final InputStream fallback = input != null ? null : this.openResource("config/en.yml")) {
            final InputStream template = input != null ? input : fallback;
            if (template == null) {
                throw new IOException("Missing embedded mod config template");
            }
            ConfigTemplateWriter.write(template, configFile, Map.of(
                    "__GENERATED_LOGIN_TOKEN__", UUID.randomUUID().toString()));
        } catch (final IOException exception) {
            this.Logger.error("Failed to create mod config: " + exception.getMessage());
        }
    }

    /**
     * A config below version 3 (a missing version counts as 0) gets keys merged from the English
     * template, with the token placeholder replaced by a fresh UUID. The version is then set to 3,
     * saved and reloaded, so this runs only once.
     */
    private void migrateConfig() {
        if (this.config.getInt("config-version", 0) >= 3) {
            return;
        }
        try (final InputStream input = this.openResource("config/en.yml")) {
            if (input == null) {
                throw new IOException("Missing mod config template");
            }
            final String template = new String(input.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("__GENERATED_LOGIN_TOKEN__", UUID.randomUUID().toString());
            this.config.mergeMissingFrom(template);
            this.config.set("config-version", 3);
            this.config.save();
            this.reloadConfig();
        } catch (final IOException exception) {
            this.Logger.error("Failed to migrate mod config: " + exception.getMessage());
        }
    }

    /**
     * Only warns: an adapter enabled in config but unsupported by this build is reported, and
     * nothing is changed.
     */
    private void warnAboutUnavailableAdapters() {
        if (this.config.getBoolean("config.adapters.simple-voice-chat.enabled", false)
                && !this.targetCapabilities.simpleVoiceChat()) {
            this.Logger.warn(this.targetCapabilities.unsupportedMessage("Simple Voice Chat"));
        }
        if (this.config.getBoolean("config.adapters.plasmo.enabled", false)
                && !this.targetCapabilities.plasmoVoice()) {
            this.Logger.warn(this.targetCapabilities.unsupportedMessage("Plasmo Voice"));
        }
    }

    /**
     * runtimeReload is false at startup and true from reload. On reload any change triggers the
     * restart warning; at startup it is a warning only if the affected voice mod is already
     * loaded.
     */
    private void synchronizeNativeVoiceConfigs(final boolean runtimeReload) {
        try {
            final String root = "config.adapters.native-configs";
            final NativeVoiceConfigSynchronizer.Settings settings =
                    new NativeVoiceConfigSynchronizer.Settings(
                            NativeVoiceConfigSynchronizer.Owner.parse(
                                    this.config.getString(root + ".owner", "voicecraft")),
                            this.nativeEndpoint(root + ".simple-voice-chat",
                                    "simple-voice-chat", "", 24454, "", 24454),
                            this.nativeEndpoint(root + ".plasmo",
                                    "plasmo", "0.0.0.0", 0, "0.0.0.0", 0));
            // The native config files are resolved as siblings of the data folder, under its
            // parent directory.
            final Path configDirectory = this.dataFolder.getParent();
            final NativeVoiceConfigSynchronizer.Result result =
                    NativeVoiceConfigSynchronizer.synchronize(
                            configDirectory.resolve("voicechat/voicechat-server.properties"),
                            configDirectory.resolve("plasmovoice/server/config.toml"),
                            settings);
            if (result.changed()) {
                // Builds the adapter list for the log line: when both changed it joins the two
                // names with " and ", and when one changed it gives that name alone.
                final String changed = (result.simpleVoiceChatChanged() ? "Simple Voice Chat" : "")
                        + (result.simpleVoiceChatChanged() && result.plasmoVoiceChanged() ? " and " : "")
                        + (result.plasmoVoiceChanged() ? "Plasmo Voice" : "");
                final boolean nativeAlreadyLoaded = (result.simpleVoiceChatChanged()
                        && this.isModLoaded("voicechat"))
                        || (result.plasmoVoiceChanged() && this.isModLoaded("plasmovoice"));
                if (runtimeReload || nativeAlreadyLoaded) {
                    this.Logger.warn("Updated native port configuration for " + changed
                            + ". Restart if a native UDP listener was already initialized.");
                } else {
                    this.Logger.info("Applied VoiceCraft-managed native port configuration for " + changed + ".");
                }
            }
        } catch (final IllegalArgumentException exception) {
            // An unparseable owner value or other bad setting surfacing as
            // IllegalArgumentException is logged, not rethrown, so startup and reload continue.
            this.Logger.error("Native voice configuration ownership is invalid: " + exception.getMessage());
        } catch (final IOException exception) {
            this.Logger.error("Unable to synchronize native voice port configuration: " + exception.getMessage());
        }
    }

    private NativeVoiceConfigSynchronizer.Endpoint nativeEndpoint(
            final String root,
            final String adapter,
            final String defaultBindAddress,
            final int defaultBindPort,
            final String defaultAdvertisedHost,
            final int defaultAdvertisedPort) {
        // An endpoint is enabled only when the build supports the adapter and its enabled flag is
        // set. The other four values fall back to the given defaults, so for plasmo an unset
        // bind-port becomes 0.
        return new NativeVoiceConfigSynchronizer.Endpoint(
                this.targetCapabilities.supports(adapter)
                        && this.config.getBoolean("config.adapters." + adapter + ".enabled", false),
                this.config.getString(root + ".bind-address", defaultBindAddress),
                this.config.getInt(root + ".bind-port", defaultBindPort),
                this.config.getString(root + ".advertised-host", defaultAdvertisedHost),
                this.config.getInt(root + ".advertised-port", defaultAdvertisedPort));
    }

    private InputStream openResource(final String resourcePath) {
        // Returns null for a missing path, which every caller here checks.
        return this.getClass().getClassLoader().getResourceAsStream(resourcePath);
    }
}
