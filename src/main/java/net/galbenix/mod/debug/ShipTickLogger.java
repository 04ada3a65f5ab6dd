/*
 * Appends one CSV row per recorded server tick to ship_server.csv, covering ship physics, water
 * state and control input. The writer and the enabled flag live in static fields. start opens the
 * file, writes a header and turns recording on, and record ignores calls while recording is off.
 * stop closes the file and turns recording off, and so does any write error. Timestamps count from
 * an origin passed to start, so a caller that gives the packet logger the same origin gets time_ms
 * columns that line up.
 */
package net.galbenix.mod.debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.galbenix.mod.MagicDriveMod;

/**
 * Server-side logger that records ship state per tick to an append-mode CSV.
 */
public class ShipTickLogger {
    private static boolean enabled = false;
    private static BufferedWriter writer;
    private static long startNanoTime;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void start(long sharedNanoTimeOrigin) {
        try {
            Path path = Path.of("ship_server.csv");
            writer = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // The header's column order must match the argument order in record's format string,
            // or the columns shift.
            writer.write("server_tick,time_ms,x,y,z,yaw,current_speed,wind_variation,"
                    + "drag_coefficient,effective_thrust,effective_reverse,"
                    + "water_status,water_level,draft_depth,"
                    + "input_forward,input_back,input_left,input_right,stopping\n");
            writer.flush();
            startNanoTime = sharedNanoTimeOrigin;
            enabled = true;
            MagicDriveMod.LOGGER.info("[tick-log] Started server-tick log at {}", path.toAbsolutePath());
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[tick-log] Failed to open CSV", e);
            enabled = false;
        }
    }

    public static void stop() {
        enabled = false;
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
            writer = null;
            MagicDriveMod.LOGGER.info("[tick-log] Stopped");
        }
    }

    public static void record(long serverTick,
                              double x, double y, double z, float yaw,
                              float currentSpeed, float windVariation,
                              float dragCoefficient, float effectiveThrust,
                              float effectiveReverse,
                              int waterStatus, double waterLevel, double draftDepth,
                              boolean inputForward, boolean inputBack,
                              boolean inputLeft, boolean inputRight,
                              boolean stopping) {
        if (!enabled || writer == null) return;
        try {
            double elapsedMs = (System.nanoTime() - startNanoTime) / 1_000_000.0;
            // Booleans are written as 1 or 0. Rows are flushed only on ticks divisible by 40, so
            // with consecutive ticks up to 39 rows can wait in the buffer until the next such tick
            // or until stop closes the writer.
            writer.write(String.format(Locale.ROOT,
                    "%d,%.3f,%.6f,%.6f,%.6f,%.3f,%.6f,%.6f,%.6f,%.6f,%.6f,%d,%.6f,%.6f,%d,%d,%d,%d,%d\n",
                    serverTick, elapsedMs, x, y, z, yaw,
                    currentSpeed, windVariation, dragCoefficient, effectiveThrust,
                    effectiveReverse, waterStatus, waterLevel, draftDepth,
                    inputForward ? 1 : 0, inputBack ? 1 : 0,
                    inputLeft ? 1 : 0, inputRight ? 1 : 0,
                    stopping ? 1 : 0));
            // Flush every 40 ticks
            if (serverTick % 40 == 0) writer.flush();
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[tick-log] Write error", e);
            // On failure, stop closes the file and sets writer to null, so later calls return at
            // the guard instead of failing again.
            stop();
        }
    }
}
