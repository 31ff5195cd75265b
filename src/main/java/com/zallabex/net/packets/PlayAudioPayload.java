/*
 * Declares the play_audio payload, a record with a single string, together with its type id and a
 * one-field codec. The server sends it, and the registration hands the string to
 * TTSPlayer.playFromServerPath.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: a spoken line to play, given as the audio's server-side path.
 */
public record PlayAudioPayload(String audioUrlPath) implements CustomPacketPayload {

    /**
     * The id zallabex:play_audio is the key that both sides use to match this payload to its
     * codec.
     */
    public static final CustomPacketPayload.Type<PlayAudioPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "play_audio"));

    /**
     * Encoding writes only audioUrlPath as UTF-8, and decoding passes the read string to the
     * constructor. Paths longer than the STRING_UTF8 codec's default length limit cannot be sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayAudioPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlayAudioPayload::audioUrlPath,
            PlayAudioPayload::new);

    /**
     * The network layer uses this TYPE to find the codec and handler registered for the payload.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
