// Stand-in for NeoForge's PacketDistributor: picks the receivers of a payload and hands each to the host's sink.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    // Where payloads go; set by the host. Until then payloads are dropped.
    public interface Sink {
        // receiver null means the payload goes from the client to the server.
        void send(@Nullable ServerPlayer receiver, CustomPacketPayload payload);
    }

    @Nullable
    private static Sink sink;

    private PacketDistributor() {
    }

    public static void setSink(@Nullable Sink newSink) {
        sink = newSink;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(null, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(player, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            deliver(player, payload, payloads);
        }
    }

    // Every player in the entity's level, the entity itself included when it is a player.
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == entity.level()) {
                deliver(player, payload, payloads);
            }
        }
    }

    private static void deliver(@Nullable ServerPlayer receiver, CustomPacketPayload payload,
            CustomPacketPayload[] payloads) {
        Sink target = sink;
        if (target == null) {
            return;
        }
        target.send(receiver, payload);
        for (CustomPacketPayload extra : payloads) {
            target.send(receiver, extra);
        }
    }
}
