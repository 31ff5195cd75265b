/*
 * Carries the client's yes or no answer to a build confirmation back to the server, matched by
 * requestId. The hand-written codec writes the id as a fixed eight-byte long followed by one
 * boolean byte.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C→S: ответ игрока на {@link BuildConfirmPayload}.
 */
public record BuildConfirmReplyPayload(long requestId, boolean accept) implements CustomPacketPayload {
    public static final Type<BuildConfirmReplyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "build_confirm_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildConfirmReplyPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BuildConfirmReplyPayload decode(RegistryFriendlyByteBuf buf) {
            // Fields are read in the same order encode writes them, id then accept; changing the
            // order on only one side would break decoding.
            return new BuildConfirmReplyPayload(buf.readLong(), buf.readBoolean());
        }
        @Override
        public void encode(RegistryFriendlyByteBuf buf, BuildConfirmReplyPayload payload) {
            buf.writeLong(payload.requestId);
            buf.writeBoolean(payload.accept);
        }
    };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
