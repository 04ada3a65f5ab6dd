package net.galbenix.mod.ship;

/**
 * Pure helm + thrust model. No Minecraft types beyond primitives —
 * trivially unit-testable.
 */
public final class ShipPhysics {

	private ShipPhysics() {}

	/** The player's raw control frame. */
	public record Inputs(boolean left, boolean right, boolean thrustEnabled, boolean backEnabled) {}

	/**
	 * Per-tick tuning. maxTurnRate is the yaw in degrees added on each tick
	 * while a turn key is held; there is no turn momentum.
	 */
	public record Constants(float maxTurnRate, float thrustForce, float reverseThrust,
		float drag, float windVariation) {
	}

	/**
	 * heading is degrees in [0, 360) after step(). currentSpeed is signed, and negative means
	 * moving backward.
	 */
	public record State(float heading, float currentSpeed) {}

	/** Horizontal displacement for one tick, in blocks. */
	public record Displacement(double dx, double dz) {}

	/**
	 * One tick of the thrust model. Turning rotates the heading directly;
	 * thrust and reverse are scaled by the wind variation, then drag applies.
	 */
	public static State step(State s, Inputs in, Constants c) {
		float heading = s.heading();
		if (in.left()) {
			heading -= c.maxTurnRate();
		}
		if (in.right()) {
			heading += c.maxTurnRate();
		}
		// Java's % keeps the dividend's sign, hence the double modulo. For example, -5 becomes 355
		// and 360 becomes 0.
		heading = ((heading % 360f) + 360f) % 360f;

		final float windBase = 1.0f;
		// Wind variation only, no turn tax — turning coasts naturally via drag.
		float eff = c.thrustForce() * (windBase + c.windVariation());
		float rev = c.reverseThrust() * (windBase + c.windVariation());
		if (eff < 0.0f) {
			eff = 0.0f;
		}
		if (rev < 0.0f) {
			rev = 0.0f;
		}

		float speed = s.currentSpeed();

		// With both keys held, thrust is added first and braking then decays the sum if it is
		// still positive.
		if (in.thrustEnabled()) {
			speed += eff;
		}
		if (in.backEnabled()) {
			// Braking from forward decays the speed; once stopped or moving
			// backward, accelerate backward at reverseThrust.
			if (speed > 0.0f) {
				// A positive speed times 0.9 stays positive, so braking never flips into reverse
				// within the same tick.
				speed *= 0.9f;
			} else {
				speed -= rev;
			}
		}
		speed *= c.drag();

		// Anti-stutter: kill-box the last bit of asymptotic decay so we don't
		// tick the position every frame at sub-resolution deltas.
		if (Math.abs(speed) < 0.0005f && !in.backEnabled() && !in.thrustEnabled()) {
			speed = 0.0f;
		}
		return new State(heading, speed);
	}

	/**
	 * Horizontal per-tick step for this heading and forward speed. A heading
	 * of 0 moves toward +Z and a heading of 90 moves toward -X; hence
	 * {@code dx = -sin(rad)} and {@code dz = +cos(rad)}.
	 */
	public static Displacement advance(float heading, float speed) {
		float yawRad = (float) Math.toRadians(heading);
		// A negative speed moves opposite the heading.
		double dx = -Math.sin(yawRad) * speed;
		double dz = Math.cos(yawRad) * speed;
		return new Displacement(dx, dz);
	}
}
