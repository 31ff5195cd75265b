/*
 * Declares the player_bond payload, a record of five fields sent from server to client, along with
 * its type id and codec. The codec fixes the wire layout: four VarInt fields and one boolean, in
 * record order. The registration passes each decoded record to PlayerBonds.clientSet.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: one player-bond event, applied on the client by
 * {@code PlayerBonds.clientSet}.
 */
public record PlayerBondPayload(int playerId, int kind, int otherId, boolean vehicle, int side) implements CustomPacketPayload {

    /**
     * zallabex:player_bond must be identical on both sides for the packet to be matched.
     */
    public static final CustomPacketPayload.Type<PlayerBondPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "player_bond"));

    /**
     * Wire order is playerId, kind, otherId, vehicle, side, and decoding reads them back in that
     * order into the constructor. A VarInt takes fewer bytes for small non-negative values: an id
     * of 5 takes one byte, while any negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerBondPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PlayerBondPayload::playerId,
            ByteBufCodecs.VAR_INT, PlayerBondPayload::kind,
            ByteBufCodecs.VAR_INT, PlayerBondPayload::otherId,
            ByteBufCodecs.BOOL, PlayerBondPayload::vehicle,
            ByteBufCodecs.VAR_INT, PlayerBondPayload::side,
            PlayerBondPayload::new);

    /**
     * Returns the shared TYPE so the packet is routed to the codec registered for it.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
