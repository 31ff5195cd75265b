/*
 * Carries a build confirmation request from the server to the client: an id, blueprint name, size,
 * origin, facing, timeout in ticks and a list of demolition lines as chat components. The
 * hand-written codec writes the fields in a fixed order and caps the list at MAX_DEMOLISH_LINES,
 * so encode and decode must keep the same order. The requestId comes back in
 * BuildConfirmReplyPayload.
 */
package com.zallabex.net.packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C: запрос «Строить здесь?» со списком того, что будет снесено
 * (не больше {@link #MAX_DEMOLISH_LINES} строк). Ответ — {@link BuildConfirmReplyPayload}.
 */
public record BuildConfirmPayload(long requestId, String blueprintName,
                                   int sizeX, int sizeY, int sizeZ,
                                   int originX, int originY, int originZ,
                                   int facing, int timeoutTicks,
                                   List<Component> demolish) implements CustomPacketPayload {
    /**
     * Cap applied on both sides: encode writes at most this many lines and decode reads at most
     * this many, so a list of 12 is sent as its first 9.
     */
    public static final int MAX_DEMOLISH_LINES = 9;

    public static final Type<BuildConfirmPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "build_confirm"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildConfirmPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BuildConfirmPayload decode(RegistryFriendlyByteBuf buf) {
            // requestId is a fixed eight-byte long, while the size, origin, facing and timeout
            // ints are VarInts, which take more bytes for negative values such as a negative
            // originY.
            long requestId = buf.readLong();
            String name = buf.readUtf();
            int sx = buf.readVarInt();
            int sy = buf.readVarInt();
            int sz = buf.readVarInt();
            int ox = buf.readVarInt();
            int oy = buf.readVarInt();
            int oz = buf.readVarInt();
            int facing = buf.readVarInt();
            int timeout = buf.readVarInt();
            int count = Math.min(buf.readVarInt(), MAX_DEMOLISH_LINES);
            List<Component> lines = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                lines.add(ComponentSerialization.STREAM_CODEC.decode(buf));
            }
            // List.copyOf makes the demolish list unmodifiable for whoever handles the decoded
            // payload.
            return new BuildConfirmPayload(requestId, name, sx, sy, sz, ox, oy, oz, facing, timeout, List.copyOf(lines));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, BuildConfirmPayload payload) {
            buf.writeLong(payload.requestId);
            buf.writeUtf(payload.blueprintName);
            buf.writeVarInt(payload.sizeX);
            buf.writeVarInt(payload.sizeY);
            buf.writeVarInt(payload.sizeZ);
            buf.writeVarInt(payload.originX);
            buf.writeVarInt(payload.originY);
            buf.writeVarInt(payload.originZ);
            buf.writeVarInt(payload.facing);
            buf.writeVarInt(payload.timeoutTicks);
            // The clamped count goes before the lines so the decoder knows how many components
            // follow.
            int count = Math.min(payload.demolish.size(), MAX_DEMOLISH_LINES);
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                ComponentSerialization.STREAM_CODEC.encode(buf, payload.demolish.get(i));
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
