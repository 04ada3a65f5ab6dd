// Stand-in for Minecraft's StringTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    public byte getId() { return TAG_STRING; }

    public StringTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public Optional<String> asString() { return Optional.of(value); }

    /**
     * Always double quotes here; Minecraft's quoting may choose single quotes.
     */
    @Override
    public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
