// Stand-in for Minecraft's LongArrayTag: an array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) output.writeLong(v);
    }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    /**
     * Values print without their L suffix, giving [L;1,2] here where Minecraft's SNBT gives
     * [L;1L,2L].
     */
    @Override public String getAsString() { return "[L;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
