// Stand-in for Minecraft's ItemStackWithSlot (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** One saved slot: its index and its stack. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BYTE.fieldOf("Slot").forGetter(s -> (byte) s.slot()),
            ItemStack.MAP_CODEC.forGetter(ItemStackWithSlot::stack)
    ).apply(i, (slot, stack) -> new ItemStackWithSlot(slot & 0xFF, stack)));
}
