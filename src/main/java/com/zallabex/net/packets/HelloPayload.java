/*
 * Carries a greeting made of one flag and four strings over the brain_hello channel. A composite
 * codec encodes the record's components as one boolean followed by four UTF-8 strings, in declared
 * order.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HelloPayload(boolean koaAlive, String name, String appearanceId, String uiLang, String modVersion) implements CustomPacketPayload {
    public static final Type<HelloPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "brain_hello"));
    /**
     * STRING_UTF8 prefixes each string with its length, so an empty name or version still costs a
     * length byte, and the strings are read back in this exact order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HelloPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, HelloPayload::koaAlive,
            ByteBufCodecs.STRING_UTF8, HelloPayload::name,
            ByteBufCodecs.STRING_UTF8, HelloPayload::appearanceId,
            ByteBufCodecs.STRING_UTF8, HelloPayload::uiLang,
            ByteBufCodecs.STRING_UTF8, HelloPayload::modVersion,
            HelloPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
