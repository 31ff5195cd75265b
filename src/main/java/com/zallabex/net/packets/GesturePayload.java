/*
 * Sent by the client to name the gesture it performs and the entity it targets, as two ints.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C→S: gesture {@code gesture} aimed at entity {@code targetId}.
 */
public record GesturePayload(int gesture, int targetId) implements CustomPacketPayload {
    public static final Type<GesturePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "gesture"));
    /**
     * Both fields are VarInts, gesture first; the codec does no range check on either value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GesturePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GesturePayload::gesture,
            ByteBufCodecs.VAR_INT, GesturePayload::targetId,
            GesturePayload::new
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
