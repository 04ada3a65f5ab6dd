package net.galbenix.mod.wind;

import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.galbenix.mod.entity.FlagBodyEntity;

/**
 * Server-authoritative, session-wide wind state: direction and speed.
 *
 * <ul>
 *   <li>Direction random-walks in ±2° increments every 4 ticks, wrapping at
 *       360.</li>
 *   <li>Base speed random-walks ±0.2 b/s every second, clamped to
 *       [0.0, 5.0].</li>
 *   <li>Effective speed = base speed plus a bonus from the overworld's
 *       {@link Level#isRaining()} / {@link Level#isThundering()} state.</li>
 *   <li>Dev commands can freeze the random walks and/or force a specific
 *       direction or base speed.</li>
 *   <li>Flag yaw is pushed to each {@link FlagBodyEntity} on a tick cadence
 *       that scales with wind speed: 1 Hz at 1 b/s or less, up to 5 Hz at
 *       4 b/s and above.</li>
 * </ul>
 */
public final class WindState {

	/** Top effective speed cap. */
	public static final float MAX_SPEED = 5.0f;

	public static final float DEFAULT_SPEED = 2.5f;

	/** ±deg per random-walk step. */
	public static final float DIRECTION_STEP_DEG = 2.0f;

	/** ±bps per random-walk step. */
	public static final float SPEED_STEP_BPS = 0.2f;

	/** Direction random-walk cadence, in ticks. */
	public static final int DIRECTION_WALK_TICKS = 4;

	/** Speed random-walk cadence, in ticks. */
	public static final int SPEED_WALK_TICKS = 20;

	/** Flag-yaw broadcast interval at the 1 b/s floor — 1 Hz. */
	public static final int FLAG_BROADCAST_TICKS_SLOW = 20;

	/** Flag-yaw broadcast interval at 4 b/s and above — 5 Hz. */
	public static final int FLAG_BROADCAST_TICKS_FAST = 4;

	/** Session-wide direction, degrees in [0, 360). */
	private static float directionDegrees = 0f;

	/** Session-wide pre-weather base speed, bps. */
	private static float baseSpeed = DEFAULT_SPEED;

	/** Dev-mode toggle. When true, random walks are skipped; forced-value
	 *  setters still take effect. */
	private static boolean frozen = false;

	private static final Random RNG = new Random();

	private static final long NEVER_BROADCAST = -1L;
	private static long lastFlagBroadcastTick = NEVER_BROADCAST;

	private WindState() {
	}

	/** Reset to defaults. Called at server stop so the next session starts
	 *  fresh. */
	public static void resetForNewSession() {
		directionDegrees = 0f;
		baseSpeed = DEFAULT_SPEED;
		frozen = false;
		lastFlagBroadcastTick = NEVER_BROADCAST;
	}

	public static float getDirectionDegrees() {
		return directionDegrees;
	}

	public static float getBaseSpeed() {
		return baseSpeed;
	}

	public static boolean isFrozen() {
		return frozen;
	}

	/** Dev command: force a specific direction. Takes effect immediately;
	 *  a subsequent unfreeze lets random walks continue from here. */
	public static void setDirectionDegrees(float degrees) {
		directionDegrees = normalizeDegrees(degrees);
	}

	/** Dev command: force a specific base speed. Takes effect immediately. */
	public static void setBaseSpeed(float bps) {
		baseSpeed = clamp(bps, 0f, MAX_SPEED);
	}

	/** Dev command: freeze/unfreeze the random-walk timeline. */
	public static void setFrozen(boolean value) {
		frozen = value;
	}

	/**
	 * Effective speed for the given level, folding in rain / thunder.
	 */
	public static float getEffectiveSpeed(Level level) {
		float weatherMod = 0f;
		// Thunder replaces the rain bonus rather than adding to it, giving +2, not +3.
		if (level.isThundering()) weatherMod = 2.0f;
		else if (level.isRaining()) weatherMod = 1.0f;
		// Capped after the bonus. Example: base 4.5 under thunder gives 5.0, not 6.5.
		return clamp(baseSpeed + weatherMod, 0f, MAX_SPEED);
	}

	/**
	 * Server-wide effective speed based on the overworld's weather. Returns
	 * base speed alone if no overworld is available.
	 */
	public static float getEffectiveSpeedGlobal(MinecraftServer server) {
		Level overworld = server.overworld();
		// The fallback needs no clamp, because every write keeps baseSpeed within [0, MAX_SPEED].
		return overworld != null ? getEffectiveSpeed(overworld) : baseSpeed;
	}

	/**
	 * Cadence (server ticks between flag-yaw broadcasts) for the given
	 * effective speed. The rate rises linearly from 1 Hz at 1 b/s to 5 Hz
	 * at 4 b/s.
	 */
	public static int currentFlagBroadcastInterval(float effectiveSpeed) {
		float clamped = clamp(effectiveSpeed, 1.0f, 4.0f);
		// 1.3333334 is 4/3, mapping 1 to 4 b/s onto 1 to 5 Hz. Example: 2.5 b/s gives 3 Hz, so
		// round(20 / 3) = 7 ticks. 4 b/s gives 4 ticks, and 1 b/s or less gives 20.
		float hz = 1.0f + (clamped - 1.0f) * 1.3333334f;
		// hz never exceeds 5, so the result stays between 4 and 20. The max keeps it at least 1
		// regardless.
		return Math.max(1, Math.round(20f / hz));
	}

	/**
	 * Wire the per-tick random walk and flag broadcast onto the server. Call
	 * once at registration time. {@code loadedFlagBodies} is read on every
	 * broadcast.
	 */
	public static void register(Set<FlagBodyEntity> loadedFlagBodies) {
		// The fields are static and outlive one server in the same JVM. Resetting the broadcast
		// sentinel matters, because a new session whose tick count starts lower would otherwise
		// give a negative elapsed time and stall flag updates.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> resetForNewSession());

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			long tick = server.getTickCount();

			// Freezing skips only the walks. Broadcasts keep running, so forced values still reach
			// the flags.
			if (!frozen) {
				if (tick % DIRECTION_WALK_TICKS == 0) {
					// Uniform step in [-2, 2) degrees, once every DIRECTION_WALK_TICKS ticks.
					float step = (RNG.nextFloat() - 0.5f) * 2f * DIRECTION_STEP_DEG;
					directionDegrees = normalizeDegrees(directionDegrees + step);
				}
				if (tick % SPEED_WALK_TICKS == 0) {
					float step = (RNG.nextFloat() - 0.5f) * 2f * SPEED_STEP_BPS;
					// Clamped at both ends, so the walk rests at 0 or MAX_SPEED until a step moves
					// it back.
					baseSpeed = clamp(baseSpeed + step, 0f, MAX_SPEED);
				}
			}

			float effectiveSpeed = getEffectiveSpeedGlobal(server);
			int interval = currentFlagBroadcastInterval(effectiveSpeed);
			// The sentinel makes the first tick after start or reset always broadcast.
			if (lastFlagBroadcastTick != NEVER_BROADCAST
				&& tick - lastFlagBroadcastTick < interval) {
				return;
			}
			lastFlagBroadcastTick = tick;
			for (FlagBodyEntity body : loadedFlagBodies) {
				// Removed bodies are skipped but not taken out of the set here.
				if (body.isRemoved()) continue;
				body.setYawDegrees(directionDegrees);
			}
		});
	}

	private static float normalizeDegrees(float d) {
		// Java's % keeps the sign. For example, -3 becomes 357 below, and 360 becomes 0.
		d = d % 360f;
		if (d < 0f) d += 360f;
		return d;
	}

	private static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}
}
