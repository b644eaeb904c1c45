/*
 * Builds the /voice command tree on a Brigadier dispatcher, sends each subcommand to the mod
 * object, and reports the outcome to the sender as a localized chat message. Every node is gated
 * through the supplied PermissionResolver with a permission node and an operator level, so access
 * depends on that resolver. Executors return 1 when the mod call succeeds and 0 otherwise, while
 * reload and disconnect always return 1.
 */
package team.avion.mod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import team.avion.common.localization.Language;

public final class ModCommandRegistrar {
    private ModCommandRegistrar() {}

    public static void register(
        CommandDispatcher<CommandSourceStack> dispatcher,
        AbstractVoiceCraftMod plugin,
        PermissionResolver permissions
    ) {
        // The root requires "voice.cmd" at level 0, and each child adds its own requirement, so a
        // sender needs both to run a subcommand.
        dispatcher.register(Commands.literal("voice")
            .requires(source -> permissions.has(source, "voice.cmd", 0))
            .then(Commands.literal("reload")
                .requires(source -> permissions.has(source, "voice.reload", 2))
                .executes(context -> {
                    // reload runs before send, so the confirmation is looked up in the language
                    // the mod holds after reloading.
                    plugin.reload();
                    send(plugin, context.getSource(), "commands.reload");
                    return 1;
                }))
            .then(Commands.literal("disconnect")
                .requires(source -> permissions.has(source, "voice.disconnect", 2))
                .executes(context -> {
                    plugin.disconnect("Disconnection Request.");
                    send(plugin, context.getSource(), "commands.disconnect.disconnecting");
                    return 1;
                }))
            .then(Commands.literal("reconnect")
                .requires(source -> permissions.has(source, "voice.reconnect", 2))
                .executes(context -> reconnect(plugin, context.getSource(), false))
                .then(Commands.argument("force", StringArgumentType.word())
                    .executes(context -> reconnect(plugin, context.getSource(), Boolean.parseBoolean(StringArgumentType.getString(context, "force"))))))
            .then(Commands.literal("connect")
                .requires(source -> permissions.has(source, "voice.connect", 2))
                .then(Commands.argument("host", StringArgumentType.word())
                    .then(Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                        .then(Commands.argument("token", StringArgumentType.word())
                            .executes(context -> {
                                // The argument types already limit the port to 1..65535 and keep
                                // host and token to single words without spaces.
                                boolean active = plugin.connect(
                                    StringArgumentType.getString(context, "host"),
                                    IntegerArgumentType.getInteger(context, "port"),
                                    StringArgumentType.getString(context, "token")
                                );
                                send(plugin, context.getSource(), active ? "plugin-connect-connected" : "plugin-connect-failed");
                                return active ? 1 : 0;
                            })))))
            .then(Commands.literal("bind")
                .requires(source -> permissions.has(source, "voice.bind", 0))
                .then(Commands.argument("key", IntegerArgumentType.integer(0))
                    .executes(context -> {
                        // The player comes from the command source and goes to bind unchanged; the
                        // key must be zero or greater by its argument type.
                        ServerPlayer player = context.getSource().getPlayer();
                        boolean bound = plugin.bind(IntegerArgumentType.getInteger(context, "key"), player);
                        send(plugin, context.getSource(), bound ? "commands.bind.binded" : "commands.bind.failed");
                        return bound ? 1 : 0;
                    })))
            .then(Commands.literal("bindfake")
                .requires(source -> permissions.has(source, "voice.bindfake", 2))
                .then(Commands.argument("key", IntegerArgumentType.integer(0))
                    .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> {
                            // Unlike bind, this needs level 2 and takes a name instead of the
                            // sender's player, but it uses the same reply keys.
                            boolean bound = plugin.bindFake(
                                IntegerArgumentType.getInteger(context, "key"),
                                StringArgumentType.getString(context, "name")
                            );
                            send(plugin, context.getSource(), bound ? "commands.bind.binded" : "commands.bind.failed");
                            return bound ? 1 : 0;
                        }))))
        );
    }

    /**
     * force is false when the argument is omitted, and Boolean.parseBoolean yields true only for
     * "true" in any case, so "yes" or "1" also reconnect without force.
     */
    private static int reconnect(AbstractVoiceCraftMod plugin, CommandSourceStack source, boolean force) {
        // The connecting notice goes out before the reconnect call, so it reaches the sender ahead
        // of the result message.
        send(plugin, source, "plugin-connect-connecting");
        boolean active = plugin.reconnect(force);
        send(plugin, source, active ? "plugin-connect-connected" : "plugin-connect-failed");
        return active ? 1 : 0;
    }

    /**
     * The text is looked up inside the supplier from the mod's current language; false sends the
     * reply only to this source instead of also broadcasting it to operators.
     */
    private static void send(AbstractVoiceCraftMod plugin, CommandSourceStack source, String key) {
        source.sendSuccess(
            () -> Component.literal(Language.getMessage(plugin.getLanguage(), key)),
            false
        );
    }

    /**
     * The int is the operator level paired with each node in register: 0 for the root and bind, 2
     * for the rest.
     */
    @FunctionalInterface
    public interface PermissionResolver {
        boolean has(CommandSourceStack source, String permission, int operatorLevel);
    }
}
