// Stand-in for Minecraft's NumericTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
