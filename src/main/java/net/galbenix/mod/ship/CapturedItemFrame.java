/*
 * Holds a snapshot of an item frame: its position relative to some origin, its facing, the item
 * shown, its rotation and its glow flag. toNbt and fromNbt turn it into NBT and back. The item
 * goes through the registry-aware ItemStack codec, and every other field is stored as a plain
 * value.
 */
package net.galbenix.mod.ship;

import com.mojang.serialization.DataResult;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record CapturedItemFrame(Vec3 relPos, Direction facing, ItemStack stack, int rotation, boolean glow)
{
    public CompoundTag toNbt(RegistryAccess registries)
    {
        CompoundTag nbt = new CompoundTag();
        nbt.putDouble("x", relPos.x);
        nbt.putDouble("y", relPos.y);
        nbt.putDouble("z", relPos.z);
        nbt.putString("facing", facing.getName());
        nbt.putInt("rot", rotation);
        nbt.putBoolean("glow", glow);
        // An empty stack writes no "item" key, and fromNbt reads a missing key back as EMPTY.
        if (!stack.isEmpty())
        {
            DataResult<Tag> encoded = ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack);
            // If encoding fails, the item is dropped without an error, and the frame is still
            // saved empty.
            encoded.result().ifPresent(el -> nbt.put("item", el));
        }
        return nbt;
    }

    public static CapturedItemFrame fromNbt(CompoundTag nbt, RegistryAccess registries)
    {
        // Missing keys fall back to defaults: position zero, facing north, rotation 0 and no glow.
        Vec3 pos = new Vec3(nbt.getDoubleOr("x", 0.0), nbt.getDoubleOr("y", 0.0), nbt.getDoubleOr("z", 0.0));
        Direction facing = Direction.byName(nbt.getStringOr("facing", "north"));
        // byName returns null for an unknown name, so a bad facing string becomes NORTH.
        if (facing == null) facing = Direction.NORTH;
        int rot = nbt.getIntOr("rot", 0);
        boolean glow = nbt.getBooleanOr("glow", false);
        ItemStack stack = ItemStack.EMPTY;
        Tag itemNbt = nbt.get("item");
        if (itemNbt != null)
        {
            // A failed parse gives EMPTY rather than an error.
            stack = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), itemNbt)
                .result().orElse(ItemStack.EMPTY);
        }
        return new CapturedItemFrame(pos, facing, stack, rot, glow);
    }
}
