// Stand-in for NeoForge's FMLPaths: the game directory and its config directory, set by the stand-in server.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return this.relative.isEmpty() ? gameDir : gameDir.resolve(this.relative);
    }
}
