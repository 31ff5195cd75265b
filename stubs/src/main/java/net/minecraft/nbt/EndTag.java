// Stand-in for Minecraft's EndTag: the terminator of a compound and the type of an empty list.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public void write(DataOutput output) {}
    @Override public byte getId() { return TAG_END; }
    @Override public EndTag copy() { return this; }
    @Override public String getAsString() { return "END"; }
    @Override public String toString() { return getAsString(); }
}
