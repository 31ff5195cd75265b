// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection (channels, players, commands).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    /** Payload channels the server knows. */
    private final Set<ResourceLocation> channels;
    /** Tab-list entries by player id. */
    private final Map<UUID, PlayerInfo> playerInfoMap;
    /** Where typed commands go: the server runs them as this player. */
    private final Consumer<String> commandSink;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, Set<ResourceLocation> channels,
                                Map<UUID, PlayerInfo> playerInfoMap, Consumer<String> commandSink) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.channels = channels;
        this.playerInfoMap = playerInfoMap;
        this.commandSink = commandSink;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    /** Where other packets for the server go (set by the launcher); none set: dropped. */
    private Consumer<Packet<?>> packetSink = packet -> { };

    public void setPacketSink(Consumer<Packet<?>> packetSink) {
        this.packetSink = packetSink;
    }

    public void send(Packet<?> packet) {
        packetSink.accept(packet);
    }

    /** A command as typed after the slash. */
    public void sendCommand(String command) {
        // Hands the text to the sink; Minecraft's listener sends a chat-command packet to the
        // server instead.
        commandSink.accept(command);
    }
}
