/*
 * Writes ship packet events as CSV lines to ship_packets.csv in the working directory, using
 * static state shared by all callers. start must run first to open the file and enable logging.
 * record does nothing before that, and again after stop or a write error.
 */
package net.galbenix.mod.debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.galbenix.mod.MagicDriveMod;

public class ShipPacketLogger {
    private static boolean enabled = false;
    private static BufferedWriter writer;
    private static long startNanoTime;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void start(long sharedNanoTimeOrigin) {
        try {
            Path path = Path.of("ship_packets.csv");
            // APPEND keeps the rows from earlier sessions, and each start adds another header
            // line.
            writer = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writer.write("time_ms,direction,type,ship_entity_id,x,y,z,yaw,speed\n");
            writer.flush();
            startNanoTime = sharedNanoTimeOrigin;
            enabled = true;
            MagicDriveMod.LOGGER.info("[pkt-log] Started packet log at {}", path.toAbsolutePath());
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[pkt-log] Failed to open CSV", e);
            enabled = false;
        }
    }

    public static void stop() {
        enabled = false;
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
            writer = null;
            MagicDriveMod.LOGGER.info("[pkt-log] Stopped");
        }
    }

    /**
     * Record a ship packet as one CSV line.
     */
    public static void record(String direction, String type, int shipId,
                               double x, double y, double z, float yaw, float speed) {
        if (!enabled || writer == null) return;
        try {
            // Elapsed time counts from the origin passed to start, e.g. 2,500,000 ns later gives
            // 2.500 ms.
            double elapsedMs = (System.nanoTime() - startNanoTime) / 1_000_000.0;
            // Locale.ROOT keeps '.' as the decimal mark, so numbers never add extra commas to the
            // CSV row.
            writer.write(String.format(Locale.ROOT, "%.3f,%s,%s,%d,%.6f,%.6f,%.6f,%.3f,%.6f\n",
                    elapsedMs, direction, type, shipId, x, y, z, yaw, speed));
            // Each line is flushed right away, so the file stays current between calls instead of
            // waiting in the buffer.
            writer.flush();
        } catch (IOException e) {
            MagicDriveMod.LOGGER.error("[pkt-log] Write error", e);
            stop();
        }
    }
}
