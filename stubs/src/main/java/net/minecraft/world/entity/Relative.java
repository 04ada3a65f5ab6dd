// Stand-in for Minecraft's Relative (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative to the current position/rotation/motion. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA
}
