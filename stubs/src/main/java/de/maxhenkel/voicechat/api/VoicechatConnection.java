// Stand-in for Simple Voice Chat's per-player connection: only the members the bridge calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    /** True when the player has the voice chat client. */
    boolean isInstalled();

    boolean isConnected();

    void setConnected(boolean connected);

    boolean isDisabled();

    void setDisabled(boolean disabled);
}
