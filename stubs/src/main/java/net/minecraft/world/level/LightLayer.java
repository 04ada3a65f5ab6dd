// Stand-in for Minecraft's LightLayer (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
