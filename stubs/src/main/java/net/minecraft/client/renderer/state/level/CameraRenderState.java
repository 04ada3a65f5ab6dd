// Stand-in for Minecraft's CameraRenderState (net.minecraft.client.renderer.state.level), written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as seen by renderers this frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
