package team.avion.mod;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;

public final class ModPermissions {
    private ModPermissions() {}

    /**
     * A level of 0 or less always passes without inspecting the source.
     */
    public static boolean isOperator(CommandSourceStack source, int level) {
        if (level <= 0) return true;
        try {
            // The method is looked up by reflection, so this builds against versions with and
            // without hasPermission(int).
            Method legacy = source.getClass().getMethod("hasPermission", int.class);
            return (Boolean) legacy.invoke(source, level);
        } catch (ReflectiveOperationException ignored) {
        }
        // Without hasPermission(int), fall back to the server's operator list.
        try {
            Object entity = source.getClass().getMethod("getEntity").invoke(source);
            // Sources without an entity are trusted.
            if (entity == null) return true;
            // A source that has an entity but no player, such as a non-player entity, is refused.
            Object player = source.getClass().getMethod("getPlayer").invoke(source);
            if (player == null) return false;
            Object server = source.getClass().getMethod("getServer").invoke(source);
            Object playerList = server.getClass().getMethod("getPlayerList").invoke(server);
            Object profile = player.getClass().getMethod("getGameProfile").invoke(player);
            // The first isOp overload that takes one argument decides the result. If no such
            // method exists, the check returns false.
            for (Method method : playerList.getClass().getMethods()) {
                if (method.getName().equals("isOp") && method.getParameterCount() == 1) {
                    return (Boolean) method.invoke(playerList, profile);
                }
            }
            return false;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // Any reflective failure after the legacy lookup, or an isOp overload that does not
            // take the profile, denies the permission.
            return false;
        }
    }
}
