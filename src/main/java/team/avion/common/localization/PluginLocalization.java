package team.avion.common.localization;

import java.util.Locale;

/**
 * Turns the config.lang setting into the code of a bundled message file.
 */
public final class PluginLocalization {
    private PluginLocalization() {}

    /**
     * "system", blank or null follow the JVM's language; a code with a bundle is kept; anything
     * else falls back to English.
     */
    public static String resolveConfiguredLanguage(final String configured) {
        if (configured == null || configured.isBlank() || configured.trim().equalsIgnoreCase("system")) {
            return resolveSystemLanguage();
        }
        final String code = configured.trim().toLowerCase(Locale.ROOT);
        return Language.exists(code) ? code : "en";
    }

    public static String resolveSystemLanguage() {
        final String code = Locale.getDefault().getLanguage();
        return !code.isEmpty() && Language.exists(code) ? code : "en";
    }
}
