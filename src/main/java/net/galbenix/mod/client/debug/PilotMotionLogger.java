/*
 * Appends one CSV row per player tick to pilot_motion.csv in the working directory while logging
 * is on, recording the local player's Y, vertical velocity, vehicle Y and their changes since the
 * last logged row. toggle flips the static enabled flag and opens or closes the shared writer,
 * which tick then uses along with the prev* fields. Each start writes a session marker and header
 * row and resets the previous-value state, so deltas never span two sessions.
 */
package net.galbenix.mod.client.debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-client-tick CSV dump of the local player's position / velocity while
 * riding. Writes to ./pilot_motion.csv in the run directory.
 *
 * Each row captures the player's Y this tick, delta from the prior logged
 * tick, the vehicle's Y, and a "rel_y" (player Y minus vehicle Y) so
 * player movement can be separated from vehicle movement.
 */
public class PilotMotionLogger {

    private static boolean enabled = false;
    private static BufferedWriter writer;
    private static long startNanoTime;

    private static double prevY = Double.NaN;
    private static double prevVehY = Double.NaN;
    /**
     * Starting at Integer.MIN_VALUE ensures the first tick after start always differs from any
     * real tickCount and gets logged.
     */
    private static int lastLoggedTick = Integer.MIN_VALUE;

    public static boolean isEnabled() { return enabled; }

    public static void toggle() {
        enabled = !enabled;
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    private static void start() {
        try {
            Path path = Path.of("pilot_motion.csv");
            writer = Files.newBufferedWriter(path,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writer.write("# session " + System.currentTimeMillis() + "\n");
            writer.write("tick,time_ms,y,vy,veh_y,dy,dveh_y,rel_y,"
                    + "on_ground,no_gravity,has_vehicle\n");
            writer.flush();
            startNanoTime = System.nanoTime();
            prevY = Double.NaN;
            prevVehY = Double.NaN;
            lastLoggedTick = Integer.MIN_VALUE;
        } catch (IOException e) {
            writer = null;
            enabled = false;
        }
    }

    private static void stop() {
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
            writer = null;
        }
    }

    /** Call once per client tick; repeated calls within the same player tick are ignored. */
    public static void tick() {
        if (!enabled || writer == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        // Dedupes by the player's tickCount, so a second call in the same player tick writes
        // nothing.
        if (p.tickCount == lastLoggedTick) return;
        lastLoggedTick = p.tickCount;

        double y = p.getY();
        Vec3 v = p.getDeltaMovement();
        Entity veh = p.getVehicle();
        double vehY = veh != null ? veh.getY() : Double.NaN;

        double dY = Double.isNaN(prevY) ? 0 : y - prevY;
        // After a dismount, vehY is NaN while prevVehY might be 64.0, so dVehY is NaN and its
        // column is left blank; on the first ride after that, prevVehY is NaN and dVehY is 0.
        double dVehY = Double.isNaN(prevVehY) ? 0 : vehY - prevVehY;
        double relY = Double.isNaN(vehY) ? Double.NaN : y - vehY;

        // Integer division truncates to whole milliseconds, so 1,999,999 ns logs as 1.
        long elapsedMs = (System.nanoTime() - startNanoTime) / 1_000_000;
        try {
            writer.write(String.format(Locale.ROOT,
                    "%d,%d,%.5f,%.5f,%s,%.5f,%s,%s,%b,%b,%b%n",
                    p.tickCount, elapsedMs,
                    y, v.y,
                    Double.isNaN(vehY) ? "" : String.format(Locale.ROOT, "%.5f", vehY),
                    dY,
                    Double.isNaN(dVehY) ? "" : String.format(Locale.ROOT, "%.5f", dVehY),
                    Double.isNaN(relY) ? "" : String.format(Locale.ROOT, "%.5f", relY),
                    p.onGround(), p.isNoGravity(), p.isPassenger()));
            // Flushing every row keeps the file current even if logging is never toggled off.
            writer.flush();
        } catch (IOException ignored) {}

        prevY = y;
        prevVehY = vehY;
    }
}
