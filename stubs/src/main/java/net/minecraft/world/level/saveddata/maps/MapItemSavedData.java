// Stand-in for Minecraft's MapItemSavedData (net.minecraft.world.level.saveddata.maps), written from the mod's callers.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** A map's data: where it is centred and its 128x128 colour bytes. */
public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public byte[] colors = new byte[128 * 128];

    public MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.dimension = dimension;
    }
}
