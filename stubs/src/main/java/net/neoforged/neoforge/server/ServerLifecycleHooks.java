// Stand-in for NeoForge's ServerLifecycleHooks: remembers the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class ServerLifecycleHooks {
    @Nullable
    private static MinecraftServer currentServer;

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    // Called by the host when a server is about to start.
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    // Called by the host once the server has stopped.
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) {
            currentServer = null;
        }
    }
}
