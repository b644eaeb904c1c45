// Stand-in for Minecraft's ServerLevel: a world known only by its dimension key.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

public final class ServerLevel {
    private final ResourceKey dimension;

    public ServerLevel(String dimensionId) {
        this.dimension = new ResourceKey("minecraft:dimension", dimensionId);
    }

    public ResourceKey dimension() {
        return this.dimension;
    }
}
