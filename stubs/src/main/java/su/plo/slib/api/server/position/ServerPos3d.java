// Stand-in for Plasmo Voice's ServerPos3d: a point in a world, only the members this mod and the stand-in server call.
package su.plo.slib.api.server.position;

import su.plo.slib.api.server.world.McServerWorld;

public final class ServerPos3d {
    private final McServerWorld world;
    private final double x;
    private final double y;
    private final double z;

    public ServerPos3d(McServerWorld world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public McServerWorld getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
