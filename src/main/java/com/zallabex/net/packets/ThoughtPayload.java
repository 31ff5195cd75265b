package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: one chunk of a think response, identified by
 * {@code reqId}, with a {@code status}, the chunk index and the total count.
 */
public record ThoughtPayload(int reqId,
                             int status,
                             int idx,
                             int total,
                             byte[] chunk) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ThoughtPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "brain_thought"));

    /** Max raw bytes per chunk. */
    public static final int CHUNK_BYTES = 30_000;

    /**
     * Read cap for the decoded byte array, slightly above {@link #CHUNK_BYTES}.
     */
    public static final int CHUNK_READ_MAX = 32_000;

    // The decoder reads the chunk with an explicit size cap; a null chunk is
    // encoded as an empty array.
    public static final StreamCodec<RegistryFriendlyByteBuf, ThoughtPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ThoughtPayload decode(RegistryFriendlyByteBuf buf) {
                    // Fields are read in encode order. The chunk length is checked against
                    // CHUNK_READ_MAX, so a declared length above 32,000 bytes fails decoding
                    // instead of allocating that array.
                    return new ThoughtPayload(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readByteArray(CHUNK_READ_MAX));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ThoughtPayload p) {
                    buf.writeVarInt(p.reqId());
                    buf.writeVarInt(p.status());
                    buf.writeVarInt(p.idx());
                    buf.writeVarInt(p.total());
                    // This write has no cap of its own. The sender must split a response into
                    // pieces of at most CHUNK_BYTES, or the server rejects the chunk. For example,
                    // a 70,000-byte response becomes total 3 chunks of 30,000, 30,000 and 10,000
                    // bytes.
                    buf.writeByteArray(p.chunk() == null ? new byte[0] : p.chunk());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
