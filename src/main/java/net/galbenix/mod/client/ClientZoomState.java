package net.galbenix.mod.client;

/**
 * Shared client-side zoom state. Holds a visual zoom multiplier clamped to [1.0, 16.0]; 1.0 means unzoomed.
 * The step and reset helpers keep the mechanics in one place.
 */
public final class ClientZoomState {

	private static final float MIN_MULT = 1.0f;
	private static final float MAX_MULT = 16.0f;
	/**
	 * Linear step: going from 1.0 to 16.0 takes (16 - 1) / 0.05 = 300 calls to stepOut.
	 */
	private static final float STEP_PER_TICK = 0.05f;

	/**
	 * One static value shared by all callers; it starts unzoomed.
	 */
	private static float multiplier = MIN_MULT;

	private ClientZoomState(){}

	// Step outward; clamped at MAX_MULT.
	public static void stepOut() {
		multiplier = Math.min(MAX_MULT, multiplier + STEP_PER_TICK);
	}

	// Step inward; clamped at MIN_MULT.
	public static void stepIn() {
		multiplier = Math.max(MIN_MULT, multiplier - STEP_PER_TICK);
	}

	// Snap back to normal immediately; no ramp on reset.
	public static void reset() {
		multiplier = MIN_MULT;
	}

	// Current zoom multiplier; 1.0 unzoomed, 16.0 max.
	public static float getMultiplier() {
		return multiplier;
	}
}
