// Stand-in for Minecraft's Rotation (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        switch (this) {
            case CLOCKWISE_90: return d.getClockWise();
            case CLOCKWISE_180: return d.getOpposite();
            case COUNTERCLOCKWISE_90: return d.getCounterClockWise();
            default: return d;
        }
    }
}
