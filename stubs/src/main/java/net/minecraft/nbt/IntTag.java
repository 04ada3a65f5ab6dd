// Stand-in for Minecraft's IntTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * valueOf always builds a new tag here, whereas the game reuses cached tags for small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    public byte getId() { return TAG_INT; }

    public IntTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    public Number box() { return value; }

    @Override
    public String toString() { return String.valueOf(value) + ""; }
}
