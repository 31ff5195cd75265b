// Stand-in for Minecraft's ServerPlayer: the server side of a connected player (game mode, respawn point, messages).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // A dead player stays in the world on the death screen until respawned (the stand-in has no respawn).
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    // ---- messages: what the player would see, one printed line each ----

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        // A second player's messages show whose screen they are on.
        String whose = server.getSingleplayerProfile() == null || server.isSingleplayerOwner(getGameProfile()) ? "" : getGameProfile().getName() + " ";
        // Printed to standard output; the real player sends a chat packet over its connection.
        System.out.println((overlay ? "[" + whose + "actionbar] " : "[" + whose + "system] ") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean acceptsSuccess() {
        // Always true here; the real player checks the sendCommandFeedback game rule.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // ---- respawn point ----

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        this.respawnPosition = pos;
        // Angle, forced and sendMessage are ignored; the real player stores the first two and may
        // tell the player the spawn was set.
        this.respawnDimension = pos != null ? dimension : Level.OVERWORLD;
    }

    // ---- menus ----

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            // Sends no close packet, unlike the real closeContainer.
            doCloseContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        if (connection != null && menu.getType() != null) {
            connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        }
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    // The server's side of closing a menu (its screen was closed on the client, or another menu opens).
    public void doCloseContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
        }
        containerMenu = null;
    }

    // ---- teleport ----

    // Players keep their object across levels: leave the old level, join the new one.
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (isSleeping()) {
            stopSleeping();
        }
        if (level != level()) {
            stopRiding();
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this));
        } else {
            // Moves the player directly with no position packet, and the relative rotation flags
            // are ignored; the real player teleports through its connection.
            moveTo(relative.contains(RelativeMovement.X) ? getX() + x : x, relative.contains(RelativeMovement.Y) ? getY() + y : y,
                    relative.contains(RelativeMovement.Z) ? getZ() + z : z, yRot, xRot);
        }
        setYHeadRot(yRot);
        return true;
    }
}
