package net.galbenix.mod.ship;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Fluid context the ship is currently sailing through.
 */
public enum ShipMode {
    WATER,
    LAVA,
    /** Hull above fluid; no buoyancy. */
    AIR;

    /** Fluid block matching this mode; {@code null} for {@link #AIR}. */
    public Block fluidBlock() {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // mode fails to compile until each of these switches handles it.
        return switch (this) {
            case WATER -> Blocks.WATER;
            case LAVA -> Blocks.LAVA;
            // Callers must null-check before placing or comparing a fluid block.
            case AIR -> null;
        };
    }

    /**
     * Buoyant density of the mode's fluid. Lava is denser than water;
     * {@link #AIR} is zero.
     */
    public double fluidDensity() {
        return switch (this) {
            case WATER -> 1.0;
            case LAVA -> 2.0;
            case AIR -> 0.0;
        };
    }

    /**
     * Per-mode top forward speed in blocks/second.
     */
    public double maxForwardBps() {
        return switch (this) {
            case WATER -> 14.0;
            case LAVA -> 9.0;
            case AIR -> 8.0;
        };
    }

    /**
     * Parse a name previously produced by {@link #name()}; {@code null} or
     * unknown input returns {@code fallback}.
     */
    public static ShipMode fromName(String name, ShipMode fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // valueOf matches the exact constant name, so "water" or " WATER" falls back. A null
            // fallback makes this return null.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
