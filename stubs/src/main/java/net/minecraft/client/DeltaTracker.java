// Stand-in for Minecraft's DeltaTracker (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
