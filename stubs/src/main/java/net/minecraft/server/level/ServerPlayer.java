// Stand-in for Minecraft's ServerPlayer: only the members this mod and the stand-in server call.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;
    private ServerLevel level;
    private volatile double x;
    private volatile double y;
    private volatile double z;

    /** An offline-mode player: its UUID comes from its name as an offline server makes it. */
    public ServerPlayer(String name, ServerLevel level) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.level = level;
    }

    public Component getName() {
        return Component.literal(this.name);
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public ServerLevel level() {
        return this.level;
    }

    public void moveTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public double getEyeY() {
        return this.y + 1.62D;
    }

    /** The stand-in's players never turn their heads, so both rotations stay 0. */
    public float getXRot() {
        return 0.0F;
    }

    public float getYRot() {
        return 0.0F;
    }

    /** The stand-in world has no water and no damage. */
    public boolean isUnderWater() {
        return false;
    }

    public boolean isDeadOrDying() {
        return false;
    }
}
