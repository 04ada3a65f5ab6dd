// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom), written from the mod's callers.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

/** A baked model part: its boxes, its pose and its named children. */
public final class ModelPart {
    /** A box in model pixels with its texture offset. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int texU, int texV) {}

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    public float x, y, z, xRot, yRot, zRot;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public List<Cube> cubes() { return cubes; }

    public Map<String, ModelPart> children() { return children; }

    public void setPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
    }
}
