/*
 * Carries an action code and one integer argument over the hub_action channel; the payload itself
 * gives no meaning to either value.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HubActionPayload(int action, int arg) implements CustomPacketPayload {
    public static final Type<HubActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "hub_action"));
    /**
     * Both values are VarInts, action first, and any int value is accepted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HubActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HubActionPayload::action,
            ByteBufCodecs.VAR_INT, HubActionPayload::arg,
            HubActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
