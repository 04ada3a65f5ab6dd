// Stand-in for Minecraft's PartPose (net.minecraft.client.model.geom), written from the mod's callers.
package net.minecraft.client.model.geom;

/** Offset (model pixels) and rotation (radians) of a model part relative to its parent. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);
}
