package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: one Brain Server HTTP request for the client to perform
 * (method, path, timeout and body), identified by {@link #reqId()}.
 */
public record ThinkPayload(int reqId, String method, String path, int timeoutSec, String body) implements CustomPacketPayload {

    /** Maximum body length in characters. */
    public static final int BODY_MAX_CHARS = 1_000_000;

    public static final CustomPacketPayload.Type<ThinkPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "brain_think"));

    // Hand-rolled codec so the body can use its own length cap; method and path
    // use the default readUtf/writeUtf limit. A null body is sent as "".
    public static final StreamCodec<RegistryFriendlyByteBuf, ThinkPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ThinkPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads must follow the encode order exactly: reqId, method, path, timeoutSec,
                    // body. A mismatch misreads every later field.
                    return new ThinkPayload(
                            buf.readVarInt(),
                            buf.readUtf(),
                            buf.readUtf(),
                            buf.readVarInt(),
                            buf.readUtf(BODY_MAX_CHARS));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ThinkPayload p) {
                    buf.writeVarInt(p.reqId());
                    buf.writeUtf(p.method());
                    buf.writeUtf(p.path());
                    buf.writeVarInt(p.timeoutSec());
                    // The body is written with the same BODY_MAX_CHARS cap the decoder reads with.
                    // A body longer than 1,000,000 characters fails to encode rather than reaching
                    // the client.
                    buf.writeUtf(p.body() == null ? "" : p.body(), BODY_MAX_CHARS);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
