// Stand-in for Minecraft's RenderShape (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
