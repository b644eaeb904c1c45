// A voice mod played by the stand-in server (SvcHost, PlasmoHost): hears the server's lifecycle, players and console lines.
package standin;

import net.minecraft.server.level.ServerPlayer;

public interface StandInModule {
    default void serverStarted() {}

    /** The console line split on spaces; true when this module handled it. */
    boolean command(String[] words);

    default void playerJoined(ServerPlayer player) {}

    default void playerLeft(ServerPlayer player) {}

    default void serverStopping() {}
}
