// Stand-in for Minecraft's Frustum (net.minecraft.client.renderer.culling), written from the mod's callers.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume; with no camera projection here, everything counts as visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
