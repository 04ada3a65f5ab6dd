package net.galbenix.mod.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent map of "old position" -> current (post-disassemble) position of a bed.
 *
 * The table records explicit moves; queried positions that were themselves moved are followed
 * forward to their own destinations. A start without any move resolves to null; cycles stop
 * once a position repeats instead of looping forever.
 */
public class BedSpawnMigrationState extends SavedData
{
    public static final String ID = "magicdrive_bed_spawn_migrations";

    /**
     * One persisted from/to edge.
     */
    private record Row(BlockPos from, BlockPos to)
    {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("From").forGetter(Row::from),
            BlockPos.CODEC.fieldOf("To").forGetter(Row::to)
        ).apply(i, Row::new));
    }

    /**
     * Saved as a list of rows. fromRows lets a later duplicate "From" overwrite an earlier one.
     */
    private static final Codec<BedSpawnMigrationState> CODEC = Row.CODEC.listOf()
        .xmap(BedSpawnMigrationState::fromRows, BedSpawnMigrationState::toRows);

    public static final SavedDataType<BedSpawnMigrationState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("magicdrive", ID),
        BedSpawnMigrationState::new,
        CODEC,
        null
    );

    private final Map<BlockPos, BlockPos> migrations = new HashMap<>();

    /**
     * One instance per level, created empty when nothing is saved yet.
     */
    public static BedSpawnMigrationState get(ServerLevel world)
    {
        return world.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Record oldPos -> newPos (post-disassemble). Any existing edge whose value is oldPos
     * is updated to point to newPos, so chains don't grow stale.
     */
    public void record(BlockPos oldPos, BlockPos newPos)
    {
        // Immutable copies keep a mutable BlockPos passed in from changing a key after insertion.
        migrations.put(oldPos.immutable(), newPos.immutable());
        // Repoints edges that ended at oldPos. Example: with A->B, record(B, C) leaves A->C and
        // B->C.
        for (Map.Entry<BlockPos, BlockPos> e : migrations.entrySet())
        {
            if (e.getValue().equals(oldPos))
            {
                e.setValue(newPos.immutable());
            }
        }
        setDirty();
    }

    /**
     * Resolve a position by repeatedly applying the map. Returns null if the start has no
     * migration edge; returns the last destination reached otherwise.
     */
    public BlockPos resolve(BlockPos queried)
    {
        BlockPos cur = queried;
        BlockPos result = null;
        // visited stops cycles. With A->B and B->A, resolve(A) goes to B, then A, then stops and
        // returns A.
        Set<BlockPos> visited = new LinkedHashSet<>();
        // A start that is not a key returns null, not the start itself.
        while (migrations.containsKey(cur) && visited.add(cur))
        {
            cur = migrations.get(cur);
            result = cur;
        }
        return result;
    }

    private static BedSpawnMigrationState fromRows(List<Row> rows)
    {
        BedSpawnMigrationState s = new BedSpawnMigrationState();
        for (Row r : rows)
        {
            s.migrations.put(r.from(), r.to());
        }
        return s;
    }

    private static List<Row> toRows(BedSpawnMigrationState s)
    {
        // HashMap order, so the saved row order is unspecified.
        return s.migrations.entrySet().stream()
            .map(e -> new Row(e.getKey(), e.getValue()))
            .toList();
    }
}
