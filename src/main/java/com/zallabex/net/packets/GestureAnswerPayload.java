/*
 * Carries the client's accept or decline of a gesture request to the server, keyed by the
 * request's id.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C→S: ответ на {@link GestureAskPayload}.
 */
public record GestureAnswerPayload(long requestId, boolean accept) implements CustomPacketPayload {
    public static final Type<GestureAnswerPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "gesture_answer"));
    /**
     * composite encodes the fields in listed order; the id uses VAR_LONG, so small ids take fewer
     * than eight bytes, unlike the fixed long in the build reply.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GestureAnswerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, GestureAnswerPayload::requestId,
            ByteBufCodecs.BOOL, GestureAnswerPayload::accept,
            GestureAnswerPayload::new
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
