// Stand-in for Minecraft's PoiManager (net.minecraft.world.entity.ai.village.poi), written from the mod's callers.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

/**
 * The points of interest of a level, kept in a map by position. Entries are added with {@link #add};
 * {@link #ensureLoadedAndValid} drops portal entries whose block is no longer a portal.
 */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }

    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public void add(BlockPos pos, ResourceKey<PoiType> type) {
        records.put(pos.immutable(), new PoiRecord(pos.immutable(), new KeyHolder(type)));
    }

    public void remove(BlockPos pos) { records.remove(pos); }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        PoiRecord r = records.get(pos);
        return r == null ? Optional.empty() : Optional.of(r.getPoiType());
    }

    public void ensureLoadedAndValid(LevelReader level, BlockPos center, int radius) {
        records.values().removeIf(r -> {
            if (Math.abs(r.getPos().getX() - center.getX()) > radius + 16
                    || Math.abs(r.getPos().getZ() - center.getZ()) > radius + 16) return false;
            // A portal entry whose block is no longer a portal is dropped.
            return r.getPoiType().is(PoiTypes.NETHER_PORTAL)
                    && !level.getBlockState(r.getPos()).is(Blocks.NETHER_PORTAL);
        });
    }

    /** Entries of a matching type within the square of {@code radius} (x and z) around {@code center}. */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> typeFilter, BlockPos center, int radius,
                                         Occupancy occupancy) {
        return records.values().stream()
                .filter(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius
                        && Math.abs(r.getPos().getZ() - center.getZ()) <= radius)
                .filter(r -> typeFilter.test(r.getPoiType()));
    }

    private record KeyHolder(ResourceKey<PoiType> key) implements Holder<PoiType> {
        @Override
        public PoiType value() { return new PoiType(java.util.Set.of(), 0, 1); }

        @Override
        public Optional<ResourceKey<PoiType>> unwrapKey() { return Optional.of(key); }
    }
}
