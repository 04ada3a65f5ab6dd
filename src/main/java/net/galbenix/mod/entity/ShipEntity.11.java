package net.galbenix.mod.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {
    public enum WaterStatus { IN_WATER, UNDER_WATER, ON_LAND, IN_AIR }

    // Ship-local <-> world transform: translation to (cx, cy, cz) plus a
    // rotation about the Y axis given by cos/sin.
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        public Vec3 toWorld(Vec3 local)    {
            return new Vec3(cx + local.x * cos - local.z * sin,
                            cy + local.y,
                            cz + local.x * sin + local.z * cos);
        }
        /**
         * Same rotation as toWorld without the translation, for offsets and directions rather than
         * positions.
         */
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(local.x * cos - local.z * sin,
                            local.y,
                            local.x * sin + local.z * cos);
        }
        /**
         * Inverse of toWorld when cos² + sin² = 1. With cos = 0 and sin = 1, local (1, 0, 0) goes
         * to world (cx, cy, cz + 1), and toLocal maps it back to (1, 0, 0). Both methods must be
         * given the cos and sin of the same angle.
         */
        public Vec3 toLocal(Vec3 world)    {
            double dx = world.x - cx, dz = world.z - cz;
            return new Vec3( dx * cos + dz * sin,
                             world.y - cy,
                            -dx * sin + dz * cos);
        }
    }

    protected static final EntityDataAccessor<Boolean> MOVING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Float> SYNCED_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    protected List<StoredBlock> shipBlocks = new ArrayList<>();

    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    private Set<BlockPos> shipRelativePositions = new HashSet<>();

    // Reverse lookup from relativePos to the index in shipBlocks. Ladder
    // barrier placement uses this to check whether a world cell corresponds
    // to a ladder in the hull, so only the cells around each player need
    // to be walked.
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();
    protected float currentSpeed = 0f;
    // Y of the last detected fluid surface; written by detectWaterStatus.
    protected double waterLevel = 0;
    protected double verticalVelocity = 0.0;
    protected boolean stopping = false;

    // Entities being carried by the ship, with an offset per entity.
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();
    // Mobs in tow, keyed by UUID, with their offset.
    private final Map<UUID, Vec3> towedMobOffsets = new HashMap<>();
    // Original yaw of each towed mob, keyed by UUID.
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();
    // Boat passengers whose noPhysics and no-gravity flags are re-applied
    // after load.
    private final Set<UUID> boatPassengerUuids = new HashSet<>();
    // Ladder-barrier scan buffers, reused by placeLadderBarriers: the
    // previous set holds the barriers placed before this call, the desired
    // set the cells that should hold one now.
    private final HashSet<BlockPos> previousLadderBuffer = new HashSet<>();
    private final HashSet<BlockPos> desiredLadderBuffer = new HashSet<>();
    private final Map<BlockPos, BlockState> barrierPositions = new HashMap<>();
    private final Map<BlockPos, BlockState> ladderBarrierPositions = new HashMap<>();

    private InterpolationHandler interpolator = new InterpolationHandler(this, 5);
    private int currentLerpDuration = 5;
    /**
     * NaN marks that no synced heading has been taken into the smoothing yet.
     */
    private float prevSyncedHeading = Float.NaN;
    private float latestSyncedHeading = Float.NaN;

    // Reduces an 8-bit mask to a half-block mask: 240 (top half) when the
    // set bits lie, on average, in the upper half, else 15 (bottom half).
    // An empty mask stays 0.
    private static int approximateAnchoredMask(int mask) {
        // Only the low 8 bits count, so a negative or wider int gives the same result as its last
        // byte.
        mask &= 0xff;
        if (mask == 0) return 0;
        int sum = 0;
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if ((mask & 1 << i) != 0) {
                sum += i;
                count++;
            }
        }
        // Gives the top half when the mean set-bit index is at least 4. Mask 7 (bits 0–2) has sum
        // 3 and count 3, and 3 < 12, so it gives 15. Mask 192 (bits 6–7) has sum 13 and count 2,
        // and 13 ≥ 8, so it gives 240.
        return sum >= count * 4 ? 240 : 15;
    }

    // 8-bit vertical coverage mask for a given BlockState: bottom-filled
    // shapes (bottom slabs, bottom stairs, balloon feet) give 00001111 = 15,
    // top-filled ones 11110000 = 240, double slabs 255, anything else 0.
    private static int slabOrStairMask(net.minecraft.world.level.block.state.BlockState stored) {
        if (stored.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            net.minecraft.world.level.block.state.properties.SlabType t =
                stored.getValue(BlockStateProperties.SLAB_TYPE);
            if (t == net.minecraft.world.level.block.state.properties.SlabType.BOTTOM) return 15;
            if (t == net.minecraft.world.level.block.state.properties.SlabType.TOP)    return 240;
            // The remaining slab type, a double slab, covers the whole block.
            return 255;
        }
        // Stairs always carry HALF, and only its TOP value gives the upper mask.
        if (stored.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
            net.minecraft.world.level.block.state.properties.Half h =
                stored.getValue(BlockStateProperties.HALF);
            return h == net.minecraft.world.level.block.state.properties.Half.TOP ? 240 : 15;
        }
        if (stored.getBlock() instanceof net.galbenix.mod.block.BalloonFoot) return 15;

        return 0;
    }

    // Local-Y (relative to the block's bottom) where a walking player's feet
    // should rest on top of this block. Nominal 1.0 for full cubes; 0.5 for
    // bottom slabs, bottom stairs and balloon feet.
    private static double walkableTopOffset(net.minecraft.world.level.block.state.BlockState stored) {
        if (stored.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            net.minecraft.world.level.block.state.properties.SlabType t =
                stored.getValue(BlockStateProperties.SLAB_TYPE);
            return t == net.minecraft.world.level.block.state.properties.SlabType.BOTTOM ? 0.5 : 1.0;
        }
        if (stored.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
            net.minecraft.world.level.block.state.properties.Half h =
                stored.getValue(BlockStateProperties.HALF);
            return h == net.minecraft.world.level.block.state.properties.Half.BOTTOM ? 0.5 : 1.0;
        }
        // Top slabs, double slabs and top stairs fall through to a full 1.0.
        if (stored.getBlock() instanceof net.galbenix.mod.block.BalloonFoot) return 0.5;
        return 1.0;
    }

    // Whether a stored block gets a collision barrier. Air, fluids and
    // small passthrough blocks are skipped.
    private static boolean needsBarrier(net.minecraft.world.level.block.state.BlockState stored) {
        if (stored.isAir() || stored.is(net.minecraft.world.level.block.Blocks.WATER)
                           || stored.is(net.minecraft.world.level.block.Blocks.LAVA)) return false;

        var block = stored.getBlock();

        // Doors/trapdoors/gates only need barriers when closed — open states
        // free their cell for passage and a barrier would lock them out.
        if (block instanceof net.minecraft.world.level.block.DoorBlock
         || block instanceof net.minecraft.world.level.block.TrapDoorBlock
         || block instanceof net.minecraft.world.level.block.FenceGateBlock) {
            // Closed states need a barrier and open ones stay passable. This check comes before
            // the passthrough list, so these three kinds never reach the final return.
            return !stored.getValue(BlockStateProperties.OPEN);
        }

        // Passthrough blocks.
        if (block instanceof net.minecraft.world.level.block.TorchBlock) return false;
        // Ladders never get a main barrier; placeLadderBarriers handles their cells separately.
        if (stored.is(net.minecraft.world.level.block.Blocks.LADDER)) return false;
        if (block instanceof net.minecraft.world.level.block.LanternBlock) return false;
        if (block instanceof net.minecraft.world.level.block.SignBlock) return false;
        if (block instanceof net.minecraft.world.level.block.AbstractBannerBlock) return false;
        if (block instanceof net.minecraft.world.level.block.ButtonBlock
         || block instanceof net.minecraft.world.level.block.PressurePlateBlock) return false;
        if (block instanceof net.minecraft.world.level.block.CarpetBlock) return false;

        return true;
    }

    // For every cell in previousBarriers that is no longer in
    // barrierPositions and still holds a ship barrier, put back the
    // original block recorded for it.
    private void cleanupStaleBarriers(net.minecraft.server.level.ServerLevel world,
                                      Map<BlockPos, BlockState> previousBarriers) {
        for (var entry : previousBarriers.entrySet()) {
            if (barrierPositions.containsKey(entry.getKey())) continue;
            BlockState current = world.getBlockState(entry.getKey());
            // A cell that no longer holds a ship barrier is left alone, so a block placed there
            // since is not overwritten. Flag 2 sends the change to clients.
            if (current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock) {
                world.setBlock(entry.getKey(), entry.getValue(), 2);
            }
        }
    }

    protected void restoreBarriers(net.minecraft.server.level.ServerLevel world) {
        Iterator<Map.Entry<BlockPos, BlockState>> iter = barrierPositions.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            BlockState original = entry.getValue();
            // Entries whose original is air stay in barrierPositions and their cells are not
            // touched. Every other entry is removed, whether or not its cell still held a barrier.
            if (original.isAir()) continue;
            BlockState current = world.getBlockState(entry.getKey());
            if (current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock) {
                world.setBlock(entry.getKey(), original, 2);
            }
            iter.remove();
        }
    }

    // ── Ladder access barriers ──────────────────────────────────────────────
    // Ladder barriers are placed only in empty world cells that line up with
    // a ladder in the hull and lie near a player, and only while the ship is
    // neither moving nor stopping. Otherwise every existing ladder barrier
    // is restored.
    protected void placeLadderBarriers(net.minecraft.server.level.ServerLevel world) {
        // Snapshot of the barriers placed by the last call, taken before the early-return path
        // clears ladderBarrierPositions.
        previousLadderBuffer.clear();
        previousLadderBuffer.addAll(ladderBarrierPositions.keySet());

        // Skip the player scan while the ship moves horizontally or
        // vertically, and when the hull is empty, stopping or has no box.
        boolean motionGate = Math.abs(currentSpeed) > 0.005f
                             || Math.abs(verticalVelocity) > 0.01;
        boolean stateGate = shipRelativePositions.isEmpty()
                            || stopping
                            || localCollisionBox == null;
        List<Entity> players = Collections.emptyList();
        if (!motionGate && !stateGate) {
            // Scan box = hull box inflated by 2 vertically and by
            // 2 + 0.21× the hull's longest horizontal edge in x/z.
            AABB hullWorld = localCollisionBox.move(trackingPosition());
            // For a hull 10 blocks long in x and 4 in z, horizPad = 2.1, so the box grows by 4.1
            // in x and z and by 2 in y.
            double horizPad = 0.21 * Math.max(hullWorld.maxX - hullWorld.minX, hullWorld.maxZ - hullWorld.minZ);
            AABB scanBox = hullWorld.inflate(2.0 + horizPad, 2.0, 2.0 + horizPad);
            // Passengers and carried entities are skipped, so only players moving freely near the
            // hull cause ladder barriers to be placed.
            players = world.getEntities(this, scanBox,
                e -> e instanceof Player && !e.isPassenger()
                     && !heldEntities.containsKey(e));
        }

        // Gated off or no players nearby: restore every existing ladder
        // barrier and skip placement.
        if (motionGate || stateGate || players.isEmpty()) {
            // Only cells that still hold a ladder barrier are put back. The map is cleared either
            // way, so those cells are not retried on the next call.
            if (!ladderBarrierPositions.isEmpty()) {
                for (var entry : ladderBarrierPositions.entrySet()) {
                    BlockState current = world.getBlockState(entry.getKey());
                    if (current.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                        world.setBlock(entry.getKey(), entry.getValue(), 2);
                    }
                }
                ladderBarrierPositions.clear();
            }
            return;
        }

        ShipPose pose = currentPose();
        BlockState ladderBarrier = MagicDriveMod.SHIP_LADDER_BARRIER_BLOCK.defaultBlockState();
        desiredLadderBuffer.clear();
        // 7×7×7 block neighborhood (radius 3) around each player.
        for (Entity p : players) {
            // Math.floor, not a cast, so negative coordinates round down: -0.3 gives -1, where a
            // cast would give 0.
            int basePX = (int) Math.floor(p.getX());
            int basePY = (int) Math.floor(p.getY());
            int basePZ = (int) Math.floor(p.getZ());
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        int wx = basePX + dx, wy = basePY + dy, wz = basePZ + dz;
                        BlockPos worldPos = new BlockPos(wx, wy, wz);
                        // Neighborhoods of nearby players overlap, so a cell already chosen is not
                        // transformed again.
                        if (desiredLadderBuffer.contains(worldPos)) continue;
                        // Map world cell-center → relativePos index; cells
                        // outside the hull have no entry.
                        Vec3 local = pose.toLocal(new Vec3(wx + 0.5, wy + 0.5, wz + 0.5));
                        // The cell center is transformed rather than its corner, so a rotated hull
                        // maps each world cell to the one hull cell under its middle. Floor keeps
                        // negative local coordinates in the right cell.
                        BlockPos relPos = new BlockPos(
                            (int) Math.floor(local.x),
                            (int) Math.floor(local.y),
                            (int) Math.floor(local.z));
                        // relPosToBlockIndex must match shipBlocks index for index, because idx is
                        // passed straight to shipBlocks.get.
                        Integer idx = relPosToBlockIndex.get(relPos);
                        if (idx == null) continue;
                        BlockState stored =
                            shipBlocks.get(idx).blockState();
                        if (!stored.is(Blocks.LADDER)) continue;
                        // Skip cells holding our main barrier and cells
                        // holding any other non-air block.
                        BlockState current = world.getBlockState(worldPos);
                        if (current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock) continue;
                        // Cells already holding our ladder barrier stay in the desired set, so the
                        // diff below keeps them instead of restoring them.
                        boolean alreadyOurs = current.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock;
                        if (!current.isAir() && !alreadyOurs) continue;
                        desiredLadderBuffer.add(worldPos);
                    }
                }
            }
        }

        // Diff: place new, restore dropped, keep common.
        net.minecraft.world.level.block.state.BlockState air = Blocks.AIR.defaultBlockState();
        // New cells are placed before dropped ones are restored; the two loops touch disjoint
        // positions.
        for (BlockPos pos : desiredLadderBuffer) {
            if (previousLadderBuffer.contains(pos)) continue;
            // Only air cells or cells already ours reach the desired set, so air is recorded as
            // the original for a new placement.
            ladderBarrierPositions.put(pos, air);
            world.setBlock(pos, ladderBarrier, 2);
        }
        for (BlockPos pos : previousLadderBuffer) {
            if (desiredLadderBuffer.contains(pos)) continue;
            BlockState original = ladderBarrierPositions.remove(pos);
            // A position absent from the map has nothing to restore.
            if (original == null) continue;
            BlockState current = world.getBlockState(pos);
            if (current.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                world.setBlock(pos, original, 2);
            }
        }
    }

    /**
     * Puts back every ladder barrier that is still in place, and always empties the map.
     */
    protected void restoreLadderBarriers(net.minecraft.server.level.ServerLevel world) {
        for (var entry : ladderBarrierPositions.entrySet()) {
            BlockState current = world.getBlockState(entry.getKey());
            if (current.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                world.setBlock(entry.getKey(), entry.getValue(), 2);
            }
        }
        ladderBarrierPositions.clear();
    }

    /** Re-apply transient flags (noPhysics + noGravity) to towed mobs and
     *  boat passengers. Looks each UUID up in the level and drops the ones
     *  that are missing or removed so the maps don't accumulate dead
     *  entries. */
    private void restoreTowFlagsAfterLoad(net.minecraft.server.level.ServerLevel world) {
        if (!towedMobOffsets.isEmpty()) {
            Iterator<Map.Entry<UUID, Vec3>> it = towedMobOffsets.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Entity mob = world.getEntity(entry.getKey());
                if (mob == null || mob.isRemoved()) {
                    it.remove();
                    // Keeps towedMobOriginalYaw keyed like towedMobOffsets. Removing through the
                    // iterator avoids a concurrent modification while the map is being walked.
                    towedMobOriginalYaw.remove(entry.getKey());
                    continue;
                }
                mob.noPhysics = true;
                mob.setNoGravity(true);
            }
        }
        if (!boatPassengerUuids.isEmpty()) {
            Iterator<UUID> bit = boatPassengerUuids.iterator();
            while (bit.hasNext()) {
                UUID uuid = bit.next();
                Entity p = world.getEntity(uuid);
                if (p == null || p.isRemoved()) {
                    bit.remove();
                    continue;
                }
                p.noPhysics = true;
                p.setNoGravity(true);
            }
        }
    }

    /** Sweeps the ship's collision box, inflated by 2, for leftover light
     *  blocks, ShipBarrierBlock and ShipLadderBarrierBlock cells and
     *  resets them to air. */
    private void sweepLoadTimeOrphans(net.minecraft.server.level.ServerLevel world) {
        AABB localBox = localCollisionBox;
        // The fallback box spans from the smallest to one past the largest relativePos on each
        // axis. Relative x from -2 to 3 gives minX -2 and maxX 4, so the last block is fully
        // covered.
        if (localBox == null && !shipBlocks.isEmpty()) {
            // No collision box yet: compute one from the relativePos extents.
            int rMinX = Integer.MAX_VALUE, rMinY = Integer.MAX_VALUE, rMinZ = Integer.MAX_VALUE;
            int rMaxX = Integer.MIN_VALUE, rMaxY = Integer.MIN_VALUE, rMaxZ = Integer.MIN_VALUE;
            for (var sb : shipBlocks) {
                var rel = sb.relativePos();
                rMinX = Math.min(rMinX, rel.getX()); rMaxX = Math.max(rMaxX, rel.getX());
                rMinY = Math.min(rMinY, rel.getY()); rMaxY = Math.max(rMaxY, rel.getY());
                rMinZ = Math.min(rMinZ, rel.getZ()); rMaxZ = Math.max(rMaxZ, rel.getZ());
            }
            localBox = new AABB(rMinX, rMinY, rMinZ, rMaxX + 1, rMaxY + 1, rMaxZ + 1);
        }
        if (localBox == null) return; // empty ship — nothing to sweep
        // World-coordinate AABB inflated by 2 for ladder barrier reach.
        AABB sweepBox = localBox.move(getX(), getY(), getZ()).inflate(2.0);
        // Bounds are inclusive, so the loop also reaches the cell holding the box's max face.
        int minX = (int) Math.floor(sweepBox.minX);
        int minY = (int) Math.floor(sweepBox.minY);
        int minZ = (int) Math.floor(sweepBox.minZ);
        int maxX = (int) Math.floor(sweepBox.maxX);
        int maxY = (int) Math.floor(sweepBox.maxY);
        int maxZ = (int) Math.floor(sweepBox.maxZ);
        int cleared = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState bs = world.getBlockState(p);
                    if (bs.is(net.minecraft.world.level.block.Blocks.LIGHT)
                            || bs.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock
                            || bs.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                        // Flags 50: update clients, known shape, no drops.
                        world.setBlock(p, Blocks.AIR.defaultBlockState(), 50);
                        cleared++;
                    }
                }
            }
        }
        if (cleared > 0) {
            MagicDriveMod.LOGGER.warn(
                "Load-time sweep cleared {} orphan transient block(s) around ship {} — likely a non-graceful shutdown left them behind",
                cleared, getUUID());
        }
    }

    // Reduce collected column-surface Y values to a single level we treat
    // as "the lake". With fewer than 3 samples the highest one is used.
    // Otherwise pick the highest surface that is no more than 2 blocks
    // above the median, so a single high outlier column does not decide
    // the level.
    private static double consensusFluidSurface(List<Double> surfaces) {
        // Callers must pass at least one value, because Collections.max throws on an empty list.
        // detectWaterStatus only calls this with a non-empty list.
        if (surfaces.size() < 3) return Collections.max(surfaces);
        List<Double> sorted = new ArrayList<>(surfaces);
        Collections.sort(sorted);
        // Takes the upper middle for an even count. For [62, 62, 63, 70, 62] the median is 62 and
        // the limit 64, so the result is 63 and the 70 column is ignored.
        double median = sorted.get(sorted.size() / 2);
        double best = Double.NEGATIVE_INFINITY;
        // Iterates the unsorted list; the order does not affect the maximum.
        for (double s : surfaces) {
            if (s <= median + 2.0 && s > best) best = s;
        }
        return best;
    }

    /**
     * Fluid, ground and air are judged from five columns below and around the hull. waterLevel is
     * written only when fluid is found.
     */
    private WaterStatus detectWaterStatus() {
        Block fluidBlock = getFluidBlock();

        AABB worldBox = localCollisionBox.move(trackingPosition());
        double boxMinY = worldBox.minY, boxMaxY = worldBox.maxY;

        // Sample at 4 corners + center in XZ.
        int[][] samplePoints = {
            {(int)Math.floor(worldBox.minX), (int)Math.floor(worldBox.minZ)},
            {(int)Math.floor(worldBox.maxX), (int)Math.floor(worldBox.minZ)},
            {(int)Math.floor(worldBox.minX), (int)Math.floor(worldBox.maxZ)},
            {(int)Math.floor(worldBox.maxX), (int)Math.floor(worldBox.maxZ)},
            {(int)Math.floor((worldBox.minX + worldBox.maxX) / 2),
             (int)Math.floor((worldBox.minZ + worldBox.maxZ) / 2)}
        };

        // Collect a fluid-surface Y from every column that has fluid, so one
        // dry sample doesn't turn the whole ship to IN_AIR. foundGround
        // tracks a solid block whose top sits near the hull bottom, to tell
        // ON_LAND from IN_AIR when no column has fluid.
        List<Double> columnSurfaces = new ArrayList<>(samplePoints.length);
        boolean foundGround = false;

        // Walk each column upward from one block below the hull bottom.
        int yStart = (int) Math.floor(boxMinY) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int[] xz : samplePoints) {
            boolean columnHasWater = false;
            // Each column is walked over 65 cells. A column whose fluid is still going at the top
            // of the walk adds no surface.
            for (int y = yStart; y <= yStart + 64; y++) {
                pos.set(xz[0], y, xz[1]);
                BlockState state = level().getBlockState(pos);
                if (state.is(fluidBlock)) {
                    columnHasWater = true;
                } else if (columnHasWater) {
                    // First non-fluid block above the fluid: its Y is the
                    // surface; for ice-like blocks the top of the block.
                    if (isIceLikeBlock(state)) {
                        // Ice-like blocks count as part of the water body, so the surface sits on
                        // their top face.
                        columnSurfaces.add((double) (y + 1));
                    } else {
                        columnSurfaces.add((double) y);
                    }
                    break;
                }
                // Solid world blocks (ignoring light and our barriers) count
                // as ground.
                if (!state.isAir() && !state.is(fluidBlock)
                        && !state.is(net.minecraft.world.level.block.Blocks.LIGHT)
                        && !(state.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock)
                        && !(state.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock)
                        && state.isRedstoneConductor(level(), pos)) {
                    // Require the solid's TOP face to lie within
                    // [minY - 1, minY + 0.5] of the hull's bottom face.
                    double blockTop = y + 1.0;
                    // Block tops are whole numbers. With the hull bottom at 64.0 the window is
                    // [63.0, 64.5] and the walk starts at y 63, so only the block at y 63 (top 64)
                    // counts as ground.
                    if (blockTop >= boxMinY - 1.0 && blockTop <= boxMinY + 0.5) {
                        foundGround = true;
                    }
                }
            }
        }

        // Fluid in any column wins over ground, so a ship beached in shallow water reads IN_WATER.
        if (!columnSurfaces.isEmpty()) {
            // Use consensus surface rather than max — see consensusFluidSurface.
            double highestWaterSurface = consensusFluidSurface(columnSurfaces);
            waterLevel = highestWaterSurface;
            // A surface at or above the hull top means the whole hull is submerged.
            if (highestWaterSurface >= boxMaxY) return WaterStatus.UNDER_WATER;
            return WaterStatus.IN_WATER;
        }
        if (foundGround) return WaterStatus.ON_LAND;
        return WaterStatus.IN_AIR;
    }

    public float getSyncedHeading() {
        return this.entityData.get(SYNCED_HEADING);
    }

    public float getLerpedHeading(float tickDelta) {
        // Before the first client tick both fields are NaN, so the raw synced value is used
        // instead.
        if (Float.isNaN(latestSyncedHeading)) return getSyncedHeading();
        return Mth.rotLerp(tickDelta, prevSyncedHeading, latestSyncedHeading);
    }

    private void tickClientInterpolation() {
        int desiredDuration = this.entityData.get(MOVING)
            ? getMovingLerpDuration() : getIdleLerpDuration();
        // The interpolation handler is rebuilt only when the moving flag switches the duration,
        // not on every tick.
        if (desiredDuration != currentLerpDuration) {
            interpolator = new InterpolationHandler(this, desiredDuration);
            currentLerpDuration = desiredDuration;
        }

        float syncedHeading = getSyncedHeading();
        float currentYaw = getYRot();
        // wrapDegrees takes the short way round: a synced 170 and a current -170 give -20, not
        // 340.
        float diff = Mth.wrapDegrees(syncedHeading - currentYaw);
        if (Math.abs(diff) < 0.1f) {
            setYRot(syncedHeading);
        } else {
            // Closes 40% of the remaining gap per tick: a 10° gap shrinks by 4°, then by 3.6°, and
            // snaps once it is under 0.1°.
            setYRot(currentYaw + diff * 0.4f);
        }

        if (Float.isNaN(latestSyncedHeading)) {
            prevSyncedHeading = syncedHeading;
            latestSyncedHeading = syncedHeading;
        } else {
            prevSyncedHeading = latestSyncedHeading;
            // latestSyncedHeading moves halfway toward the synced value each tick. The previous
            // value is kept so getLerpedHeading can blend between the two within a tick.
            latestSyncedHeading = Mth.rotLerp(0.5f, latestSyncedHeading, syncedHeading);
        }
    }

    // Tick of the last collision report; starts far in the past.
    private long lastCollisionReportTick = -1000L;

}
