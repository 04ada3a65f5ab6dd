// Stand-in for Fabric API's FlammableBlockRegistry (registry), written from the mod's callers.
package net.fabricmc.fabric.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

/** Burn and spread chances of blocks that fire can consume. */
public final class FlammableBlockRegistry {
    private static final FlammableBlockRegistry DEFAULT = new FlammableBlockRegistry();

    /** A block's burn chance and spread chance. */
    public record Entry(int burn, int spread) {
    }

    private final Map<Block, Entry> entries = new ConcurrentHashMap<>();

    private FlammableBlockRegistry() {
    }

    public static FlammableBlockRegistry getDefaultInstance() {
        return DEFAULT;
    }

    public void add(Block block, int burn, int spread) {
        entries.put(block, new Entry(burn, spread));
    }

    /** The entry added for this block, or null. */
    public Entry get(Block block) {
        return entries.get(block);
    }
}
