// Stand-in for Minecraft's DataFixTypes (net.minecraft.util.datafix), written from the mod's callers.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
