/*
 * Keeps one last-known dimension and position per player UUID in saved world data and stores it as
 * a list of entries. get always reads from the Overworld's data storage, so callers in any
 * dimension share one instance. recordDisconnect overwrites an entry and clear removes one, each
 * marking the data dirty so it is saved, and snapshotForDimension filters entries by dimension
 * identifier.
 */
package net.galbenix.mod.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Overworld-hosted SavedData: last-known (dim, pos) of players recorded
 * at disconnect, one entry per player per save. Entries are removed
 * per player via {@link #clear(UUID)}.
 */
public class OfflinePlayerPositionState extends SavedData {
    public static final String ID = "magicdrive_offline_positions";

    public record Entry(UUID playerUuid, Identifier dimension, Vec3 pos) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("Player").forGetter(Entry::playerUuid),
                Identifier.CODEC.fieldOf("Dim").forGetter(Entry::dimension),
                Vec3.CODEC.fieldOf("Pos").forGetter(Entry::pos)
        ).apply(i, Entry::new));
    }

    /**
     * Saved as a plain list of entries; loading rebuilds the map keyed by UUID, so if two rows
     * share a UUID the later row wins.
     */
    private static final Codec<OfflinePlayerPositionState> CODEC =
            Entry.CODEC.listOf().xmap(OfflinePlayerPositionState::fromRows, OfflinePlayerPositionState::toRows);

    public static final SavedDataType<OfflinePlayerPositionState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("magicdrive", ID),
            OfflinePlayerPositionState::new,
            CODEC,
            null
    );

    private final Map<UUID, Entry> entries = new HashMap<>();

    public static OfflinePlayerPositionState get(ServerLevel anyWorld) {
        ServerLevel overworld = anyWorld.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    public void recordDisconnect(UUID playerUuid, ResourceKey<Level> dimension, Vec3 pos) {
        // A second disconnect by the same player replaces the earlier entry rather than adding
        // another.
        entries.put(playerUuid, new Entry(playerUuid, dimension.identifier(), pos));
        setDirty();
    }

    public void clear(UUID playerUuid) {
        // Marks dirty only when an entry existed, so clearing an unknown player triggers no save.
        if (entries.remove(playerUuid) != null) setDirty();
    }

    public List<Entry> snapshotForDimension(ResourceKey<Level> dimension) {
        Identifier id = dimension.identifier();
        // Returns an unmodifiable list, empty when no player was recorded in that dimension.
        return entries.values().stream()
                .filter(e -> e.dimension.equals(id))
                .toList();
    }

    private static OfflinePlayerPositionState fromRows(List<Entry> rows) {
        OfflinePlayerPositionState s = new OfflinePlayerPositionState();
        for (Entry e : rows) s.entries.put(e.playerUuid(), e);
        return s;
    }

    private static List<Entry> toRows(OfflinePlayerPositionState s) {
        // Copies the map's values into a fixed list for the encoder.
        return List.copyOf(s.entries.values());
    }
}
