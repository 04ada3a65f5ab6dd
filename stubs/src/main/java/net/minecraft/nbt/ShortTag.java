// Stand-in for Minecraft's ShortTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always allocates here; Minecraft reuses cached small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    public byte getId() { return TAG_SHORT; }

    public ShortTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    public Number box() { return value; }

    @Override
    public String toString() { return String.valueOf(value) + "s"; }
}
