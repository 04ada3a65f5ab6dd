package net.galbenix.mod.ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

// One placed cushion entity, stored with its position, yaw and color.
public record CapturedCushion(Vec3 relPos, float yaw, DyeColor color)
{
    public static final String ENTITY_ID = "minecraft:cushion";

    // Build a CapturedCushion from a serialised entity blob, or null if
    // the nbt isn't a cushion. The position is centred in the block cell
    // at relOffset.
    public static CapturedCushion fromEntityNbt(Vec3 relOffset, CompoundTag nbt)
    {
        if (!ENTITY_ID.equals(nbt.getStringOr("id", "")))
        {
            return null;
        }
        ListTag rot = nbt.getListOrEmpty("Rotation");
        // Yaw is the first Rotation element; a missing or empty list gives 0.
        float yaw = rot.isEmpty() ? 0f : rot.getFloatOr(0, 0f);
        // A missing or unknown color name falls back to white.
        DyeColor color = DyeColor.byName(nbt.getStringOr("color", "white"), DyeColor.WHITE);
        // The stored relPos is already the cell centre. toNbt writes it unchanged, so fromNbt must
        // not add the 0.5 again.
        return new CapturedCushion(relOffset.add(0.5, 0, 0.5), yaw, color);
    }

    public CompoundTag toNbt()
    {
        CompoundTag nbt = new CompoundTag();
        nbt.putDouble("x", relPos.x);
        nbt.putDouble("y", relPos.y);
        nbt.putDouble("z", relPos.z);
        nbt.putFloat("yaw", yaw);
        nbt.putString("color", color.getName());
        return nbt;
    }

    public static CapturedCushion fromNbt(CompoundTag nbt)
    {
        // Missing fields default to 0 and white.
        return new CapturedCushion(
                new Vec3(nbt.getDoubleOr("x", 0), nbt.getDoubleOr("y", 0), nbt.getDoubleOr("z", 0)),
                nbt.getFloatOr("yaw", 0f),
                DyeColor.byName(nbt.getStringOr("color", "white"), DyeColor.WHITE));
    }
}
