/*
 * Asks a client whether to accept a gesture from a named sender, with a gesture kind, an id to
 * echo in the answer and a timeout in ticks.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C: запрос на жест от {@code fromName}; ответ — {@link GestureAnswerPayload}.
 */
public record GestureAskPayload(long requestId, String fromName, int kind, int timeoutTicks) implements CustomPacketPayload {
    public static final Type<GestureAskPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "gesture_ask"));
    /**
     * The id is written as VAR_LONG, as in GestureAnswerPayload. The order of this list is the
     * wire order: id, name, kind, then timeout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GestureAskPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, GestureAskPayload::requestId,
            ByteBufCodecs.STRING_UTF8, GestureAskPayload::fromName,
            ByteBufCodecs.VAR_INT, GestureAskPayload::kind,
            ByteBufCodecs.VAR_INT, GestureAskPayload::timeoutTicks,
            GestureAskPayload::new
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
