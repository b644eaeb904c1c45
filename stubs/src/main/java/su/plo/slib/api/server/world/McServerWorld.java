// Stand-in for Plasmo Voice's McServerWorld: a world known by its name, e.g. minecraft:overworld.
package su.plo.slib.api.server.world;

public interface McServerWorld {
    String getName();
}
