// Stand-in for Minecraft's Mirror (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that turns the given facing into its mirrored facing. */
    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        if (this == LEFT_RIGHT && axis == Direction.Axis.Z) return Rotation.CLOCKWISE_180;
        if (this == FRONT_BACK && axis == Direction.Axis.X) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }

    public Direction mirror(Direction d) {
        return getRotation(d).rotate(d);
    }
}
