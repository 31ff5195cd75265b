// Stand-in for Minecraft's IntTag: a single int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Every call builds a new tag here, while Minecraft reuses cached tags for small values, so
     * identity comparisons can differ.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeInt(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public String getAsString() { return data + ""; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
