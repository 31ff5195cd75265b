/*
 * Tells a client to show a gesture effect between two entities, identified by network entity ids,
 * with the effect chosen by kind.
 */
package com.zallabex.net.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C: визуальный эффект жеста {@code kind} от сущности {@code actorId}
 * к сущности {@code targetId}.
 */
public record GestureFxPayload(int kind, int actorId, int targetId) implements CustomPacketPayload {
    /**
     * PAT is the only kind constant declared here; the codec passes any other kind value through
     * unchecked.
     */
    public static final int PAT = 0;
    public static final Type<GestureFxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zallabex", "gesture_fx"));
    /**
     * All three ints are VarInts written in kind, actor, target order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GestureFxPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GestureFxPayload::kind,
            ByteBufCodecs.VAR_INT, GestureFxPayload::actorId,
            ByteBufCodecs.VAR_INT, GestureFxPayload::targetId,
            GestureFxPayload::new
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
