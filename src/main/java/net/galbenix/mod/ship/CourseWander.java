/*
 * Produces a random yaw drift for a ship, returning the degrees turned over the distance just
 * travelled. The turn rate eases toward a target re-rolled uniformly within ±MAX_DEG_PER_BLOCK
 * every SEGMENT_BLOCKS of travel. Throttling pins the target to zero, steering clears all state,
 * and cruising scales the result.
 */
package net.galbenix.mod.ship;

import net.minecraft.util.RandomSource;

public final class CourseWander {
    public static final float SIGMA_DEG = 30f;
    public static final float SIGMA_DISTANCE = 1000f;
    public static final float SEGMENT_BLOCKS = 150f;
    /**
     * 30 / sqrt(50000) ≈ 30 / 223.6 ≈ 0.134 degrees per block.
     */
    public static final float MAX_DEG_PER_BLOCK = (float) (SIGMA_DEG / Math.sqrt(50f * SIGMA_DISTANCE));
    private static final float EASE_PER_BLOCK = 1f / 15f;

    // Cruise drift is scaled to 2/3 of the normal wander.
    public static final float CRUISE_SIGMA_DEG = 20f;
    public static final float CRUISE_SCALE = CRUISE_SIGMA_DEG / SIGMA_DEG;

    private float degPerBlock;
    private float targetDegPerBlock;
    private float segmentRemaining;

    public void reset() {
        degPerBlock = 0f;
        targetDegPerBlock = 0f;
        segmentRemaining = 0f;
    }

    public float advance(float distance, boolean steering, boolean throttling, boolean cruising, RandomSource random) {
        if (steering) { reset(); return 0f; }
        if (distance <= 0f) return 0f;
        if (throttling) {
            targetDegPerBlock = 0f;
            segmentRemaining = 0f;
        } else {
            segmentRemaining -= distance;
            if (segmentRemaining <= 0f) {
                segmentRemaining = SEGMENT_BLOCKS;
                targetDegPerBlock = (random.nextFloat() * 2f - 1f) * MAX_DEG_PER_BLOCK;
            }
        }
        // Three blocks close 3/15 = 20% of the gap; fifteen or more snap to the target.
        degPerBlock += (targetDegPerBlock - degPerBlock) * Math.min(1f, distance * EASE_PER_BLOCK);
        float delta = degPerBlock * distance;
        return delta * (cruising ? CRUISE_SCALE : 1f);
    }

    public static float wrap360(float degrees) {
        // Adding 360 before the second modulo maps negatives, e.g. -30 → 330.
        return ((degrees % 360f) + 360f) % 360f;
    }
}
