// Stand-in for Minecraft's LongTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    /**
     * valueOf always builds a new tag here, whereas the game reuses cached tags for small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    public byte getId() { return TAG_LONG; }

    public LongTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    public Number box() { return value; }

    @Override
    public String toString() { return String.valueOf(value) + "L"; }
}
