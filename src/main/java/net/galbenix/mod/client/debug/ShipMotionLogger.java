package net.galbenix.mod.client.debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.debug.ShipPacketLogger;
import net.galbenix.mod.debug.ShipTickLogger;

/**
 * Per-render-frame CSV dump of a single ship's interpolated position and
 * yaw, together with the synced speed / heading, tick delta and client age.
 *
 * Starting a recording also starts {@link ShipTickLogger} and
 * {@link ShipPacketLogger} with the same time base; stopping stops them.
 *
 * Writes to {@code ./ship_motion.csv} (CWD).
 */
public class ShipMotionLogger {

    private static boolean enabled = false;
    private static BufferedWriter writer;
    private static long frameCount;
    private static long startNanoTime;

    private static double prevX, prevY, prevZ;
    private static float prevYaw;
    private static boolean hasPrev;

    public static boolean isEnabled() { return enabled; }

    /** Baseline epoch for all CSV timestamp columns. Set on {@link #start()}. */
    public static long getStartNanoTime() { return startNanoTime; }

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
            Path path = Path.of("ship_motion.csv");
            writer = Files.newBufferedWriter(path,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Unlike the pilot log there is no session marker; each start only appends another
            // header line to the same file.
            writer.write("frame,time_ms,x,y,z,yaw,synced_speed,synced_heading,"
                    + "tick_delta,client_age,dx,dy,dz,dyaw,delta_dist\n");
            writer.flush();
            frameCount = 0;
            startNanoTime = System.nanoTime();
            hasPrev = false;
            // The tick and packet loggers get the same start time, so their time columns share the
            // zero point with this file. They start only after this file opened without error.
            ShipTickLogger.start(startNanoTime);
            ShipPacketLogger.start(startNanoTime);
            MagicDriveMod.LOGGER.info("[motion-log] Started recording to {}", path.toAbsolutePath());
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[motion-log] Failed to open CSV", e);
            enabled = false;
        }
    }

    private static void stop() {
        if (writer != null) {
            try {
                writer.close();
                MagicDriveMod.LOGGER.info("[motion-log] Stopped after {} frames", frameCount);
            } catch (IOException ignored) {}
            writer = null;
        }
        // The tick and packet loggers stop even when this writer is already null.
        ShipTickLogger.stop();
        ShipPacketLogger.stop();
        hasPrev = false;
    }

    /**
     * Record a single render-frame interpolated pose.
     *
     * @param x              interpolated X position
     * @param y              interpolated Y position
     * @param z              interpolated Z position
     * @param yaw            yaw
     * @param syncedSpeed    synced speed
     * @param syncedHeading  synced heading
     * @param tickDelta      partial tick of this frame
     * @param clientAge      client tick count at this render frame
     */
    public static void record(double x, double y, double z, float yaw,
                              float syncedSpeed, float syncedHeading,
                              float tickDelta, int clientAge) {
        if (!enabled || writer == null) return;

        try {
            double dx = 0, dy = 0, dz = 0;
            float dyaw = 0;
            double dist = 0;

            // The first frame after start() has all delta columns at 0.
            if (hasPrev) {
                dx = x - prevX;
                dy = y - prevY;
                dz = z - prevZ;
                // This is a raw difference with no wrap-around: going from 179 to -179 gives -358,
                // not 2.
                dyaw = yaw - prevYaw;
                dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            }

            // Floating-point division keeps fractions of a millisecond, e.g. 1,500,000 ns gives
            // 1.5.
            double elapsedMs = (System.nanoTime() - startNanoTime) / 1_000_000.0;

            writer.write(String.format(Locale.ROOT,
                    "%d,%.3f,%.6f,%.6f,%.6f,%.3f,%.6f,%.3f,%.4f,%d,%.6f,%.6f,%.6f,%.3f,%.6f\n",
                    frameCount, elapsedMs,
                    x, y, z, yaw,
                    syncedSpeed, syncedHeading,
                    tickDelta, clientAge,
                    dx, dy, dz, dyaw, dist));

            // The test runs before the increment, so frames 0, 100, 200 and so on flush. Up to 99
            // rows can stay buffered until stop() flushes them.
            if (frameCount % 100 == 0) {
                writer.flush();
            }

            frameCount++;
            prevX = x;
            prevY = y;
            prevZ = z;
            prevYaw = yaw;
            hasPrev = true;
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[motion-log] Write error", e);
            // A write error ends the whole recording, including the tick and packet loggers.
            // enabled is cleared after stop(), so the next toggle starts again.
            stop();
            enabled = false;
        }
    }
}
