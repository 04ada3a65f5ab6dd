// Stand-in for Minecraft's Orientation (net.minecraft.world.level.redstone), written from the mod's callers.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction a neighbour update travels (front) and which way is up. */
public record Orientation(Direction front, Direction up) {
}
