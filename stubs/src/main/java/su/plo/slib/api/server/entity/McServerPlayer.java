// Stand-in for Plasmo Voice's McServerPlayer: the Minecraft player behind a voice player.
package su.plo.slib.api.server.entity;

public interface McServerPlayer extends McServerEntity {
    String getName();
}
