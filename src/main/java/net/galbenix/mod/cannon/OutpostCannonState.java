package net.galbenix.mod.cannon;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-world record of which pillager outposts have already received cannons.
 * Keyed by the outpost's starting chunk so pieces in other chunks (which share the structure
 * start) never re-trigger placement, and an outpost is processed at most once.
 */
public class OutpostCannonState extends SavedData {
    public static final String ID = "magicdrive_outpost_cannons";

    /**
     * Saved as a plain list of packed chunk longs. Order is not kept, and duplicates collapse into
     * the set on load.
     */
    private static final Codec<OutpostCannonState> CODEC =
            Codec.LONG.listOf().xmap(OutpostCannonState::fromList, OutpostCannonState::toList);

    /**
     * computeIfAbsent uses the no-arg constructor when the world has no saved record yet.
     */
    public static final SavedDataType<OutpostCannonState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("magicdrive", ID),
            OutpostCannonState::new,
            CODEC,
            null);

    private final Set<Long> processed = new HashSet<>();

    public static OutpostCannonState get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isProcessed(ChunkPos startChunk) {
        // pack folds chunk x and z into one long, the key stored in processed.
        return processed.contains(startChunk.pack());
    }

    public boolean markProcessed(ChunkPos startChunk) {
        boolean added = processed.add(startChunk.pack());
        // Dirty only when the key is new, so repeated marks do not force a save.
        if (added) setDirty();
        return added;
    }

    private static OutpostCannonState fromList(List<Long> keys) {
        OutpostCannonState s = new OutpostCannonState();
        s.processed.addAll(keys);
        return s;
    }

    private static List<Long> toList(OutpostCannonState s) {
        // Encoding works on a snapshot copy of the set.
        return List.copyOf(s.processed);
    }
}
