// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    public byte getElementType() {
        return type;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    public int getInt(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag) return tag.getAsInt();
        return 0;
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    private void checkType(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END || list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override
    public String getAsString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }

    @Override public String toString() { return getAsString(); }
}
