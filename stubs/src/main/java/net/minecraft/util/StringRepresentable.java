// Stand-in for Minecraft's StringRepresentable (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
