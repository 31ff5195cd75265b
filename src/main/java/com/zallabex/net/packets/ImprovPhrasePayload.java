/*
 * Carries an int array on the improv_phrase channel, sent as a VarInt length followed by the
 * values as VarInts.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Импровизационная фраза, упакованная в один плоский массив {@code rows}.
 */
public record ImprovPhrasePayload(int[] rows) implements CustomPacketPayload {
    /** Верхний предел длины массива при чтении. */
    private static final int MAX_VALUES = 512;

    public static final Type<ImprovPhrasePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "improv_phrase"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ImprovPhrasePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ImprovPhrasePayload decode(RegistryFriendlyByteBuf buf) {
            // readVarIntArray with MAX_VALUES rejects an incoming array longer than 512 values
            // instead of allocating it.
            return new ImprovPhrasePayload(buf.readVarIntArray(MAX_VALUES));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ImprovPhrasePayload payload) {
            // The full array is written with no cap, so rows must hold 512 values or fewer for the
            // receiver's decode to accept it.
            buf.writeVarIntArray(payload.rows);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
