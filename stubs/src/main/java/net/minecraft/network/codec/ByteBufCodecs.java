// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs over a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(ByteBuf buf) { return buf.readBoolean(); }
        @Override public void encode(ByteBuf buf, Boolean value) { buf.writeBoolean(value); }
    };

    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(ByteBuf buf) { return VarInt.read(buf); }
        @Override public void encode(ByteBuf buf, Integer value) { VarInt.write(buf, value); }
    };

    StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override public Long decode(ByteBuf buf) { return VarLong.read(buf); }
        @Override public void encode(ByteBuf buf, Long value) { VarLong.write(buf, value); }
    };

    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(ByteBuf buf) { return Utf8String.read(buf, maxLength); }
            @Override public void encode(ByteBuf buf, String value) { Utf8String.write(buf, value, maxLength); }
        };
    }
}
