/*
 * Implements BaseLogger on one SLF4J logger named "VoiceCraft.Java". Adventure components are
 * flattened to plain text and logged at info level.
 */
package team.avion.fabric.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.avion.common.utils.BaseLogger;
import team.avion.fabric.VoiceCraftJava;

public final class FabricLogger extends BaseLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("VoiceCraft.Java");

    @Override
    protected String language() {
        final VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Gives null when getInstance has no plugin, instead of failing.
        return plugin == null ? null : plugin.getLanguage();
    }

    @Override
    public void log(Component msg) {
        this.info(PlainTextComponentSerializer.plainText().serialize(msg));
    }

    @Override
    public void info(String msg) {
        LOGGER.info(msg);
    }

    @Override
    public void warn(String msg) {
        LOGGER.warn(msg);
    }

    @Override
    public void error(String msg) {
        LOGGER.error(msg);
    }

    @Override
    public void debug(String msg) {
        final VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Debug output needs both a plugin instance and config.debug set to true, checked on every
        // call; the SLF4J logger's own debug level still applies after that.
        if (plugin != null && plugin.getConfig().getBoolean("config.debug", false)) {
            LOGGER.debug(msg);
        }
    }
}
