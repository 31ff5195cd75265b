// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The given stream is left open here, whereas Minecraft's readCompressed closes its
        // wrapper, and with it the caller's stream, when reading ends.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    // A root is one named tag: type byte, name, payload. The root must be a compound.
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) throw new IOException("Root tag is an end tag");
        in.readUTF();
        // Payload read errors propagate here as the plain IOException, where Minecraft wraps them
        // in a crash-report runtime exception.
        Tag tag = readPayload(type, in, accounter, 0);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                accounter.accountBytes(24L + n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                accounter.accountBytes(36L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                accounter.accountBytes(37L + 4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 1 << 16));
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND: {
                accounter.accountBytes(48);
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accounter.accountBytes(36);
                    map.put(key, readPayload(t, in, accounter, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                accounter.accountBytes(24L + 4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                accounter.accountBytes(24L + 8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
