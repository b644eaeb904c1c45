// Stand-in for Plasmo Voice's addons loader: takes an @Addon object, injects the voice server and initializes it.
package su.plo.voice.api.addon;

public interface AddonsLoader {
    void load(Object addon);
}
