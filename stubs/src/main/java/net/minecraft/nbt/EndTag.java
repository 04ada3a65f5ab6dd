// Stand-in for Minecraft's EndTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    public byte getId() { return TAG_END; }

    public EndTag copy() { return this; }

    public void write(DataOutput out) {}

    @Override
    public String toString() { return "END"; }
}
