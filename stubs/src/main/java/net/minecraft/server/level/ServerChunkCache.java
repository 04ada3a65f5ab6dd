// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

/** The server level's chunk source; here it only hands out the light engine. */
public class ServerChunkCache {
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
