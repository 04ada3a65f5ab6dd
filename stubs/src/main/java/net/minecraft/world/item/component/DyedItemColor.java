// Stand-in for Minecraft's DyedItemColor (net.minecraft.world.item.component), written from the mod's callers.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

/** A stack's dyed colour, as RGB. */
public record DyedItemColor(int rgb) {
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb);
}
