// Stand-in for Minecraft's Clearable (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
