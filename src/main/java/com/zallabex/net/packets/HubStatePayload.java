/*
 * Carries a snapshot of hub state: presence, expedition flag, follow, quiet, chatty, combat and
 * build modes, commission flag and summary, display name, build progress and an undo count. The
 * hand-written codec writes twelve fields and reads them back straight into the constructor. For
 * that reason the write order in encode must match the record's component order exactly.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HubStatePayload(boolean present, boolean virtualExpedition, int followMode, boolean quiet, int chatty, int combatMode, boolean hasCommission, String commissionSummary, String displayName, int buildMode, String buildProgress,
                              int undoCount) implements CustomPacketPayload {
    public static final Type<HubStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "hub_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HubStatePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public HubStatePayload decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so these reads follow the record's component
            // order; booleans take one byte, ints are VarInts and strings are length-prefixed
            // UTF-8.
            return new HubStatePayload(
                    buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readUtf(), buf.readVarInt()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, HubStatePayload payload) {
            buf.writeBoolean(payload.present);
            buf.writeBoolean(payload.virtualExpedition);
            buf.writeVarInt(payload.followMode);
            buf.writeBoolean(payload.quiet);
            buf.writeVarInt(payload.chatty);
            buf.writeVarInt(payload.combatMode);
            buf.writeBoolean(payload.hasCommission);
            buf.writeUtf(payload.commissionSummary);
            buf.writeUtf(payload.displayName);
            buf.writeVarInt(payload.buildMode);
            buf.writeUtf(payload.buildProgress);
            buf.writeVarInt(payload.undoCount);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
