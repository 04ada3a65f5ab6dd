// Stand-in for Mojang's VertexConsumer (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector4f v = pose.pose().transform(new Vector4f(x, y, z, 1f));
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, (packed >>> 16) & 0xFFFF);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, (packed >>> 16) & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(new Vector3f(x, y, z));
        if (n.lengthSquared() > 0f) n.normalize();
        return setNormal(n.x, n.y, n.z);
    }

    /** Emits the quad's four vertices with the instance's colours, light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        float[] p = quad.positions();
        float[] uv = quad.uvs();
        float nx = 0, ny = 0, nz = 0;
        if (quad.direction() != null) {
            nx = quad.direction().getStepX();
            ny = quad.direction().getStepY();
            nz = quad.direction().getStepZ();
        }
        for (int i = 0; i < 4; i++) {
            addVertex(pose, p[i * 3], p[i * 3 + 1], p[i * 3 + 2])
                    .setColor(instance.color(i))
                    .setUv(uv[i * 2], uv[i * 2 + 1])
                    .setOverlay(instance.overlay())
                    .setLight(instance.light(i))
                    .setNormal(pose, nx, ny, nz);
        }
    }
}
