// Stand-in for Minecraft's Camera (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() { return position; }

    /** The distance the third-person camera keeps behind the player, for the distance its setup asks for. */
    public float getMaxZoom(float maxZoom) { return maxZoom; }
}
