// Stand-in for Minecraft's EntityRenderState (net.minecraft.client.renderer.entity.state), written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What an entity renderer extracted from its entity for one frame. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public int lightCoords = 0xF000F0;
    public int outlineColor = 0;
    public List<LeashState> leashStates;

    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight = 0;
        public int endBlockLight = 0;
        public int startSkyLight = 15;
        public int endSkyLight = 15;
        public boolean slack = true;
    }
}
