// Stand-in for Minecraft's PlayerInfo: a tab-list entry (profile and game mode) for a player on the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    /**
     * enforcesSecureChat is dropped here, while Minecraft's PlayerInfo stores it.
     */
    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
