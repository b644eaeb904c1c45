// Stand-in for Plasmo Voice's AddonInitializer: what the addons loader calls on an addon.
package su.plo.voice.api.addon;

public interface AddonInitializer {
    void onAddonInitialize();

    void onAddonShutdown();
}
