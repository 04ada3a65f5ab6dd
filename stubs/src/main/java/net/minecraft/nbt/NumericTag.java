// Stand-in for Minecraft's NumericTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
