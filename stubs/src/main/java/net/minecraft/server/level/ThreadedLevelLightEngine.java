// Stand-in for Minecraft's ThreadedLevelLightEngine (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine (same as the level's plain one here). */
public class ThreadedLevelLightEngine extends LevelLightEngine {
}
