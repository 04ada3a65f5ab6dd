// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

/** Keeps the boxes of blocks marked for re-meshing (nothing is meshed here). */
public class LevelRenderer {
    private final List<int[]> dirtyBoxes = new ArrayList<>();

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtyBoxes.add(new int[]{minX, minY, minZ, maxX, maxY, maxZ});
    }
}
