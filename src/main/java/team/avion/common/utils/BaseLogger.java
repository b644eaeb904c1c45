package team.avion.common.utils;

import net.kyori.adventure.text.Component;

import team.avion.common.localization.Language;

/**
 * A loader's log output. Localised lines use the language the subclass reports, English when it
 * reports none.
 */
public abstract class BaseLogger {
    protected abstract String language();

    public abstract void log(Component msg);

    public abstract void info(String msg);

    public abstract void warn(String msg);

    public abstract void error(String msg);

    public abstract void debug(String msg);

    /**
     * Warns with the message for key, its placeholder (for example $error) replaced by value.
     */
    public void warnLocalized(final String key, final String placeholder, final String value) {
        this.warn(Language.getMessage(this.language(), key).replace(placeholder, String.valueOf(value)));
    }
}
