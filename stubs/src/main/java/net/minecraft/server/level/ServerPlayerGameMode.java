// Stand-in for Minecraft's ServerPlayerGameMode: which game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameMode) {
        if (gameMode == gameModeForPlayer) {
            return false;
        }
        this.gameModeForPlayer = gameMode;
        return true;
    }
}
