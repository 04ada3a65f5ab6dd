// Stand-in for Minecraft's ListTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags; elements may be of mixed types (written wrapped in compounds, as the game does). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    public byte getId() { return TAG_LIST; }

    public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l);
    }

    private byte elementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return -1;
        }
        return type;
    }

    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        boolean mixed = type == -1;
        out.writeByte(mixed ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (mixed && !(t instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                wrap.write(out);
            } else {
                t.write(out);
            }
        }
    }

    static boolean isWrapper(CompoundTag c) { return c.size() == 1 && c.contains(""); }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override
    public void add(int index, Tag tag) { list.add(index, tag); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    @Override
    public int size() { return list.size(); }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    private Optional<Number> number(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<Float> getFloat(int i) { return number(i).map(Number::floatValue); }

    public float getFloatOr(int i, float d) { return getFloat(i).orElse(d); }

    @Override
    public boolean equals(Object o) { return this == o || (o instanceof ListTag l && list.equals(l.list)); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
