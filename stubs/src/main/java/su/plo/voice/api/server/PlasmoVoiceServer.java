// Stand-in for Plasmo Voice's server API: the addons loader and the parts an addon reaches through the injected server.
package su.plo.voice.api.server;

import java.util.concurrent.atomic.AtomicReference;

import su.plo.slib.api.server.McServerLib;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.connection.TcpServerPacketManager;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;

public interface PlasmoVoiceServer {
    /** Set by the program that runs Plasmo Voice before any addon loads. */
    AtomicReference<AddonsLoader> ADDONS_LOADER = new AtomicReference<>();

    static AddonsLoader getAddonsLoader() {
        return ADDONS_LOADER.get();
    }

    EventBus getEventBus();

    VoiceServerPlayerManager getPlayerManager();

    ServerSourceLineManager getSourceLineManager();

    Encryption getDefaultEncryption();

    TcpServerPacketManager getTcpPacketManager();

    McServerLib getMinecraftServer();
}
