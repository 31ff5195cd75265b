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
        // Creative and spectator players fly and take no ordinary damage; creative builds instantly.
        boolean creative = gameMode == GameType.CREATIVE;
        boolean spectator = gameMode == GameType.SPECTATOR;
        // Leaves flying alone and sends nothing; the real switch makes spectators fly and sends
        // the abilities.
        player.getAbilities().invulnerable = creative || spectator;
        player.getAbilities().mayfly = creative || spectator;
        player.getAbilities().instabuild = creative;
        return true;
    }
}
