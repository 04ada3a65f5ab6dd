package net.galbenix.mod.block;

/**
 * Marker for the blocks that count as a blimp's balloon foot. The assemblers and the blimp test
 * for it with {@code instanceof}; it has no members.
 */
public interface BalloonFoot {
}
