// Stand-in for Minecraft's MoverType (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
