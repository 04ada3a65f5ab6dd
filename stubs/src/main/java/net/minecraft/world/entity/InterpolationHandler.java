// Stand-in for Minecraft's InterpolationHandler (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Moves its entity smoothly toward a target position and rotation over a number of steps. */
public class InterpolationHandler {
    private final Entity entity;
    private int interpolationSteps;
    private Vec3 targetPos = Vec3.ZERO;
    private float targetYRot;
    private float targetXRot;
    private int steps;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int interpolationSteps) {
        this.entity = entity;
        this.interpolationSteps = interpolationSteps;
    }

    public Vec3 position() { return steps > 0 ? targetPos : entity.position(); }

    public float yRot() { return steps > 0 ? targetYRot : entity.getYRot(); }

    public float xRot() { return steps > 0 ? targetXRot : entity.getXRot(); }

    /**
     * Nothing here sets a target or raises steps above zero, so this never moves the entity, while
     * vanilla fills them through interpolateTo.
     */
    public void interpolate() {
        if (steps <= 0) return;
        double f = 1.0 / steps;
        double x = entity.getX() + (targetPos.x - entity.getX()) * f;
        double y = entity.getY() + (targetPos.y - entity.getY()) * f;
        double z = entity.getZ() + (targetPos.z - entity.getZ()) * f;
        float dy = ((targetYRot - entity.getYRot()) % 360.0f + 540.0f) % 360.0f - 180.0f;
        entity.setYRot(entity.getYRot() + (float) (dy * f));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * f));
        entity.setPos(x, y, z);
        steps--;
    }
}
