/*
 * Holds a snapshot of a painting: its relative position, facing, variant id and size in blocks.
 * toNbt and fromNbt convert it to NBT and back using short plain keys. fromNbt replaces unusable
 * values with fixed defaults.
 */
package net.galbenix.mod.ship;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CapturedPainting(Vec3 relPos, Direction facing, Identifier variantId, int widthBlocks, int heightBlocks)
{
    public CompoundTag toNbt()
    {
        CompoundTag nbt = new CompoundTag();
        nbt.putDouble("x", relPos.x);
        nbt.putDouble("y", relPos.y);
        nbt.putDouble("z", relPos.z);
        nbt.putString("facing", facing.getName());
        // The variant is stored as a "namespace:path" string and parsed back with tryParse.
        nbt.putString("variant", variantId.toString());
        nbt.putInt("w", widthBlocks);
        nbt.putInt("h", heightBlocks);
        return nbt;
    }

    public static CapturedPainting fromNbt(CompoundTag nbt)
    {
        Vec3 pos = new Vec3(nbt.getDoubleOr("x", 0.0), nbt.getDoubleOr("y", 0.0), nbt.getDoubleOr("z", 0.0));
        Direction facing = Direction.byName(nbt.getStringOr("facing", "north"));
        // An unknown facing, or a vertical one such as "up", becomes NORTH, so the result always
        // faces horizontally.
        if (facing == null || !facing.getAxis().isHorizontal()) facing = Direction.NORTH;
        // A missing or unparseable id falls back to minecraft:kebab.
        Identifier variant = Identifier.tryParse(nbt.getStringOr("variant", "minecraft:kebab"));
        if (variant == null) variant = Identifier.fromNamespaceAndPath("minecraft", "kebab");
        // A missing size gives 1 by 1, but stored values are taken as they are, with no check on
        // their range.
        int w = nbt.getIntOr("w", 1);
        int h = nbt.getIntOr("h", 1);
        return new CapturedPainting(pos, facing, variant, w, h);
    }
}
