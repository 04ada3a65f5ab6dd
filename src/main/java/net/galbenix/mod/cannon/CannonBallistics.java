package net.galbenix.mod.cannon;

import net.minecraft.util.RandomSource;

/**
 * Ballistics model for cannon shots: a fixed launch angle with per-tick air drag and
 * gravity, simulated in discrete ticks.
 *
 * Distances are horizontal distances from the cannon mouth; the target plane is given
 * as a depth below the cannon mouth.
 */
public final class CannonBallistics {
    private CannonBallistics() {}

    /** Barrel elevation above horizontal (22.5 degrees). */
    public static final double LAUNCH_ANGLE_RAD = Math.toRadians(22.5);

    // Per-tick air drag and downward gravity acceleration.
    private static final double AIR_DRAG = 0.99;
    private static final double GRAVITY = 0.05;

    /** Hard tick cap so a near-vertical or free-fall shot can never simulate forever. */
    private static final int MAX_TICKS = 600;

    /** Charge level range (1..10). */
    public static final int MIN_CHARGE = 1;
    public static final int MAX_CHARGE = 10;

    /**
     * Shot-to-shot jitter expressed as ± this many charge points.
     */
    public static final double GENERAL_VELOCITY_JITTER_CHARGE = 0.15;

    /** Launch speed for a charge level (1..10). */
    public static double speedForCharge(double charge) {
        // Linear in charge: charge 1 gives 0.98 and charge 10 gives 2.15 blocks per tick.
        return 0.85 + 0.13 * charge;
    }

    /**
     * Launch speed with ±{@link #GENERAL_VELOCITY_JITTER_CHARGE} charge jitter applied.
     */
    public static double jitteredSpeedForCharge(int charge, RandomSource random) {
        // The effective charge is in [charge - 0.15, charge + 0.15) and is not clamped. For charge
        // 5 the speed lies between about 1.4805 and 1.5195.
        double eff = charge + (random.nextDouble() * 2.0 - 1.0) * GENERAL_VELOCITY_JITTER_CHARGE;
        return speedForCharge(eff);
    }

    /**
     * Horizontal range for a launch speed, relative to the target plane.
     *
     * @param dropToTargetY target plane depth below the cannon mouth (positive = below).
     * @return horizontal distance at which the trajectory crosses the target plane on the way down,
     *         the distance reached at the tick cap if it never does but got at least that high,
     *         or {@code -1} if the arc never reaches the target plane.
     */
    public static double rangeForSpeed(double speed, double dropToTargetY) {
        double h = speed * Math.cos(LAUNCH_ANGLE_RAD);
        double vy = speed * Math.sin(LAUNCH_ANGLE_RAD);
        double x = 0, y = 0, maxY = 0;
        double targetRelY = -dropToTargetY; // plane sits below the mouth => negative local Y
        double prevX = 0, prevY = 0;
        for (int t = 0; t < MAX_TICKS; t++) {
            // Drag and gravity are applied before the position moves, so the first tick already
            // loses speed. flightTicksForSpeed must keep the same order, or range and flight time
            // disagree.
            h *= AIR_DRAG;
            vy = (vy * AIR_DRAG) - GRAVITY;
            prevX = x;
            prevY = y;
            x += h;
            y += vy;
            if (y > maxY) maxY = y;
            // Only count the crossing once the shot is descending through the target plane;
            // otherwise an upward initial phase false-hits.
            if (vy < 0 && prevY >= targetRelY && y <= targetRelY) {
                // Linear interpolation between the last two tick positions. vy < 0 makes y <
                // prevY, so the denominator is positive and frac is in [0, 1].
                double frac = (prevY - targetRelY) / (prevY - y);
                return prevX + (x - prevX) * frac;
            }
        }
        // The shot never got up to the target plane at any point → out of reach.
        if (maxY < targetRelY) return -1;
        return x;
    }

    /** Convenience: horizontal range for a charge level (1..10). */
    public static double rangeForCharge(double charge, double dropToTargetY) {
        return rangeForSpeed(speedForCharge(charge), dropToTargetY);
    }

    /**
     * Flight time in ticks for a given launch speed.
     * Uses the same discrete integration as {@link #rangeForSpeed}; returns the tick index
     * (1-based) at which the arc crosses the target plane, or {@link #MAX_TICKS} if it
     * never does within the safety cap.
     */
    public static int flightTicksForSpeed(double speed, double dropToTargetY) {
        double vy = speed * Math.sin(LAUNCH_ANGLE_RAD);
        double h = speed * Math.cos(LAUNCH_ANGLE_RAD);
        double y = 0;
        double targetRelY = -dropToTargetY;
        for (int t = 1; t <= MAX_TICKS; t++) {
            h *= AIR_DRAG;
            double prevY = y;
            vy = (vy * AIR_DRAG) - GRAVITY;
            y += vy;
            // The first tick is 1. A crossing on tick 600 and no crossing at all both return
            // MAX_TICKS.
            if (vy < 0 && prevY >= targetRelY && y <= targetRelY) return t;
        }
        return MAX_TICKS;
    }

    /**
     * Best-fit charge for a target horizontal distance. Returns a fractional charge level
     * (1..10), linearly interpolated between the ranges of adjacent integer charges.
     *
     * @return charge in [1, 10]; {@code MAX_CHARGE} if even max charge cannot reach.
     */
    public static double bestChargeForDistance(double distance, double dropToTargetY) {
        // Find the bracketing charge levels.
        double prevRange = rangeForCharge(MIN_CHARGE, dropToTargetY);
        // A -1 range fails the >= 0 test, so a charge that cannot reach the plane is never
        // returned here.
        if (prevRange >= 0 && distance <= prevRange) return MIN_CHARGE;
        for (int c = MIN_CHARGE + 1; c <= MAX_CHARGE; c++) {
            double range = rangeForCharge(c, dropToTargetY);
            if (range < 0) {
                prevRange = range;
                continue; // charge too weak to reach the target plane
            }
            if (distance <= range) {
                // There is no interpolation against a -1 range; the whole step to c is taken.
                if (prevRange < 0) return c; // first valid charge after an invalid one
                // Example: prevRange 10, range 14, distance 12 gives frac 0.5, so the result is c
                // - 0.5.
                double frac = (distance - prevRange) / (range - prevRange);
                return (c - 1) + frac; // continuous progress in [c-1, c]
            }
            prevRange = range;
        }
        // Out of reach returns the same value as an exact max-charge hit. Compare with maxRange to
        // tell them apart.
        return MAX_CHARGE;
    }

    /** Horizontal range at maximum charge for this drop. */
    public static double maxRange(double dropToTargetY) {
        return rangeForCharge(MAX_CHARGE, dropToTargetY);
    }
}
