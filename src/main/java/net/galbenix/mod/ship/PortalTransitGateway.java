package net.galbenix.mod.ship;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;

/**
 * Helpers for moving ships through Nether portals: portal frame
 * detection, destination scaling, destination portal search,
 * teleporting and the transit passability check.
 */
public final class PortalTransitGateway {
    private PortalTransitGateway() {}

    /**
     * Portal frame descriptor: minimum corner, plane axis and the
     * width and height of the portal rectangle.
     */
    public record FrameRect(BlockPos minCorner, Direction.Axis axis, int width, int height) {}

    /** Destination level, the scaled target position in it, and
     * whether that level is the Nether. */
    public record Destination(ServerLevel level, BlockPos scaledTarget, boolean towardNether) {}

    // ---------- core primitives ----------

    /** True iff {@code state} is a Nether portal block. */
    public static boolean isNetherPortal(BlockState state) {
        return state.is(Blocks.NETHER_PORTAL);
    }

    /**
     * Plane axis of a nether-portal cell from its {@link NetherPortalBlock#AXIS}
     * property.
     */
    public static Direction.Axis portalAxis(BlockState netherPortalState) {
        // getValue throws for a state without this property, so pass a Nether portal state only.
        return netherPortalState.getValue(NetherPortalBlock.AXIS);
    }

    /**
     * Largest rectangle (up to 21 by 21) of identical Nether-portal
     * cells around {@code portalCell}, found with
     * {@link BlockUtil#getLargestRectangleAround}. Returns null if
     * {@code portalCell} isn't a portal cell or no non-empty rectangle
     * is found.
     */
    public static FrameRect frameRectAround(ServerLevel level, BlockPos portalCell) {
        BlockState state = level.getBlockState(portalCell);
        if (!state.is(Blocks.NETHER_PORTAL)) return null;
        Direction.Axis axis = state.getValue(NetherPortalBlock.AXIS);
        // 21 by 21 caps the search. The rectangle spans the portal's horizontal axis and Y.
        BlockUtil.FoundRectangle rect = BlockUtil.getLargestRectangleAround(
                portalCell, axis, 21, Direction.Axis.Y, 21,
                p -> level.getBlockState(p) == state);
        // axis1Size is the width along the portal axis, and axis2Size is the height along Y.
        if (rect == null || rect.axis1Size <= 0 || rect.axis2Size <= 0) return null;
        return new FrameRect(rect.minCorner, axis, rect.axis1Size, rect.axis2Size);
    }

    /** Build the {@link Destination} for an entity leaving {@code origin}
     * at {@code currentPos}: the Nether leads to the Overworld, any other
     * dimension to the Nether. Coordinates are scaled with
     * {@link DimensionType#getTeleportationScale} and clamped to the
     * destination {@link WorldBorder}. Returns null if the destination
     * level doesn't exist. */
    public static Destination destinationFor(ServerLevel origin, Vec3 currentPos) {
        // The End and any other non-Nether dimension also route to the Nether.
        ResourceKey<Level> destKey = origin.dimension() == Level.NETHER
                ? Level.OVERWORLD : Level.NETHER;
        ServerLevel destLevel = origin.getServer().getLevel(destKey);
        if (destLevel == null) return null;
        boolean toNether = destLevel.dimension() == Level.NETHER;
        WorldBorder border = destLevel.getWorldBorder();
        // Overworld to Nether gives a scale of 1/8: x=800, z=-160 becomes 100, -20. Nether to
        // Overworld gives 8. Y is never scaled.
        double scale = DimensionType.getTeleportationScale(
                origin.dimensionType(), destLevel.dimensionType());
        BlockPos scaled = border.clampToBounds(
                currentPos.x * scale,
                currentPos.y,
                currentPos.z * scale);
        return new Destination(destLevel, scaled, toNether);
    }

    /** POI-backed Nether portal cells near {@code dest.scaledTarget}
     * inside the world border: radius 16 when targeting the Nether,
     * radius 128 otherwise. Sorted closest-first, then by Y. */
    public static List<BlockPos> findPortalCandidates(Destination dest) {
        ServerLevel level = dest.level();
        PoiManager poiManager = level.getPoiManager();
        // Radius is in destination blocks: 16 Nether blocks cover about 128 Overworld blocks.
        int radius = dest.towardNether() ? 16 : 128;
        // Loads and validates POI data in range, so getInSquare also sees portals in chunks not
        // yet visited.
        poiManager.ensureLoadedAndValid(level, dest.scaledTarget(), radius);
        WorldBorder border = level.getWorldBorder();

        // getInSquare searches a square, not a circle, so the corners reach farther than the
        // radius.
        return poiManager.getInSquare(
                        type -> type.is(PoiTypes.NETHER_PORTAL),
                        dest.scaledTarget(),
                        radius,
                        PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(border::isWithinBounds)
                .filter(pos -> level.getBlockState(pos).hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
                .sorted(Comparator
                        .comparingDouble((BlockPos p) -> p.distSqr(dest.scaledTarget()))
                        .thenComparingInt(Vec3i::getY))
                .collect(Collectors.toList());
    }

    // ---------- generic teleport ----------

    /** Teleports {@code entity} to {@code pos} in {@code destLevel} with
     * the given velocity and yaw, placing a portal ticket. */
    public static Entity teleport(Entity entity, ServerLevel destLevel, Vec3 pos,
                                  Vec3 deltaMovement, float dir) {
        // An empty relative set makes position and velocity absolute. Pitch is set to 0.
        TeleportTransition transition = new TeleportTransition(
                destLevel,
                pos,
                deltaMovement,
                dir,
                0.0f,
                Set.of(),
                TeleportTransition.PLACE_PORTAL_TICKET);
        // Use the returned entity afterwards, not the argument. It may be a new instance or null.
        return entity.teleport(transition);
    }

    // ---------- transit passability predicate ----------

    /**
     * True iff {@code state} at {@code pos} can be passed through during
     * transit: air, fluids, replaceable blocks, light blocks, bubble
     * columns, the mod's ship barriers, and otherwise anything with an
     * empty collision shape.
     */
    public static boolean isTransitPassable(LevelReader level, BlockPos pos, BlockState state) {
        if (state.isAir()) return true;
        // Waterlogged blocks count too, even with a full collision shape.
        if (!state.getFluidState().isEmpty()) return true;                  // water and lava are transit-safe
        // The checks above and below return before the collision test. Only the remaining blocks
        // reach the shape check.
        if (state.canBeReplaced()) return true;                             // replaceable blocks
        // Light blocks, bubble columns and the mod's barrier blocks.
        Block b = state.getBlock();
        if (b == Blocks.LIGHT || b == Blocks.BUBBLE_COLUMN) return true;
        if (b instanceof ShipBarrierBlock
                || b instanceof ShipLadderBarrierBlock) return true;
        // Default: passable only without a collision shape.
        return state.getCollisionShape(level, pos).isEmpty();
    }

}
