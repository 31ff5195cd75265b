// Stand-in for Minecraft's ByteArrayTag: an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Bytes print without suffix, e.g. [B;1,2], where Minecraft's SNBT gives [B;1B,2B].
     */
    @Override public String getAsString() { return "[B;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
