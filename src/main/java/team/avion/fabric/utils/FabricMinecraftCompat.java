/*
 * Turns a player's dimension resource key into a bare identifier by parsing the key's string form.
 */
package team.avion.fabric.utils;

import net.minecraft.server.level.ServerPlayer;

public final class FabricMinecraftCompat {
    private FabricMinecraftCompat() {
    }

    public static String dimensionId(ServerPlayer player) {
        // Extracts the location part from the resource key's string form, e.g. "... / minecraft:overworld]"
        String key = player.level().dimension().toString();
        int separator = key.lastIndexOf(" / ");
        if (separator >= 0) {
            key = key.substring(separator + 3);
        }
        // Strips any run of trailing brackets. When " / " is absent, the whole string is kept
        // apart from these brackets.
        while (key.endsWith("]") || key.endsWith(")")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }
}
