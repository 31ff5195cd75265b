/*
 * An empty message on the hub_query channel: its arrival alone is the signal, since it carries no
 * fields.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HubQueryPayload() implements CustomPacketPayload {
    public static final Type<HubQueryPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "hub_query"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HubQueryPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public HubQueryPayload decode(RegistryFriendlyByteBuf buf) {
            // Nothing is read, so each decode returns a fresh instance; all instances are equal
            // because the record has no components.
            return new HubQueryPayload();
        }

        // Writes zero bytes; the payload type alone identifies the message.
        @Override
        public void encode(RegistryFriendlyByteBuf buf, HubQueryPayload payload) {
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
