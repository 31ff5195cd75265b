// Stand-in for Minecraft's PlayerList: the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/**
 * Only the server is taken here; Minecraft's constructor also takes registries, player storage and
 * a player limit.
 */
public abstract class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }
}
