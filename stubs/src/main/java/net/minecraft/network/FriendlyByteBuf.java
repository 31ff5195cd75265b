// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with VarInt, string and array helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf extends DelegatingByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String string) {
        return writeUtf(string, DEFAULT_MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String string, int maxLength) {
        Utf8String.write(source, string, maxLength);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            // Minecraft throws DecoderException for an oversized array, not IllegalStateException,
            // so code catching that decoder error will miss this stub's failure; readVarIntArray
            // is the same.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }
}
