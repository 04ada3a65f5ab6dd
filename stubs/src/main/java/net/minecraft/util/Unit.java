// Stand-in for Minecraft's Unit (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
