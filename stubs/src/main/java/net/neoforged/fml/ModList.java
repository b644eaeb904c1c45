// Stand-in for NeoForge's ModList: which mod ids count as loaded, set by the stand-in server.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());

    private final Set<String> loaded;

    public ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return current;
    }

    public static void set(ModList list) {
        current = list;
    }

    public boolean isLoaded(String modId) {
        return this.loaded.contains(modId);
    }
}
