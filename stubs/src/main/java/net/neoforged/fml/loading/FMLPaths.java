// Stand-in for FML's FMLPaths: the game directory and the folders below it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolutePath;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    // Called by the loader with the game directory before mods load.
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths path : values()) {
            path.absolutePath = gameDir.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        // This stub falls back to the working directory; FML's get only returns the stored path.
        if (absolutePath == null) {
            loadAbsolutePaths(Paths.get("."));
        }
        return absolutePath;
    }
}
