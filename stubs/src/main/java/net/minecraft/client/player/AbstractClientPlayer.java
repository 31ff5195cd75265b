// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it; game mode from its tab-list entry.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin with yaw zero; Minecraft's AbstractClientPlayer uses the level's
        // shared spawn position and angle.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    @Nullable
    protected PlayerInfo getPlayerInfo() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    @Override
    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }
}
