package net.galbenix.mod.ship;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.BalloonFoot;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.MagicDriveBlockEntity;
import net.galbenix.mod.block.SailBlock;

/**
 * Flood-fill ship assembly engine.
 *
 * BFS outward from the Magic Drive block, collecting connected ship blocks plus the
 * enclosed interior cells. Blocks are stored with positions relative to the ship's
 * mass-centre pivot, removed from the world, and placed back again on disassemble.
 */
public class ShipAssembler {

    /** Vanilla saplings tag, used when matching natural plant blocks. */
    public static final TagKey<Block> SAPLINGS_TAG = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("minecraft", "saplings"));

    /** Default cap on total blocks per ship (ship blocks + interior + below waterline). */
    public static final int DEFAULT_MAX_BLOCK_COUNT = 10000;
    /** Hard ceiling for the block cap — the GameRule is clamped to this value. */
    public static final int ABSOLUTE_MAX_BLOCK_COUNT = 100000;

    /** Maximum hull length along the helm's forward axis (fore-aft). */
    public static final int MAX_HULL_LENGTH = 80;
    /** Maximum hull width along the helm's lateral axis (beam-to-beam). */
    public static final int MAX_HULL_WIDTH = 73;
    /** Maximum hull height along the vertical axis (keel-to-mast). */
    public static final int MAX_HULL_HEIGHT = 73;

    /** Margin added around the drive's scan box. Chunks inside the extended box are pre-loaded,
     *  and a ship block found beyond it rejects the assembly as connected to landscape. */
    public static final int OVERFLOW_MARGIN = 24;

    /** Density values (mass-per-block) used for draft computation. */
    public static final double DENSITY_LIGHT = 0.1;     // Sails, wool, carpets, banners, signs, trapdoors, ladders
    public static final double DENSITY_THIN_WOOD = 0.2;  // Wooden slabs, doors, fences, fence gates
    public static final double DENSITY_WOOD = 0.38;      // Planks, logs, wood variants and default
    public static final double DENSITY_HEAVY = 2.0;      // Stone variants, concrete
    public static final double DENSITY_IRON = 8.0;       // Iron, copper
    public static final double DENSITY_GOLD = 20.0;      // Gold blocks
    /** Sentinel for {@link #detectFluidSurfaceY}: no fluid column adjacent to the hull footprint. */
    static final int NO_FLUID_DETECTED = Integer.MIN_VALUE;

    /**
     * relativeOffset is measured from the centre of the origin block in X and Z, and from its base
     * in Y.
     */
    public record CapturedEntity(Vec3 relativeOffset, CompoundTag nbt) {}

    public record AssemblyResult(
            List<StoredBlock> blocks,
            int structuralBlockCount,
            AABB collisionBox,
            BlockPos originPos,
            double draftDepth,
            ShipMode shipMode,
            int fluidSurfaceY,           // absolute world Y of the waterline (top of fluid column)
            String rejectionReason,      // non-null if BFS rejected the ship
            String warningMessage,       // non-null if ship assembled but with warnings
            java.util.Map<java.util.UUID, BlockPos> leashedMobFenceRelPos,
            java.util.List<CapturedEntity> capturedAquatic,
            java.util.List<CapturedPainting> capturedPaintings,
            java.util.List<CapturedItemFrame> capturedItemFrames
    ) {
        public static AssemblyResult success(List<StoredBlock> blocks, int structuralCount,
                                              AABB box, BlockPos origin, double draftDepth,
                                              ShipMode shipMode, int fluidSurfaceY, String warningMessage,
                                              java.util.Map<java.util.UUID, BlockPos> leashedMobFenceRelPos,
                                              java.util.List<CapturedEntity> capturedAquatic,
                                              java.util.List<CapturedPainting> capturedPaintings,
                                              java.util.List<CapturedItemFrame> capturedItemFrames) {
            return new AssemblyResult(blocks, structuralCount, box, origin, draftDepth, shipMode, fluidSurfaceY, null, warningMessage, leashedMobFenceRelPos, capturedAquatic, capturedPaintings, capturedItemFrames);
        }

        /** Shorthand for a water-mode result with no fluid surface, no warning,
         *  and no captured entities. */
        public static AssemblyResult success(List<StoredBlock> blocks, int structuralCount,
                                              AABB box, BlockPos origin, double draftDepth) {
            // The fluid surface is Integer.MIN_VALUE, the same as NO_FLUID_DETECTED.
            return success(blocks, structuralCount, box, origin, draftDepth,
                    ShipMode.WATER, Integer.MIN_VALUE, null, java.util.Map.of(),
                    java.util.List.of(), java.util.List.of(), java.util.List.of());
        }

        /**
         * A rejected result has null blocks, box and origin. Callers must test isRejected before
         * using them.
         */
        public static AssemblyResult rejected(String reason) {
            return new AssemblyResult(null, 0, null, null, 0, ShipMode.WATER, Integer.MIN_VALUE, reason, null,
                    java.util.Map.of(), java.util.List.of(), java.util.List.of(), java.util.List.of());
        }

        public boolean isRejected() {
            // Exactly the results built by rejected carry a non-null reason.
            return rejectionReason != null;
        }
    }

    /** Resolve the active per-ship block cap from the GameRule, clamped to a safe ceiling. */
    public static int effectiveMaxBlockCount(ServerLevel world) {
        int configuredMax = world.getGameRules().get(MagicDriveMod.MAX_SHIP_BLOCKS);
        // A GameRule of zero or less becomes 1, and anything above 100000 becomes 100000.
        return Math.max(1, Math.min(configuredMax, ABSOLUTE_MAX_BLOCK_COUNT));
    }

    /**
     * Entry point — scan, serialize, and remove all ship-shaped blocks.
     * Interior blocks (enclosed spaces inside the hull) are included in storedBlocks
     * alongside the structural blocks.
     */
    public static AssemblyResult assemble(ServerLevel world, MagicDriveBlockEntity drive) {
        return assemble(world, drive, null, false);
    }

    public static AssemblyResult assemble(ServerLevel world, MagicDriveBlockEntity drive, Player activator) {
        return assemble(world, drive, activator, false);
    }

    public static AssemblyResult assemble(ServerLevel world, MagicDriveBlockEntity drive, Player activator, boolean isBlimp) {
        return assemble(world, drive, activator, isBlimp, Integer.MAX_VALUE);
    }

    /**
     * A blimpConnectedFloorY of Integer.MAX_VALUE means the caller gives no floor, and the lowest
     * balloon foot is used instead.
     */
    public static AssemblyResult assemble(ServerLevel world, MagicDriveBlockEntity drive, Player activator, boolean isBlimp, int blimpConnectedFloorY) {
        BlockPos drivePos = drive.getBlockPos();
        BlockPos scanMin = drive.getBoundingBoxMin();
        BlockPos scanMax = drive.getBoundingBoxMax();

        // --- Pre-load chunks for the whole extended scan region ---
        // The BFS may touch cells up to OVERFLOW_MARGIN outside the scan box, so the loaded
        // region matches that extended box; later getBlockState() calls then never have to
        // load a chunk synchronously mid-scan.
        BlockPos extScanMin = scanMin.offset(-OVERFLOW_MARGIN, -OVERFLOW_MARGIN, -OVERFLOW_MARGIN);
        BlockPos extScanMax = scanMax.offset(OVERFLOW_MARGIN, OVERFLOW_MARGIN, OVERFLOW_MARGIN);
        // An arithmetic shift is floor division by 16, so negative coordinates map correctly. For
        // example, -1 >> 4 gives -1, not 0.
        int chunkMinX = extScanMin.getX() >> 4;
        int chunkMaxX = extScanMax.getX() >> 4;
        int chunkMinZ = extScanMin.getZ() >> 4;
        int chunkMaxZ = extScanMax.getZ() >> 4;
        for (int cx = chunkMinX; cx <= chunkMaxX; cx++) {
            for (int cz = chunkMinZ; cz <= chunkMaxZ; cz++) {
                world.getChunk(cx, cz); // loads and caches the chunk
            }
        }

        // Probe straight down from the drive for the first water or lava cell: gives the
        // waterline used by the BFS and a first guess at the ship mode.
        int waterlineY = drivePos.getY() - 2;
        ShipMode probeHint = ShipMode.WATER;
        for (int y = drivePos.getY(); y >= scanMin.getY(); y--) {
            BlockState bs = world.getBlockState(new BlockPos(drivePos.getX(), y, drivePos.getZ()));
            if (bs.is(Blocks.WATER)) { waterlineY = y; probeHint = ShipMode.WATER; break; }
            if (bs.is(Blocks.LAVA))  { waterlineY = y; probeHint = ShipMode.LAVA;  break; }
        }

        Set<Integer> blimpFootYs = new HashSet<>();
        // This stays MAX_VALUE when no feet are found, or when isBlimp is false. In that case no
        // floor limit is applied during the fill.
        int minBlimpFootY = Integer.MAX_VALUE;

        // For blimps, collect the Y levels of all balloon feet in the scan box
        if (isBlimp) {
            for (int x = scanMin.getX(); x <= scanMax.getX(); x++) {
                for (int y = scanMin.getY(); y <= scanMax.getY(); y++) {
                    for (int z = scanMin.getZ(); z <= scanMax.getZ(); z++) {
                        // A full scan of the box's volume, done only for blimps.
                        if (world.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof net.galbenix.mod.block.BalloonFoot) {
                            blimpFootYs.add(y);
                            if (y < minBlimpFootY) minBlimpFootY = y;
                        }
                    }
                }
            }
        }

        // An explicit floor Y from the caller overrides the lowest foot Y as the blimp's floor.
        int blimpFloorY = (blimpConnectedFloorY != Integer.MAX_VALUE)
                ? blimpConnectedFloorY
                : minBlimpFootY;

        int maxBlocks = effectiveMaxBlockCount(world);

        // --- BFS flood-fill ---
        Set<BlockPos> structuralPositions = new HashSet<>();
        // Structural blocks come first, in BFS order, and interior cells are appended later. The
        // log's structural count relies on that split.
        List<StoredBlock> storedBlocks = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        // Positions serve as hash-set keys and must not change after insertion.
        queue.add(drivePos.immutable());
        visited.add(drivePos.immutable());

        int hullMinX = Integer.MAX_VALUE, hullMinY = Integer.MAX_VALUE, hullMinZ = Integer.MAX_VALUE;
        int hullMaxX = Integer.MIN_VALUE, hullMaxY = Integer.MIN_VALUE, hullMaxZ = Integer.MIN_VALUE;

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            BlockState state = world.getBlockState(current);
            // The cell stays in visited, so a non-ship cell is tested only once and never spreads.
            if (!isShipBlock(state)) continue;
            // Ice lying on water is frozen lake surface, not part of the ship; following it
            // would pull the whole frozen surface into the payload.
            if (isWaterSurfaceIce(world, current, state)) continue;

            // Blimp foot layer: torches and standing lanterns at a foot Y rest on the ground,
            // not on the blimp, so they are left in the world.
            if (isBlimp && blimpFootYs.contains(current.getY()) && isGroundLight(state)) {
                Block b = state.getBlock();
                boolean restsOnGround =
                    b == Blocks.TORCH || b == Blocks.SOUL_TORCH || b == Blocks.REDSTONE_TORCH
                    || (b instanceof net.minecraft.world.level.block.LanternBlock
                        && state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING)
                        && !state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING));
                // Wall torches and hanging lanterns at a foot Y are not skipped and stay with the
                // ship.
                if (restsOnGround) continue;
            }

            structuralPositions.add(current);
            BlockPos relativePos = current.subtract(drivePos);

            // Capture block entity NBT without its absolute x/y/z
            CompoundTag beNbt = null;
            BlockEntity blockEntity = world.getBlockEntity(current);
            if (blockEntity != null) {
                // Reading a slot makes a lootable container unpack its loot table,
                // so the generated contents are saved with the ship.
                if (blockEntity instanceof RandomizableContainerBlockEntity lootBe) {
                    lootBe.getItem(0);
                }
                beNbt = blockEntity.saveWithFullMetadata(world.registryAccess());
                // The position is removed so the NBT stays location-free. placeBlock writes the
                // target coordinates back in.
                beNbt.remove("x");
                beNbt.remove("y");
                beNbt.remove("z");
            }

            storedBlocks.add(new StoredBlock(relativePos.immutable(), neutralizePortal(state), beNbt));

            hullMinX = Math.min(hullMinX, current.getX());
            hullMinY = Math.min(hullMinY, current.getY());
            hullMinZ = Math.min(hullMinZ, current.getZ());
            hullMaxX = Math.max(hullMaxX, current.getX());
            hullMaxY = Math.max(hullMaxY, current.getY());
            hullMaxZ = Math.max(hullMaxZ, current.getZ());

            // The check runs after the block is added, so rejection happens at maxBlocks + 1. Only
            // structural blocks exist in the list at this point. Interior cells are added later
            // and are not checked against the cap.
            if (storedBlocks.size() > maxBlocks) {
                MagicDriveMod.LOGGER.warn("[Assembly rejected] block count {} exceeds cap {}. Last block: {} ({})",
                        storedBlocks.size(), maxBlocks, current.toShortString(),
                        state.getBlock().getDescriptionId());
                return AssemblyResult.rejected(
                        "Vehicle exceeds " + maxBlocks + "-block budget — too large to assemble. " +
                        "Check for connections to landscape.");
            }

            // Above the waterline the fill uses all 26 neighbours but does not spread
            // diagonally downward (see propagationNeighbors).
            boolean aboveWaterline = !isBlimp && current.getY() > waterlineY;
            for (BlockPos neighbor : propagationNeighbors(current, state, aboveWaterline)) {
                if (!visited.contains(neighbor)) {
                    if (isBlimp) {
                        // Blimps never spread below the floor layer; at the floor layer only
                        // feet, top slabs and wall decorations are followed.
                        if (blimpFloorY != Integer.MAX_VALUE) {
                            // Cells skipped here are not marked visited. Another cell may offer
                            // them again, and they meet the same test.
                            if (neighbor.getY() < blimpFloorY) continue;
                            if (neighbor.getY() == blimpFloorY) {
                                BlockState ns = world.getBlockState(neighbor);
                                boolean foot      = (ns.getBlock() instanceof net.galbenix.mod.block.BalloonFoot);
                                boolean topSlab   = ns.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE) &&
                                                    ns.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE) == net.minecraft.world.level.block.state.properties.SlabType.TOP;
                                boolean wallDeco  = isWallDecoration(ns);
                                if (!foot && !topSlab && !wallDeco) {
                                    continue;
                                }
                            }
                        }
                    }
                    // Overflow detection: a ship block beyond the extended scan box means the
                    // vehicle is attached to terrain, so the whole assembly is rejected.
                    if (!isInBounds(neighbor, extScanMin, extScanMax)) {
                        BlockState neighborState = world.getBlockState(neighbor);
                        // Ice on water beyond the box does not count as a landscape connection.
                        if (isShipBlock(neighborState) && !isWaterSurfaceIce(world, neighbor, neighborState)) {
                            MagicDriveMod.LOGGER.warn("[Assembly rejected] extended-boundary hit: ship block {} ({}) has OOB neighbor {} ({}). Stored {} blocks so far. extScanMin={}, extScanMax={}, waterlineY={}",
                                current.toShortString(), state.getBlock().getDescriptionId(),
                                neighbor.toShortString(), neighborState.getBlock().getDescriptionId(),
                                storedBlocks.size(), extScanMin.toShortString(),
                                extScanMax.toShortString(), waterlineY);
                            return AssemblyResult.rejected(
                                "Vehicle is connected to landscape — disconnect from the dock or terrain and try again.");
                        }
                        // Non-ship cells outside the box are simply not followed.
                        continue;
                    }
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }

        // The list is empty only when the drive's own cell fails the ship-block test.
        if (storedBlocks.isEmpty()) {
            return AssemblyResult.rejected("No ship blocks found in scan region!");
        }

        // --- Vehicle size cap (per-axis) ---
        // Measurement is relative to the helm's forward axis, not the world's compass.
        Direction driveFacing = drive.getFacing();
        int hullExtentZ = hullMaxZ - hullMinZ + 1;
        int hullExtentX = hullMaxX - hullMinX + 1;
        int hullExtentY = hullMaxY - hullMinY + 1;
        // A drive facing along Z measures length on Z and width on X. Every other facing swaps the
        // two.
        boolean foreIsZ = driveFacing.getAxis() == Direction.Axis.Z;
        int hullLengthFore = foreIsZ ? hullExtentZ : hullExtentX;
        int hullLengthSide = foreIsZ ? hullExtentX : hullExtentZ;
        if (hullLengthFore > MAX_HULL_LENGTH) {
            return AssemblyResult.rejected(
                "Ship is too long: " + hullLengthFore + " blocks fore-aft (max "
                + MAX_HULL_LENGTH + "). Shorten the hull along its forward axis.");
        }
        if (hullLengthSide > MAX_HULL_WIDTH) {
            return AssemblyResult.rejected(
                "Ship is too wide: " + hullLengthSide + " blocks beam-to-beam (max "
                + MAX_HULL_WIDTH + "). Narrow the hull or reorient the helm.");
        }
        if (hullExtentY > MAX_HULL_HEIGHT) {
            return AssemblyResult.rejected(
                "Ship is too tall: " + hullExtentY + " blocks keel-to-mast (max "
                + MAX_HULL_HEIGHT + "). Lower the masts or rebalance vertical extent around the helm.");
        }

        ShipMode shipMode;
        if (isBlimp) {
            shipMode = ShipMode.AIR;
        } else {
            // --- Float check ---
            // A ship floats if at least half of the hull's bottom-layer structural footprint
            // rests on water (or aquatic plants) or on lava. A hull over both fluids is rejected.
            int bottomY = hullMinY;
            int bottomCells = 0;
            int waterBelow = 0;
            int lavaBelow = 0;
            for (BlockPos p : structuralPositions) {
                if (p.getY() != bottomY) continue;
                bottomCells++;
                BlockState below = world.getBlockState(p.below());
                // Kelp and seagrass under the hull count as water.
                if (below.is(Blocks.WATER) || below.is(Blocks.KELP)
                        || below.is(Blocks.KELP_PLANT) || below.is(Blocks.SEAGRASS)
                        || below.is(Blocks.TALL_SEAGRASS)) {
                    waterBelow++;
                } else if (below.is(Blocks.LAVA)) {
                    lavaBelow++;
                }
            }
            if (waterBelow > 0 && lavaBelow > 0) {
                return AssemblyResult.rejected("Hull straddles water and lava — single fluid only.");
            }
            // One count is zero here, so the larger count is the fluid the hull rests on.
            int fluidBelow = Math.max(waterBelow, lavaBelow);
            // At least half of the footprint must be over fluid. For example, 5 of 10 cells
            // floats, while 4 of 10 is rejected.
            if (bottomCells > 0 && fluidBelow * 2 < bottomCells) {
                return AssemblyResult.rejected("Ship is not in water or lava — cannot set sail.");
            }
            // The fluid counted under the hull decides the mode, overriding the drive probe.
            shipMode = (lavaBelow > waterBelow) ? ShipMode.LAVA : ShipMode.WATER;
            if (shipMode != probeHint) {
                MagicDriveMod.LOGGER.info("ShipMode probe-hint {} overridden to {} by floatability count (water={}, lava={}, bottom={})",
                    probeHint, shipMode, waterBelow, lavaBelow, bottomCells);
            }
        }

        // --- Activator standing check ---
        if (activator != null) {
            double px = activator.getX();
            // The position is sampled just below the feet so the block stood on is tested. The
            // ±0.3 offsets test the four corners of the player's footprint.
            double py = activator.getY() - 0.1;
            double pz = activator.getZ();
            boolean onShip = false;
            for (double dx = -0.3; dx <= 0.3 && !onShip; dx += 0.6) {
                for (double dz = -0.3; dz <= 0.3; dz += 0.6) {
                    if (structuralPositions.contains(BlockPos.containing(px + dx, py, pz + dz))) {
                        onShip = true; break;
                    }
                }
            }
            if (!onShip) {
                return AssemblyResult.rejected("You must be standing on the ship to engage the helm.");
            }
        }

        // --- Fluid surface + hull shell ---
        // Probe the fluid column just outside the hull footprint on each side; the first side
        // that finds the mode's fluid gives the surface Y. Blimps probe for water as well.
        // Without a hit, the drive's Y stands in for the surface.
        int waterSurfaceYRaw = detectFluidSurfaceY(world, drivePos, hullMinX, hullMinZ, hullMaxX, hullMaxZ, hullMinY, hullMaxY,
                shipMode.fluidBlock() != null ? shipMode.fluidBlock() : Blocks.WATER);
        // Integer.MIN_VALUE equals NO_FLUID_DETECTED.
        boolean fluidDetected = waterSurfaceYRaw != Integer.MIN_VALUE;
        int waterSurfaceY = fluidDetected ? waterSurfaceYRaw : drivePos.getY();
        // The shell is one cell larger than the hull on every side. Its boundary is then never
        // structural and seeds the exterior flood.
        BlockPos shellMin = new BlockPos(hullMinX - 1, hullMinY - 1, hullMinZ - 1);
        BlockPos shellMax = new BlockPos(hullMaxX + 1, hullMaxY + 1, hullMaxZ + 1);

        // 6-connected flood from the shell boundary → exterior cells.
        // Anything not in this set and not part of the BFS hull is interior — captured into the snapshot.
        Set<BlockPos> exterior = new HashSet<>();
        Queue<BlockPos> extQueue = new ArrayDeque<>();
        for (int x = shellMin.getX(); x <= shellMax.getX(); x++) {
            for (int y = shellMin.getY(); y <= shellMax.getY(); y++) {
                for (int z = shellMin.getZ(); z <= shellMax.getZ(); z++) {
                    // Only cells on the six faces of the shell box are seeds.
                    if (x != shellMin.getX() && x != shellMax.getX()
                        && y != shellMin.getY() && y != shellMax.getY()
                        && z != shellMin.getZ() && z != shellMax.getZ()) continue;
                    BlockPos shellPos = new BlockPos(x, y, z);
                    if (structuralPositions.contains(shellPos)) continue;
                    if (exterior.add(shellPos)) extQueue.add(shellPos);
                }
            }
        }
        while (!extQueue.isEmpty()) {
            BlockPos current = extQueue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = current.relative(dir).immutable();
                // The flood is confined to the shell box, so open space beyond it is never walked.
                if (!isInBounds(neighbor, shellMin, shellMax)) continue;
                if (structuralPositions.contains(neighbor)) continue;
                if (exterior.add(neighbor)) extQueue.add(neighbor);
            }
        }

        // Per-layer 2D enclosure: cells that are walled in horizontally at their own Y count as
        // interior even when open to the sky.
        Set<BlockPos> horizontallyEnclosed = new HashSet<>();
        // This flood is bounded by the hull's XZ box, not the shell. Non-structural cells on that
        // box's border are always reachable and never count as enclosed.
        Direction[] horiz = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (int y = hullMinY; y <= hullMaxY; y++) {
            Set<BlockPos> reachable = new HashSet<>();
            Queue<BlockPos> hq = new ArrayDeque<>();
            // Seed from every non-structural cell on the border of the hull's XZ bounding box.
            for (int x = hullMinX; x <= hullMaxX; x++) {
                for (int z : new int[]{hullMinZ, hullMaxZ}) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!structuralPositions.contains(p) && reachable.add(p)) hq.add(p);
                }
            }
            // Corners were seeded by the loop above, so this range excludes them.
            for (int z = hullMinZ + 1; z <= hullMaxZ - 1; z++) {
                for (int x : new int[]{hullMinX, hullMaxX}) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!structuralPositions.contains(p) && reachable.add(p)) hq.add(p);
                }
            }
            // Flood horizontally inside the hull's XZ bounding box.
            while (!hq.isEmpty()) {
                BlockPos cur = hq.poll();
                for (Direction d : horiz) {
                    BlockPos n = cur.relative(d);
                    if (n.getX() < hullMinX || n.getX() > hullMaxX) continue;
                    if (n.getZ() < hullMinZ || n.getZ() > hullMaxZ) continue;
                    if (structuralPositions.contains(n)) continue;
                    if (reachable.add(n)) hq.add(n);
                }
            }
            // Non-structural cells the flood did not reach are horizontally enclosed at this Y.
            for (int x = hullMinX; x <= hullMaxX; x++) {
                for (int z = hullMinZ; z <= hullMaxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!structuralPositions.contains(p) && !reachable.contains(p)) {
                        horizontallyEnclosed.add(p);
                    }
                }
            }
        }

        int interiorCount = 0;
        int scrubbedFluidCount = 0;
        for (int x = hullMinX; x <= hullMaxX; x++) {
            for (int y = hullMinY; y <= hullMaxY; y++) {
                for (int z = hullMinZ; z <= hullMaxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (structuralPositions.contains(pos)) continue;
                    BlockState state = world.getBlockState(pos);
                    // Enclosed means the 3D exterior flood never reached the cell.
                    boolean enclosed = !exterior.contains(pos);
                    boolean horizEnclosed = horizontallyEnclosed.contains(pos);
                    // Water above the computed waterline is captured even when the exterior
                    // flood reaches it, so it does not stay behind in the world.
                    // Air at or below the waterline is captured regardless of connectivity.
                    boolean anomalousWater = state.is(Blocks.WATER) && y > waterSurfaceY;
                    // Every air cell at or below the surface is captured even when it is open to
                    // the outside.
                    boolean subWaterlineAirGap = state.isAir() && y <= waterSurfaceY;
                    if (enclosed || horizEnclosed || anomalousWater || subWaterlineAirGap) {
                        BlockPos relativePos = pos.subtract(drivePos);
                        CompoundTag beNbt = null;
                        BlockEntity blockEntity = world.getBlockEntity(pos);
                        if (blockEntity != null) {
                            beNbt = blockEntity.saveWithFullMetadata(world.registryAccess());
                            beNbt.remove("x");
                            beNbt.remove("y");
                            beNbt.remove("z");
                        }
                        BlockState storeState = state;
                        // Anti-ballast scrub. Any captured fluid cell (water / lava) that is NOT
                        // inside a glass-walled tank is stored as air, so stray fluid does not
                        // travel with the ship as dead weight. Glass-walled tanks are kept.
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
                            // Fluid outside a glass tank is stored as air, so it adds no weight in
                            // computeDisplacement and is not re-placed as fluid.
                            if (!isGlassBoundedTank(world, pos)) {
                                storeState = Blocks.AIR.defaultBlockState();
                                scrubbedFluidCount++;
                            }
                        }
                        // Interior portal cells are stored as air, so a portal frame travels
                        // empty.
                        storedBlocks.add(new StoredBlock(relativePos.immutable(), neutralizePortal(storeState), beNbt));
                        interiorCount++;
                    }
                }
            }
        }

        if (scrubbedFluidCount > 0) {
            MagicDriveMod.LOGGER.info("[Assembly] Scrubbed {} captured non-tank fluid cell(s) to AIR (anti-ballast / obsidian-on-transit guard). interiorCount={}", scrubbedFluidCount, interiorCount);
        }

        // --- Mass-center pivot (XZ only) ---
        // Re-bases storedBlocks on the rounded XZ centroid of the non-air blocks instead of
        // the drive position. Y stays at the drive's Y.
        BlockPos originPos;
        {
            double sumX = 0, sumZ = 0;
            int massCount = 0;
            for (StoredBlock sb : storedBlocks) {
                // Stored air is left out of the centroid. Stored water, lava and every solid block
                // count.
                if (sb.blockState().isAir()) continue;
                sumX += sb.relativePos().getX();
                sumZ += sb.relativePos().getZ();
                massCount++;
            }
            // Math.round rounds halves upward. For example, relative X values -3, -2, 0, 1 give a
            // mean of -1, so the pivot moves one block west. A mean of -2.5 gives -2.
            int pivotOffX = massCount > 0 ? (int) Math.round(sumX / massCount) : 0;
            int pivotOffZ = massCount > 0 ? (int) Math.round(sumZ / massCount) : 0;
            if (pivotOffX != 0 || pivotOffZ != 0) {
                for (int i = 0; i < storedBlocks.size(); i++) {
                    StoredBlock sb = storedBlocks.get(i);
                    // The offset moves by -pivot while the origin moves by +pivot, so originPos +
                    // relativePos still names each block's original world cell.
                    BlockPos newRel = sb.relativePos().offset(-pivotOffX, 0, -pivotOffZ);
                    storedBlocks.set(i, new StoredBlock(newRel.immutable(), sb.blockState(), sb.blockEntityNbt()));
                }
            }
            // Only X and Z move. The origin's Y stays at the drive's Y.
            originPos = drivePos.offset(pivotOffX, 0, pivotOffZ);
        }

        // --- Bounding box ---
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (StoredBlock stored : storedBlocks) {
            BlockPos rp = stored.relativePos();
            minX = Math.min(minX, rp.getX());
            minY = Math.min(minY, rp.getY());
            minZ = Math.min(minZ, rp.getZ());
            maxX = Math.max(maxX, rp.getX());
            maxY = Math.max(maxY, rp.getY());
            maxZ = Math.max(maxZ, rp.getZ());
        }

        // --- Leashed mob scan ---
        // For every leash knot on a captured fence, record each leashed mob's UUID with the
        // fence's origin-relative position, detach the leash and remove the knot.
        java.util.Map<java.util.UUID, BlockPos> leashedMobs = new java.util.HashMap<>();
        // The search box is the hull inflated by 2, but only knots whose fence is a captured
        // structural block are handled.
        AABB hullSearch = new AABB(hullMinX, hullMinY, hullMinZ, hullMaxX + 1, hullMaxY + 1, hullMaxZ + 1).inflate(2.0);
        for (LeashFenceKnotEntity knot : world.getEntitiesOfClass(LeashFenceKnotEntity.class, hullSearch)) {
            BlockPos fencePos = knot.getPos();
            if (!structuralPositions.contains(fencePos)) continue;
            // Find all Leashable entities leashed to this knot within 12 blocks of the fence
            AABB mobSearch = new AABB(fencePos).inflate(12.0);
            for (net.minecraft.world.entity.Entity e : world.getEntities(knot, mobSearch,
                    en -> en instanceof Leashable l && l.getLeashHolder() == knot)) {
                // This runs after the pivot is fixed, so the stored fence offset matches the
                // blocks' relative positions.
                leashedMobs.put(e.getUUID(), fencePos.subtract(originPos).immutable());
                ((Leashable) e).removeLeash();
            }
            // The knot is discarded even when no leashed mob was found near it.
            knot.discard();
        }

        // --- Ship-bound entity capture (aquatics, item frames, paintings) ---
        // Aquatic mobs (fish, axolotls, tadpoles, guardians), item frames and paintings inside
        // the hull volume are saved with their origin-relative offset and removed from the world.
        // Frames and paintings additionally record direction and contents/variant.
        java.util.List<CapturedEntity> capturedAquatic = new java.util.ArrayList<>();
        java.util.List<CapturedPainting> capturedPaintings = new java.util.ArrayList<>();
        java.util.List<CapturedItemFrame> capturedItemFrames = new java.util.ArrayList<>();
        // Unlike the leash search, this box is the hull's exact volume with no margin.
        AABB hullVolume = new AABB(hullMinX, hullMinY, hullMinZ, hullMaxX + 1, hullMaxY + 1, hullMaxZ + 1);
        // Serialization problems are reported to the mod logger.
        net.minecraft.util.ProblemReporter entityReporter =
            new net.minecraft.util.ProblemReporter.ScopedCollector(MagicDriveMod.LOGGER);
        // Runs after the pivot is computed. Offsets here share the blocks' origin.
        for (net.minecraft.world.entity.Entity e : world.getEntities((net.minecraft.world.entity.Entity) null, hullVolume,
                en -> en instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                   || en instanceof net.minecraft.world.entity.animal.axolotl.Axolotl
                   || en instanceof net.minecraft.world.entity.animal.frog.Tadpole
                   || en instanceof net.minecraft.world.entity.monster.Guardian
                   || en instanceof net.minecraft.world.entity.decoration.ItemFrame
                   || en instanceof net.minecraft.world.entity.decoration.painting.Painting)) {
            net.minecraft.world.level.storage.TagValueOutput writeView =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(entityReporter, world.registryAccess());
            // An entity that refuses to save is neither recorded nor removed.
            if (e.saveAsPassenger(writeView)) {
                net.minecraft.world.phys.Vec3 relOff = e.trackingPosition().subtract(
                        originPos.getX() + 0.5, originPos.getY(), originPos.getZ() + 0.5);
                CompoundTag entNbt = writeView.buildResult();
                // Hanging entities store their absolute anchor block in "block_pos"; keep a copy
                // relative to the origin so the anchor can be rebuilt after placement.
                int[] bp = entNbt.getIntArray("block_pos").orElse(null);
                if (bp != null && bp.length == 3) {
                    entNbt.putIntArray("MagicDriveAnchorRel",
                            new int[]{ bp[0] - originPos.getX(),
                                       bp[1] - originPos.getY(),
                                       bp[2] - originPos.getZ() });
                }
                // Frames and paintings are added to this list too, as well as to their own lists
                // below.
                capturedAquatic.add(new CapturedEntity(relOff, entNbt));
                // Frames and paintings also record their orientation so disassemble can re-spawn
                // them at their hull-relative position. Position is the bounding box center.
                if (e instanceof net.minecraft.world.entity.decoration.ItemFrame frame) {
                    net.minecraft.world.phys.Vec3 visualCenter = frame.getBoundingBox().getCenter();
                    net.minecraft.world.phys.Vec3 frameRel = visualCenter.subtract(
                            originPos.getX(), originPos.getY(), originPos.getZ());
                    // Only the glow variant is recorded separately. Every other frame is stored as
                    // a plain one.
                    boolean glow = frame.getType() == net.minecraft.world.entity.EntityTypes.GLOW_ITEM_FRAME;
                    capturedItemFrames.add(new CapturedItemFrame(
                        frameRel, frame.getDirection(), frame.getItem().copy(), frame.getRotation(), glow));
                }
                if (e instanceof net.minecraft.world.entity.decoration.painting.Painting p) {
                    // The painting variant is a Holder<PaintingVariant>; resolve it to an Identifier
                    // for persistence.
                    net.minecraft.core.Holder<net.minecraft.world.entity.decoration.painting.PaintingVariant> variantEntry = p.getVariant();
                    net.minecraft.world.entity.decoration.painting.PaintingVariant variant = variantEntry.value();
                    Identifier variantId = variantEntry.unwrapKey()
                            .map(net.minecraft.resources.ResourceKey::identifier)
                            .orElse(Identifier.fromNamespaceAndPath("minecraft", "kebab"));
                    net.minecraft.world.phys.Vec3 visualCenter = p.getBoundingBox().getCenter();
                    net.minecraft.world.phys.Vec3 paintingRel = visualCenter.subtract(
                            originPos.getX(), originPos.getY(), originPos.getZ());
                    capturedPaintings.add(new CapturedPainting(
                        paintingRel, p.getDirection(), variantId, variant.width(), variant.height()));
                }
                e.discard();
            }
        }

        // --- Pre-removal cleanup: bed sleepers + inventories ---
        // Anyone sleeping in a captured bed is woken before the bed is removed.
        for (StoredBlock stored : storedBlocks) {
            // Sleepers must be woken before the blocks are removed below.
            if (!(stored.blockState().getBlock() instanceof net.minecraft.world.level.block.BedBlock)) continue;
            // This gives the bed's original world cell, since the pivot shift kept origin plus
            // offset unchanged.
            BlockPos bedPos = originPos.offset(stored.relativePos());
            // The sleeping position may be either half of the bed, so accept the bed cell
            // itself or any horizontal neighbour.
            AABB searchBox = new AABB(bedPos).inflate(1.5);
            for (net.minecraft.world.entity.LivingEntity le :
                    world.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                            searchBox, sleeper -> sleeper.isSleeping())) {
                if (le.getSleepingPos().map(sleepPos ->
                        sleepPos.equals(bedPos)
                        || sleepPos.equals(bedPos.relative(Direction.NORTH))
                        || sleepPos.equals(bedPos.relative(Direction.SOUTH))
                        || sleepPos.equals(bedPos.relative(Direction.EAST))
                        || sleepPos.equals(bedPos.relative(Direction.WEST))
                ).orElse(false)) {
                    le.stopSleeping();
                }
            }
        }

        // Container contents are already saved in the stored NBT; empty the world copies
        // so removing the blocks cannot spill them.
        for (StoredBlock sb : storedBlocks) {
            // The NBT was captured during the fill, so emptying the world copy here leaves the
            // stored contents intact. This must happen before the removal loop.
            if (!(sb.blockState().getBlock() instanceof net.minecraft.world.level.block.EntityBlock)) continue;
            BlockPos worldPos = originPos.offset(sb.relativePos());
            net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(worldPos);
            if (be instanceof net.minecraft.world.Container inv) {
                inv.clearContent();
            }
        }

        // --- Remove blocks from world, suppressing drops ---
        // Flags 50 = update clients + known shape + suppress drops. SUPPRESS_DROPS additionally
        // guards custom block logic that drops items itself.
        SailBlock.SUPPRESS_DROPS.set(true);
        try {
            // Replacement fluid matched to shipMode (water for WATER and AIR, lava for LAVA).
            BlockState fluidFill = shipMode.fluidBlock() != null
                    ? shipMode.fluidBlock().defaultBlockState()
                    : Blocks.WATER.defaultBlockState();
            for (StoredBlock stored : storedBlocks) {
                BlockPos worldPos = originPos.offset(stored.relativePos());
                // Boats refill every vacated cell at or below the surface with fluid.
                // Blimps only do so for non-air cells, and only when a fluid surface was found.
                boolean atOrBelowWater = isBlimp
                        ? (fluidDetected && !stored.blockState().isAir()
                            && worldPos.getY() <= waterSurfaceY)
                        : (worldPos.getY() <= waterSurfaceY);
                BlockState replacement = atOrBelowWater ? fluidFill : Blocks.AIR.defaultBlockState();
                BlockState oldState = world.getBlockState(worldPos);
                // Block states are shared per block and property set, so identity comparison is
                // enough. A cell already in its target state is not rewritten.
                if (oldState == replacement) continue;
                world.setBlock(worldPos, replacement, 50);
            }
        } finally {
            SailBlock.SUPPRESS_DROPS.set(false);
        }

        // --- Build collision box and compute mass ---
        AABB collisionBox = new AABB(minX, minY, minZ,
                maxX + 1, maxY + 1, maxZ + 1);

        // minY and maxY are the pivot-relative bounds from the box pass above.
        double draftDepth = computeDraftDepth(storedBlocks, minY, maxY, shipMode.fluidDensity());

        // Diagnostic: count stored air cells at or below the waterline.
        int subWaterlineAirCount = 0;
        for (StoredBlock sb : storedBlocks) {
            BlockPos abs = originPos.offset(sb.relativePos());
            if (sb.blockState().isAir() && abs.getY() <= waterSurfaceY) subWaterlineAirCount++;
        }

        MagicDriveMod.LOGGER.info("Assembled ship: {} structural + {} interior = {} total blocks, draft: {}, sub-waterline air cells: {}, waterSurfaceY: {}, paintings: {}, collision box: {}",
                storedBlocks.size() - interiorCount, interiorCount, storedBlocks.size(),
                String.format("%.2f", draftDepth),
                subWaterlineAirCount, waterSurfaceY, capturedPaintings.size(),
                collisionBox);

        // Helm-engage recovery: clear orphan ship barriers and ladder barriers left inside
        // the assembled hull volume.
        int cleared = 0;
        // This runs after block removal and scans the whole hull box, not only stored positions.
        for (int x = hullMinX; x <= hullMaxX; x++) {
            for (int y = hullMinY; y <= hullMaxY; y++) {
                for (int z = hullMinZ; z <= hullMaxZ; z++) {
                    BlockPos bp = new BlockPos(x, y, z);
                    Block b = world.getBlockState(bp).getBlock();
                    if (b instanceof net.galbenix.mod.block.ShipBarrierBlock
                            || b instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                        world.setBlock(bp, Blocks.AIR.defaultBlockState(), 50);
                        cleared++;
                    }
                }
            }
        }
        if (cleared > 0) {
            MagicDriveMod.LOGGER.info("Helm-engage barrier recovery: cleared {} orphan ship_barrier blocks inside hull volume", cleared);
        }

        // The warning is always null on this path.
        String warning = null;
        return AssemblyResult.success(storedBlocks, structuralPositions.size(), collisionBox,
                originPos, draftDepth, shipMode, waterSurfaceY, warning, leashedMobs,
                capturedAquatic, capturedPaintings, capturedItemFrames);
    }

    /**
     * Density lookup for a single block state.
     */
    static double density(BlockState state) {
        return blockDensity(state);
    }

    private static double blockDensity(BlockState state) {
        Block b = state.getBlock();

        // Iron bars count as wood density
        if (b == Blocks.IRON_BARS) return DENSITY_WOOD;

        // Thin wood / light block overrides
        if (b instanceof SailBlock
                || b instanceof GhastDriveBlock
                || b instanceof net.galbenix.mod.block.WoolStairsBlock
                || b instanceof net.galbenix.mod.block.WoolSlabBlock
                || state.is(net.galbenix.mod.MagicDriveMod.BLIMP_ENVELOPE_TAG)
                || state.is(BlockTags.WOOL)        || state.is(BlockTags.WOOL_CARPETS)
                || state.is(BlockTags.BANNERS)
                || state.is(BlockTags.SIGNS)        || state.is(BlockTags.CEILING_HANGING_SIGNS)
                || state.is(BlockTags.WALL_HANGING_SIGNS)
                || state.is(BlockTags.WOODEN_TRAPDOORS) || b == Blocks.IRON_TRAPDOOR
                || b == Blocks.LADDER
                || b instanceof net.minecraft.world.level.block.IronBarsBlock) return DENSITY_LIGHT;

        // Thin wood overrides — slabs, doors, fences
        if (state.is(BlockTags.WOODEN_SLABS)   || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.FENCES)      || state.is(BlockTags.FENCE_GATES))
            return DENSITY_THIN_WOOD;

        // Heavy overrides
        if (b == Blocks.OBSIDIAN || b == Blocks.CRYING_OBSIDIAN
                || b == Blocks.FURNACE || b == Blocks.BLAST_FURNACE || b == Blocks.SMOKER
                || state.is(BlockTags.STONE_BRICKS) || state.is(BlockTags.WALLS)
                || state.is(BlockTags.SAND) || state.is(BlockTags.DIRT)
                || b == Blocks.STONE || b == Blocks.COBBLESTONE || b == Blocks.MOSSY_COBBLESTONE
                || b == Blocks.GRANITE || b == Blocks.DIORITE || b == Blocks.ANDESITE
                || b == Blocks.SMOOTH_STONE || b == Blocks.BRICKS
                || b.getDescriptionId().contains("concrete")) return DENSITY_HEAVY;

        // Iron (ballast) overrides
        if (b == Blocks.IRON_BLOCK || Blocks.COPPER_BLOCK.asList().contains(b)
                || b == Blocks.NETHERITE_BLOCK
                || b == Blocks.RAW_IRON_BLOCK || b == Blocks.RAW_COPPER_BLOCK
                || b == Blocks.RAW_GOLD_BLOCK
                || state.is(BlockTags.ANVIL)
                || b instanceof CannonBlock) return DENSITY_IRON;
        if (b == Blocks.GOLD_BLOCK) return DENSITY_GOLD;

        // Default is 0.38 unless caught by the checks above
        return DENSITY_WOOD;
    }

    /**
     * Compute total mass (structural blocks + enclosed water + enclosed lava).
     */
    public static double computeDisplacement(List<StoredBlock> allBlocks) {
        double weight = 0.0;
        for (StoredBlock block : allBlocks) {
            BlockState state = block.blockState();
            if (state.isAir()) continue;

            // Captured fluid adds its own mass: 1.0 per water cell and 2.0 per lava cell.
            if (state.is(Blocks.WATER)) {
                weight += 1.0;
            } else if (state.is(Blocks.LAVA)) {
                weight += 2.0;
            } else {
                weight += blockDensity(state);
            }
        }
        return weight;
    }

    /**
     * Depth below the ship's lowest layer at which the displaced fluid volume equals the
     * ship's mass. Scans layer by layer, accumulating the enclosed area of each layer.
     */
    public static double computeDraftDepth(List<StoredBlock> blocks, double fluidDensity) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (StoredBlock b : blocks) {
            int y = b.relativePos().getY();
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        // An empty list has no layers, so the draft defaults to 1.0.
        if (minY > maxY) return 1.0; // Empty fallback
        return computeDraftDepth(blocks, minY, maxY, fluidDensity);
    }

    private static double computeDraftDepth(List<StoredBlock> allBlocks, int relMinY, int relMaxY, double fluidDensity) {
        double weight = computeDisplacement(allBlocks);  // solid hull + enclosed fluids

        // Non-positive or near-zero densities fall back to water density.
        double rho = fluidDensity > 1e-6 ? fluidDensity : 1.0;
        // Turns mass into the fluid volume it must displace. A denser fluid gives a proportionally
        // shallower draft.
        weight /= rho;

        // A hull that is all air, or that weighs nearly nothing, has zero draft.
        if (weight < 1e-6) return 0.0; // Empty hull

        // Pre-compute solid cells per Y-layer for the 2D enclosed-area flood fill.
        Map<Integer, Set<Long>> solidByLayer = new HashMap<>();
        int globalMinX = Integer.MAX_VALUE, globalMaxX = Integer.MIN_VALUE;
        int globalMinZ = Integer.MAX_VALUE, globalMaxZ = Integer.MIN_VALUE;

        for (StoredBlock block : allBlocks) {
            BlockPos rp = block.relativePos();
            globalMinX = Math.min(globalMinX, rp.getX());
            globalMaxX = Math.max(globalMaxX, rp.getX());
            globalMinZ = Math.min(globalMinZ, rp.getZ());
            globalMaxZ = Math.max(globalMaxZ, rp.getZ());

            BlockState state = block.blockState();
            if (!state.isAir()
                    && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)
                    && !(state.getBlock() instanceof BalloonFoot)) {
                solidByLayer.computeIfAbsent(rp.getY(), k -> new HashSet<>())
                            .add(packXZ(rp.getX(), rp.getZ()));
            }
        }

        double cumulativeVolume = 0.0;
        for (int y = relMinY; y <= relMaxY; y++) {
            Set<Long> layerSolids = solidByLayer.getOrDefault(y, Collections.emptySet());
            // Every layer uses the bounding box of all stored blocks, not its own. A layer's area
            // counts its solid cells plus every cell they wall in.
            int layerArea = computeEnclosedArea(layerSolids, globalMinX, globalMaxX, globalMinZ, globalMaxZ);
            cumulativeVolume += layerArea;

            if (cumulativeVolume >= weight) {
                double excess = cumulativeVolume - weight;
                // Only part of the last layer is needed to reach the weight. For example, weight
                // 30 with layer areas 20 and 20 gives cumulative 40 and excess 10, so fraction = 1
                // - 10/20 = 0.5 and the draft is 1.5.
                double fraction = 1.0 - (layerArea > 0 ? excess / layerArea : 0);
                return (y - relMinY) + fraction;
            }
        }

        // The whole hull's enclosed volume is still below the weight, so the draft is capped at
        // the full hull height.
        return (relMaxY - relMinY) + 1;
    }

    /**
     * Enclosed area of one Y-layer via 2D XZ flood fill. Cells reachable from outside the
     * expanded bounding box without crossing a solid cell are exterior; every other cell in
     * the bounding box (solid or enclosed) counts toward the area.
     */
    private static int computeEnclosedArea(Set<Long> solidPositions, int minX, int maxX, int minZ, int maxZ) {
        // A layer with no solid cells adds no volume, even if it lies inside the hull's box.
        if (solidPositions.isEmpty()) return 0;

        // Expand by 1 to guarantee a non-empty exterior region around the ship's bbox.
        int shellMinX = minX - 1, shellMaxX = maxX + 1;
        int shellMinZ = minZ - 1, shellMaxZ = maxZ + 1;

        // Flood-fill exterior air from the expanded boundary (solids block propagation).
        Set<Long> exterior = new HashSet<>();
        Queue<long[]> queue = new ArrayDeque<>();
        for (int x = shellMinX; x <= shellMaxX; x++) {
            for (int z = shellMinZ; z <= shellMaxZ; z++) {
                if (x != shellMinX && x != shellMaxX && z != shellMinZ && z != shellMaxZ) continue;
                long key = packXZ(x, z);
                if (!solidPositions.contains(key) && exterior.add(key)) {
                    queue.add(new long[]{x, z});
                }
            }
        }
        int[][] dirs4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            long[] pos = queue.poll();
            int cx = (int) pos[0], cz = (int) pos[1];
            for (int[] d : dirs4) {
                int nx = cx + d[0], nz = cz + d[1];
                if (nx < shellMinX || nx > shellMaxX || nz < shellMinZ || nz > shellMaxZ) continue;
                long key = packXZ(nx, nz);
                if (!solidPositions.contains(key) && exterior.add(key)) {
                    queue.add(new long[]{nx, nz});
                }
            }
        }

        // Area = bbox cells minus exterior cells.
        int area = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Solid and enclosed cells both count. For example, a 3×3 ring of 8 solids around
                // one empty cell gives area 9.
                if (!exterior.contains(packXZ(x, z))) area++;
            }
        }
        return area;
    }

    /**
     * Probe one column beside each side of the hull footprint for the given fluid and return
     * the Y of that fluid column's top cell. {@link #NO_FLUID_DETECTED} signals that no probe
     * found the fluid.
     */
    private static int detectFluidSurfaceY(ServerLevel world, BlockPos drivePos,
            int hullMinX, int hullMinZ, int hullMaxX, int hullMaxZ, int hullMinY, int hullMaxY,
            Block fluidBlock) {
        int[][] probes = {
            { hullMinX - 1, (hullMinZ + hullMaxZ) / 2 },
            { hullMaxX + 1, (hullMinZ + hullMaxZ) / 2 },
            { (hullMinX + hullMaxX) / 2, hullMinZ - 1 },
            { (hullMinX + hullMaxX) / 2, hullMaxZ + 1 },
        };
        // Walk each probe column from just above the hull down to a few blocks below it,
        // looking for the first target-fluid cell.
        for (int[] xz : probes) {
            // The column is scanned from two above the hull top to five below its bottom. The
            // first of the four probes that hits the fluid wins.
            for (int y = hullMaxY + 2; y >= hullMinY - 5; y--) {
                BlockPos probe = new BlockPos(xz[0], y, xz[1]);
                if (world.getBlockState(probe).is(fluidBlock)) {
                    // Walk up (at most 20 cells) to the top of this fluid run and return its Y.
                    for (int wy = y; wy <= y + 20; wy++) {
                        BlockPos above = new BlockPos(xz[0], wy + 1, xz[1]);
                        if (!world.getBlockState(above).is(fluidBlock)) return wy;
                    }
                    return y;
                }
            }
        }
        return NO_FLUID_DETECTED;
    }

    private static long packXZ(int x, int z) {
        // The z half is masked to 32 bits before the OR. Without the mask a negative z would
        // sign-extend and overwrite the x half. For example, x = 5, z = -1 must pack to
        // 0x00000005_FFFFFFFF, not to all ones.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static boolean isInBounds(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * Probe list for BFS expansion at {@code pos}: the 6 face-adjacent neighbors, or all
     * 26 neighbors of the 3×3×3 cube (diagonals included) when {@code full} is true.
     */
    private static List<BlockPos> neighbors(BlockPos pos, boolean full) {
        List<BlockPos> out = new ArrayList<>(full ? 26 : 6);
        if (full) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        out.add(pos.offset(dx, dy, dz));
                    }
                }
            }
        } else {
            for (Direction dir : Direction.values()) {
                out.add(pos.relative(dir).immutable());
            }
        }
        return out;
    }

    /**
     * Per-block neighbor filter for {@link #assemble}. Based on {@link #neighbors} (26
     * neighbors above the waterline, 6 otherwise), then:
     *  - Wall decorations: no neighbors at all.
     *  - Balloon feet: never propagate downward.
     *  - Above the waterline: no diagonal downward propagation; straight down is kept.
     *  - Top slabs: don't propagate to the cell directly below.
     */
    static List<BlockPos> propagationNeighbors(BlockPos current, BlockState state, boolean aboveWaterline) {
        // Wall decorations are captured but never spread the fill.
        if (isWallDecoration(state)) {
            // A decoration never leads the fill anywhere, whatever its position.
            return java.util.List.of();
        }

        // Balloon feet never spread downward, so the fill cannot reach the ground beneath a blimp.
        boolean isFoot = state.getBlock() instanceof net.galbenix.mod.block.BalloonFoot;
        // A top slab does not spread to the cell directly below it, so a slab ceiling does not
        // pull in what sits beneath.
        boolean isTopSlab = state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.TOP;

        // Below the waterline, and for every blimp, only face neighbours are generated.
        List<BlockPos> raw = neighbors(current, aboveWaterline);
        java.util.List<BlockPos> out = new java.util.ArrayList<>(raw.size());
        for (BlockPos n : raw) {
            // Foot: skip any strictly-below neighbor.
            if (isFoot && n.getY() < current.getY()) continue;
            // Above waterline: skip lower neighbors that are diagonally offset.
            if (aboveWaterline && n.getY() < current.getY()
                    && (n.getX() != current.getX() || n.getZ() != current.getZ())) continue;
            // Top slab: skip the cell directly below.
            if (isTopSlab
                    && n.getX() == current.getX() && n.getZ() == current.getZ()
                    && n.getY() == current.getY() - 1) continue;
            out.add(n);
        }
        return out;
    }

    /**
     * Restore captured blocks into the world at the target position, rotated by
     * {@code rotationQuarters}. Solid blocks are placed first (lowest Y first), then air
     * and water cells; drops are suppressed throughout.
     */
    public static void disassemble(ServerLevel world, List<StoredBlock> blocks,
                                    BlockPos origin, int rotationQuarters) {
        // The flag is reset in finally, so an exception during placement cannot leave drops
        // suppressed.
        SailBlock.SUPPRESS_DROPS.set(true);
        try {
            // Collect every block that is neither air nor water
            List<StoredBlock> solidBlocks = new ArrayList<>();
            for (StoredBlock stored : blocks) {
                BlockState state = stored.blockState();
                // Lava counts as solid here and is placed in the first stage.
                if (state.isAir() || state.is(Blocks.WATER)) continue;
                solidBlocks.add(stored);
            }
            // Sort by Y ascending: place lower blocks before the blocks resting on them
            solidBlocks.sort(Comparator.comparingInt(sb -> sb.relativePos().getY()));
            for (StoredBlock stored : solidBlocks) {
                placeBlock(world, stored, origin, rotationQuarters);
            }

            // Second stage — air and water
            for (StoredBlock stored : blocks) {
                BlockState state = stored.blockState();
                if (!state.isAir() && !state.is(Blocks.WATER)) continue;
                placeBlock(world, stored, origin, rotationQuarters);
            }

            // Post-place pass: notify the neighbors of each placed obsidian block so portal
            // frames re-evaluate. Limited to obsidian to bound the cost on large ships.
            for (StoredBlock stored : blocks) {
                if (!stored.blockState().is(Blocks.OBSIDIAN)) continue;
                BlockPos worldPos = origin.offset(rotateRelativePos(stored.relativePos(), rotationQuarters));
                // Air and water were placed with client updates only. This pass sends neighbour
                // updates around obsidian.
                world.updateNeighborsAt(worldPos, Blocks.OBSIDIAN, null);
            }
        } finally {
            SailBlock.SUPPRESS_DROPS.set(false);
        }

        MagicDriveMod.LOGGER.info("Disassembled ship: {} blocks placed at {}, rotation: {}",
                blocks.size(), origin.toShortString(), rotationQuarters * 90);

        // Diagnostic — verification of placed obsidian, only when debug logging is enabled.
        if (MagicDriveMod.LOGGER.isDebugEnabled()) {
        // For every placed obsidian, read it back and probe each face: air faces are checked for
        // an empty portal frame via PortalShape.findEmptyPortalShape, other neighbors are logged.
        for (StoredBlock stored : blocks) {
            if (!stored.blockState().is(Blocks.OBSIDIAN)) continue;
            BlockPos worldPos = origin.offset(rotateRelativePos(stored.relativePos(), rotationQuarters));
            BlockState actual = world.getBlockState(worldPos);
            if (!actual.is(Blocks.OBSIDIAN)) {
                MagicDriveMod.LOGGER.warn("[Portal debug] Obsidian expected at {} but got {}", worldPos, actual);
                continue;
            }
            for (Direction dir : Direction.values()) {
                BlockPos adj = worldPos.relative(dir);
                BlockState adjState = world.getBlockState(adj);
                if (adjState.isAir()) {
                    // Only for the log. Nothing is lit or changed here.
                    Optional<PortalShape> portalX = PortalShape.findEmptyPortalShape(world, adj, Direction.Axis.X);
                    Optional<PortalShape> portalZ = PortalShape.findEmptyPortalShape(world, adj, Direction.Axis.Z);
                    if (portalX.isPresent() || portalZ.isPresent()) {
                        MagicDriveMod.LOGGER.debug(
                                "[Portal debug] Valid frame detected from air at {} (X={}, Z={})",
                                adj, portalX.isPresent(), portalZ.isPresent());
                    }
                } else if (!adjState.is(Blocks.OBSIDIAN) && !adjState.is(Blocks.WATER)) {
                    MagicDriveMod.LOGGER.debug(
                            "[Portal debug] Obsidian at {} has neighbor {} = {}",
                            worldPos, dir, adjState);
                }
            }
        }
        } // end isDebugEnabled()
    }

    private static void placeBlock(ServerLevel world, StoredBlock stored,
                                    BlockPos origin, int rotationQuarters) {
        BlockPos relPos = rotateRelativePos(stored.relativePos(), rotationQuarters);
        BlockPos worldPos = origin.offset(relPos);
        BlockState state = rotateBlockState(stored.blockState(), rotationQuarters);
        BlockState existing = world.getBlockState(worldPos);

        // Air placements don't overwrite solid blocks — but do replace water and
        // aquatic plants (kelp/seagrass) at the landing site.
        if (state.isAir() && !existing.isAir()
                && !existing.is(Blocks.WATER)
                && !isAquaticIntrusion(existing)) return;

        // Strip waterlogged unless the target cell already holds water
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)
                && !existing.is(Blocks.WATER)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
        }

        // Sleepers were woken before assembly, so a captured OCCUPIED=true is stale.
        if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                && state.hasProperty(BlockStateProperties.OCCUPIED)
                && state.getValue(BlockStateProperties.OCCUPIED)) {
            state = state.setValue(BlockStateProperties.OCCUPIED, false);
        }

        // Air and water only update clients; solid blocks also notify neighbors.
        int flags = (state.isAir() || state.is(Blocks.WATER))
                ? Block.UPDATE_CLIENTS : Block.UPDATE_ALL;
        world.setBlock(worldPos, state, flags);

        if (stored.blockEntityNbt() != null) {
            BlockEntity blockEntity = world.getBlockEntity(worldPos);
            if (blockEntity != null) {
                // A copy is used so the stored NBT stays free of coordinates and can be placed
                // again.
                CompoundTag nbt = stored.blockEntityNbt().copy();
                nbt.putInt("x", worldPos.getX());
                nbt.putInt("y", worldPos.getY());
                nbt.putInt("z", worldPos.getZ());
                // Load problems are reported to the mod logger.
                net.minecraft.util.ProblemReporter reporter =
                    new net.minecraft.util.ProblemReporter.ScopedCollector(MagicDriveMod.LOGGER);
                net.minecraft.world.level.storage.ValueInput readView =
                    net.minecraft.world.level.storage.TagValueInput.create(
                        reporter, world.registryAccess(), nbt);
                blockEntity.loadWithComponents(readView);
                // Marks the block entity changed after loading, so its restored data is saved.
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Rotate a relative BlockPos around the Y axis by {@code quarterTurns * 90} degrees clockwise
     * (looking down -Y). Used by {@link #disassemble} to map stored relative offsets to the
     * target orientation.
     *
     * <ul>
     *   <li>Q=0: no rotation.</li>
     *   <li>Q=1: CW 90.</li>
     *   <li>Q=2: 180.</li>
     *   <li>Q=3: CCW 90.</li>
     * </ul>
     */
    public static BlockPos rotateRelativePos(BlockPos pos, int quarterTurns) {
        // Normalises any int, negative included, into 0..3. For example, -1 becomes 3 and 5
        // becomes 1, so callers may pass raw turn counters.
        quarterTurns = ((quarterTurns % 4) + 4) % 4;
        int x = pos.getX();
        int z = pos.getZ();
        return switch (quarterTurns) {
            case 0 -> pos;
            // Clockwise seen from above: a block one cell east (1, y, 0) moves one cell south to
            // (0, y, 1). The Y coordinate is never changed.
            case 1 -> new BlockPos(-z, pos.getY(), x);
            case 2 -> new BlockPos(-x, pos.getY(), -z);
            case 3 -> new BlockPos(z, pos.getY(), -x);
            default -> pos;
        };
    }

    /**
     * Rotate a BlockState around the Y axis by {@code quarterTurns * 90} deg CW, using
     * vanilla's {@link BlockState#rotate(Rotation)} once per quarter turn.
     * Q=0 returns the input unchanged.
     */
    public static BlockState rotateBlockState(BlockState state, int quarterTurns) {
        quarterTurns = ((quarterTurns % 4) + 4) % 4;
        if (quarterTurns == 0) return state;
        BlockState rotated = state;
        for (int i = 0; i < quarterTurns; i++) {
            // Applying one quarter turn repeatedly keeps the state's facing in step with
            // rotateRelativePos.
            rotated = rotated.rotate(Rotation.CLOCKWISE_90);
        }
        return rotated;
    }

    /**
     * Whether {@code fluidPos} sits inside a glass-walled tank: along at least one axis,
     * both directions reach a glass wall through the same fluid within a short run.
     * Glass, tinted glass and stained glass count as walls.
     */
    private static boolean isGlassBoundedTank(ServerLevel world, BlockPos fluidPos) {
        Block fluid = world.getBlockState(fluidPos).getBlock();
        // Only water and lava cells can be tank contents.
        if (fluid != Blocks.WATER && fluid != Blocks.LAVA) return false;
        // Per-axis: sealed iff both directions hit a glass wall, with only matching fluid
        // in between.
        Direction[][] axes = {
            { Direction.EAST,  Direction.WEST },
            { Direction.UP,    Direction.DOWN },
            { Direction.NORTH, Direction.SOUTH }
        };
        for (Direction[] axis : axes) {
            int dPos = scanDistanceToGlass(world, fluidPos, axis[0], fluid);
            int dNeg = scanDistanceToGlass(world, fluidPos, axis[1], fluid);
            // Both rays must end on glass, and the fluid cells between the walls along this axis,
            // this cell included, can number at most MAX_TANK_RUN. For example, glass two cells
            // east and three cells west gives dPos 1 and dNeg 2, which is a 4-cell-wide tank.
            if (dPos >= 0 && dNeg >= 0 && dPos + dNeg <= MAX_TANK_RUN - 1) return true;
        }
        return false;
    }

    private static final int MAX_TANK_RUN = 8;

    /**
     * Walk from {@code start} along {@code dir} through the given fluid. Returns the number of
     * fluid cells between start (exclusive) and the first glass cell, or -1 if the ray hits
     * a non-fluid non-glass block or takes more than {@link #MAX_TANK_RUN} steps.
     */
    private static int scanDistanceToGlass(ServerLevel world, BlockPos start, Direction dir, Block fluid) {
        BlockPos cur = start;
        for (int d = 0; d < MAX_TANK_RUN; d++) {
            cur = cur.relative(dir);
            BlockState s = world.getBlockState(cur);
            // d counts the fluid cells already passed, so glass on the very first step returns 0.
            // At most 7 fluid cells can lie before the glass.
            if (isGlassWall(s)) return d;
            // Any other block, including a different fluid, ends the ray as unbounded.
            if (!s.is(fluid)) return -1;
        }
        return -1;
    }

    // Glass, tinted glass and stained glass count as tank walls.
    private static boolean isGlassWall(BlockState state) {
        return state.is(Blocks.GLASS) || state.is(Blocks.TINTED_GLASS) || state.getBlock() instanceof StainedGlassBlock;
    }

    // Ice directly on top of water is frozen lake surface, not a ship block. Admitting it to
    // the BFS would let the fill spread across the whole frozen surface.
    static boolean isWaterSurfaceIce(net.minecraft.world.level.BlockGetter view, BlockPos pos, BlockState state) {
        if (!state.is(Blocks.ICE) && !state.is(Blocks.PACKED_ICE)
                && !state.is(Blocks.BLUE_ICE) && !state.is(Blocks.FROSTED_ICE)) return false;
        BlockState below = view.getBlockState(pos.below());
        // Water below can be a water source, flowing water, or a waterlogged block.
        return below.getFluidState().is(Fluids.WATER) || below.getFluidState().is(Fluids.FLOWING_WATER);
    }

    // Any block eligible to be part of a ship. Excluded: air, water, lava, bubble columns,
    // ship barriers, light blocks, portal blocks, and natural bridge blocks (plants, corals).
    static boolean isShipBlock(BlockState state) {
        if (state.isAir())                             return false;
        if (state.is(Blocks.WATER))                    return false;
        if (state.is(Blocks.LAVA))                     return false;
        if (state.is(Blocks.BUBBLE_COLUMN))            return false;
        if (state.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock) return false;
        if (state.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) return false;
        if (state.is(Blocks.LIGHT))                    return false;
        // Portal blocks are derived from their frames and are not captured.
        if (state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_GATEWAY))       return false;

        // Natural plants and corals belong to the ground, not the hull.
        if (isNaturalBridge(state))                   return false;

        return true;
    }

    /** Aquatic plants (kelp, seagrass) that stored air cells may overwrite on placement. */
    public static boolean isAquaticIntrusion(BlockState state) {
        return state.is(Blocks.KELP)         || state.is(Blocks.KELP_PLANT)
            || state.is(Blocks.SEAGRASS)     || state.is(Blocks.TALL_SEAGRASS);
    }

    /** A snow layer block with exactly one layer. */
    public static boolean isThinSnowLayer(BlockState state) {
        return state.is(Blocks.SNOW)
            && ((int) state.getValue(BlockStateProperties.LAYERS)) == 1;
    }

    /** Natural plant, vine and coral blocks that belong to the terrain rather than the hull. */
    public static boolean isNaturalBridge(BlockState state) {
        return state.is(Blocks.KELP)         || state.is(Blocks.KELP_PLANT)
            || state.is(Blocks.SEAGRASS)     || state.is(Blocks.TALL_SEAGRASS)
            || state.is(Blocks.SEA_PICKLE)
            || state.is(BlockTags.CORAL_BLOCKS)
            || state.is(BlockTags.CORAL_PLANTS)
            || state.is(BlockTags.WALL_CORALS)
            || state.is(Blocks.LILY_PAD)
            || state.is(Blocks.VINE)         || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES) || state.is(Blocks.WEEPING_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES) || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.BAMBOO)       || state.is(Blocks.BAMBOO_SAPLING)
            || state.is(Blocks.SUGAR_CANE)   || state.is(Blocks.CACTUS)
            || state.is(Blocks.SHORT_GRASS)  || state.is(Blocks.TALL_GRASS)
            || state.is(Blocks.FERN)         || state.is(Blocks.LARGE_FERN)
            || state.is(Blocks.DEAD_BUSH)    || state.is(Blocks.BUSH)
            || state.is(Blocks.SHORT_DRY_GRASS) || state.is(Blocks.TALL_DRY_GRASS)
            || state.is(Blocks.FIREFLY_BUSH) || state.is(Blocks.CACTUS_FLOWER)
            || state.is(Blocks.WILDFLOWERS)  || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.PINK_PETALS)  || state.is(Blocks.LEAF_LITTER)
            || state.is(Blocks.RED_MUSHROOM) || state.is(Blocks.BROWN_MUSHROOM)
            || state.is(BlockTags.FLOWERS)
            || state.is(SAPLINGS_TAG);
    }

    /** Torches (standing and wall variants of normal, soul and redstone torches) and lanterns. */
    public static boolean isGroundLight(BlockState state) {
        return state.is(Blocks.TORCH)           || state.is(Blocks.WALL_TORCH)
            || state.is(Blocks.SOUL_TORCH)      || state.is(Blocks.SOUL_WALL_TORCH)
            || state.is(Blocks.REDSTONE_TORCH)  || state.is(Blocks.REDSTONE_WALL_TORCH)
            || state.getBlock() instanceof net.minecraft.world.level.block.LanternBlock;
    }

    /** Decorations and fixtures that mount on a host surface. They are captured when reached
     *  but never spread the BFS themselves. */
    public static boolean isWallDecoration(BlockState state) {
        return state.is(Blocks.LADDER)
            || state.is(BlockTags.TRAPDOORS)
            || state.is(BlockTags.ALL_SIGNS)
            || state.is(BlockTags.BANNERS)
            || state.is(BlockTags.BUTTONS)
            || state.is(Blocks.LEVER)
            || state.is(Blocks.TORCH)               || state.is(Blocks.WALL_TORCH)
            || state.is(Blocks.SOUL_TORCH)          || state.is(Blocks.SOUL_WALL_TORCH)
            || state.is(Blocks.REDSTONE_TORCH)      || state.is(Blocks.REDSTONE_WALL_TORCH)
            || state.is(BlockTags.CAMPFIRES)
            || state.is(BlockTags.CANDLES)
            || state.getBlock() instanceof net.minecraft.world.level.block.LanternBlock;
    }

    private static BlockState neutralizePortal(BlockState state) {
        // Applied to structural and interior cells alike, so no portal block is ever stored.
        if (state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }
}
