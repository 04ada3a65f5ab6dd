// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    public byte getId() { return TAG_DOUBLE; }

    public DoubleTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    public Number box() { return value; }

    @Override
    public String toString() { return String.valueOf(value) + "d"; }
}
