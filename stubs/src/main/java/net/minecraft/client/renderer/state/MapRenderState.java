// Stand-in for Minecraft's MapRenderState (net.minecraft.client.renderer.state), written from the mod's callers.
package net.minecraft.client.renderer.state;

import net.minecraft.world.level.saveddata.maps.MapId;

/** What the map renderer extracted from a map's saved data. */
public class MapRenderState {
    public MapId mapId;
    /** How many times this state was (re)extracted. */
    public int extractions;
}
