// Stand-in for Plasmo Voice's view of the Minecraft server: only its worlds.
package su.plo.slib.api.server;

import java.util.Collection;

import su.plo.slib.api.server.world.McServerWorld;

public interface McServerLib {
    Collection<McServerWorld> getWorlds();
}
