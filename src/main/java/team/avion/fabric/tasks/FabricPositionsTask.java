/*
 * Drives periodic position updates from the server tick: each configured interval it snapshots
 * every online player and hands the list to the session manager on a background thread. One
 * AtomicBoolean lets only one network operation, either an update or a reconnect, be in flight at
 * a time, and an interval that finds it busy is skipped rather than queued. An update that throws
 * or returns false while the plugin still reports connected marks it disconnected. If
 * auto-reconnect is enabled, later intervals then make one reconnect attempt each, up to five.
 */
package team.avion.fabric.tasks;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import team.avion.common.localization.Language;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;
import team.avion.proxy.ProxyPlayerSnapshot;

public final class FabricPositionsTask {
    private final VoiceCraftJava plugin;
    /**
     * Shared by scheduleTick and scheduleReconnect; it is cleared only in their completion
     * callbacks, or directly when retries run out.
     */
    private final AtomicBoolean networkOperationRunning = new AtomicBoolean(false);
    private int ticksSinceUpdate;
    private boolean reconnecting;
    private int reconnectRetries;

    public FabricPositionsTask(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    public void tick(MinecraftServer server) {
        // Read on every tick so config changes apply at once; clamped so zero or negative means
        // every tick. With the default 5, calls one to four return early and the fifth resets the
        // counter and runs.
        final int interval = Math.max(1, this.plugin.getConfig().getInt("config.voice.position-update-interval-ticks", 5));
        if (++this.ticksSinceUpdate < interval) {
            return;
        }
        this.ticksSinceUpdate = 0;
        // While reconnecting, each interval is spent on a reconnect attempt instead of a position
        // update.
        if (this.reconnecting) {
            this.scheduleReconnect();
            return;
        }
        if (!this.plugin.isConnected()) {
            return;
        }
        // Pending endpoint connects are retried only while connected, on the tick thread, before
        // the snapshots are taken.
        plugin.getVoiceEndpointRegistry().retryPending();
        // Snapshots are built here on the calling thread, so the background task works only with
        // the values read at this tick.
        final List<ProxyPlayerSnapshot> snapshots = server.getPlayerList().getPlayers().stream()
                .map(this::getPlayerSnapshot)
                .toList();
        this.scheduleTick(snapshots);
    }

    private ProxyPlayerSnapshot getPlayerSnapshot(ServerPlayer player) {
        return new ProxyPlayerSnapshot(
                player.getUUID().toString(),
                player.getName().getString(),
                FabricMinecraftCompat.dimensionId(player),
                player.getX(),
                player.getEyeY(),
                player.getZ(),
                player.getYRot(),
                0.0D,
                player.isUnderWater(),
                player.isDeadOrDying());
    }

    private void scheduleTick(List<ProxyPlayerSnapshot> snapshots) {
        // If the previous update or a reconnect is still running, this interval's snapshots are
        // dropped.
        if (!this.networkOperationRunning.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.supplyAsync(() -> this.tickSafely(snapshots))
                .whenComplete((connected, throwable) -> {
                    this.networkOperationRunning.set(false);
                    // The throwable is tested first because connected is null when the future
                    // failed, and unboxing it would throw. The isConnected check keeps an already
                    // lost connection from being handled twice.
                    if ((throwable != null || !connected) && this.plugin.isConnected()) {
                        this.handleConnectionLost();
                    }
                });
    }

    private void handleConnectionLost() {
        this.plugin.Logger.warn(Language.getMessage(this.plugin.getLanguage(), "plugin-connection-lost"));
        this.plugin.setNotConnected();
        if (this.plugin.getConfig().getBoolean("config.auto-reconnect", true)) {
            // The retry count restarts at zero for each lost connection, and the first attempt is
            // made right away instead of waiting an interval.
            this.reconnectRetries = 0;
            this.reconnecting = true;
            this.scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (!this.networkOperationRunning.compareAndSet(false, true)) {
            return;
        }
        // After five failed attempts the flag is released here, because no async work will clear
        // it. With reconnecting cleared, tick then returns early on isConnected until something
        // else reconnects.
        if (this.reconnectRetries >= 5) {
            this.networkOperationRunning.set(false);
            this.reconnecting = false;
            this.plugin.Logger.error(Language.getMessage(this.plugin.getLanguage(), "plugin-connection-reconnecting-failed"));
            return;
        }
        this.reconnectRetries++;
        this.plugin.Logger.warn(Language.getMessage(this.plugin.getLanguage(), "plugin-connection-reconnecting-attempt")
                .replace("$attempt", Integer.toString(this.reconnectRetries)));
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return this.plugin.reconnect(true);
                    } catch (Exception exception) {
                        // Exceptions become false, so the attempt counts as failed and
                        // reconnecting stays set for the next interval.
                        this.plugin.Logger.warnLocalized("session.reconnect-failed", "$error", exception.getMessage());
                        return false;
                    }
                })
                .whenComplete((connected, throwable) -> {
                    if (connected != null && connected) {
                        this.reconnecting = false;
                        this.plugin.Logger.warn(Language.getMessage(this.plugin.getLanguage(), "plugin-connection-reconnecting-success"));
                    }
                    // Released after reconnecting is cleared, so the next interval does not start
                    // another reconnect on the live session.
                    this.networkOperationRunning.set(false);
                });
    }

    /**
     * Exceptions are logged and turned into false, so a thrown update takes the same
     * connection-lost path as a refused one.
     */
    private boolean tickSafely(List<ProxyPlayerSnapshot> snapshots) {
        try {
            return this.plugin.getSessionManager().tick(snapshots);
        } catch (Exception exception) {
            this.plugin.Logger.warnLocalized("session.position-update-failed", "$error", exception.getMessage());
            return false;
        }
    }
}
