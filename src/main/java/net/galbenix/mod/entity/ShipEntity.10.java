package net.galbenix.mod.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {

    // --- Assembled ship data ---
    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    private Set<BlockPos> shipRelativePositions = new java.util.HashSet<>();
    private Set<BlockPos> shipProjectileBlockPositions = new java.util.HashSet<>();
    // Lookup: relPos BlockPos -> index into shipBlocks.
    private final java.util.Map<BlockPos, Integer> relPosToBlockIndex = new java.util.HashMap<>();
    // Relative positions of blocks that are passage walls.
    private final java.util.Set<BlockPos> passageWallRelPositions = new java.util.HashSet<>();

    // --- Movement state ---
    protected float heading;
    private float originalHeading = 0;
    protected float currentSpeed = 0;

    // --- Water/lava ---
    private ShipMode shipMode = ShipMode.WATER;
    // Y of the fluid surface around the hull; Integer.MIN_VALUE until sampled.
    private int fluidSurfaceY = Integer.MIN_VALUE;

    // --- Held entities ---
    // Entities currently held by the ship; no barriers are placed for them.
    private final java.util.Map<net.minecraft.world.entity.Entity, net.minecraft.world.phys.Vec3> heldEntities =
            new java.util.LinkedHashMap<>();

    // --- Persistent per-call scratch state (tick path) ---
    // Allocated once at field-init time and reused on every call to avoid
    // garbage. Methods using these clear() the buffer at entry rather than
    // allocating fresh collections.
    private final HashMap<BlockPos, net.minecraft.world.level.block.state.BlockState> previousBarriersBuffer = new HashMap<>();
    private final HashMap<BlockPos, Integer> pendingMasksBuffer = new HashMap<>();
    private final HashSet<Long> lavaWakeXzBuffer = new HashSet<>();

    // Positions carved out of the fluid, mapped to their original block states.
    // The lava wake leaves these cells alone.
    private final Map<BlockPos, net.minecraft.world.level.block.state.BlockState> carvedWaterPositions = new java.util.HashMap<>();

    // World positions currently holding ship barriers, mapped to the block state
    // that was there before the barrier was placed.
    private final Map<BlockPos, net.minecraft.world.level.block.state.BlockState> barrierPositions = new java.util.HashMap<>();

    // Cells touched by mounted passengers' bounding boxes. Rebuilt on each call
    // of placePlayerBarriers so no barrier is placed inside them.
    private final Set<BlockPos> mountedPassengerBlockedCells = new java.util.HashSet<>();

    // Entities in their dismount grace period; no barriers are placed for them.
    private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();

    /**
     * Fills air and flowing lava behind the moving ship with lava source blocks,
     * keeping its wake open. Only runs in lava mode.
     */
    protected void paveLavaWake(ServerLevel world) {
        if (shipMode != ShipMode.LAVA) return;
        // No wake while the ship is (nearly) stationary.
        if (Math.abs(currentSpeed) < 0.05f) return;

        if (shipRelativePositions.isEmpty()) return;

        // Refresh lava sources every other tick.
        if ((tickCount & 1) != 0) return;

        // The surface is sampled once and then cached. When no lava is found, nothing is cached,
        // so sampling repeats on the next even tick.
        if (fluidSurfaceY == Integer.MIN_VALUE) {
            int sampled = sampleLakeSurface(world);
            if (sampled == Integer.MAX_VALUE) return;
            fluidSurfaceY = sampled;
        }

        // Direction pointing behind the ship's motion, and its horizontal perpendicular.
        float headingRad = (float) Math.toRadians(heading);
        // Reversing flips the back direction, so the wake forms behind the actual motion.
        double sign = currentSpeed > 0 ? 1.0 : -1.0;
        double backX = Math.sin(headingRad) * sign;
        double backZ = -Math.cos(headingRad) * sign;
        double perpX = -backZ;
        double perpZ = backX;

        // Rotation from ship-relative to world offsets:
        // world_offset = (x*cos - z*sin, x*sin + z*cos).
        float rad = (float) Math.toRadians(heading - originalHeading);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);

        // Wake length behind the hull, capped at 64 blocks.
        int hullSpan = (int) Math.ceil(Math.max(localCollisionBox.getXsize(), localCollisionBox.getZsize()));
        // A hull spanning 20 blocks gives a 32-block wake; a span of 52 or more reaches the cap of
        // 64. Each stern column can then add up to 64 × 5 = 320 columns.
        int wakeDepthCap = Math.min(64, hullSpan + 12);

        // Hull footprint as world-space horizontal columns, packed as (x << 32 | z).
        HashSet<Long> hullXz = new HashSet<>(shipRelativePositions.size());
        for (BlockPos relPos : shipRelativePositions) {
            // World-frame horizontal offset — only x and z matter here.
            double rotX = relPos.getX() * cos - relPos.getZ() * sin;
            double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
            int wx = (int) Math.floor(getX() + rotX);
            int wz = (int) Math.floor(getZ() + rotZ);
            // Z is masked to its low 32 bits so a negative z cannot sign-extend over x. For
            // example, x=3 and z=-1 pack to 0x00000003FFFFFFFF. The unpacking loops below reverse
            // this with an arithmetic shift and an int cast, so every site must keep the same
            // layout.
            hullXz.add(((long) wx << 32) | (wz & 0xFFFFFFFFL));
        }

        // From each stern-most hull column, extrude a 5-wide strip backwards.
        int backStepX = (int) Math.round(backX);
        int backStepZ = (int) Math.round(backZ);
        java.util.Set<Long> xzCells = lavaWakeXzBuffer;
        xzCells.clear();
        for (long col : hullXz) {
            // The arithmetic shift restores a negative x. The int cast on the next line keeps the
            // low word as a signed z.
            int cx = (int) (col >> 32);
            int cz = (int) col;
            // Cell with a neighbour directly behind it on the hull is an internal
            // surface and should not leak into the wake.
            if (hullXz.contains(((long) (cx + backStepX) << 32) | ((cz + backStepZ) & 0xFFFFFFFFL))) continue;
            double colX = cx + 0.5;
            double colZ = cz + 0.5;
            for (int depth = 1; depth <= wakeDepthCap; depth++) {
                for (int side = -2; side <= 2; side++) {
                    int wx = (int) Math.floor(colX + backX * depth + perpX * side);
                    int wz = (int) Math.floor(colZ + backZ * depth + perpZ * side);
                    xzCells.add(((long) wx << 32) | (wz & 0xFFFFFFFFL));
                }
            }
        }

        AABB hullWorld = localCollisionBox.move(trackingPosition());
        int hullMinY = (int) Math.floor(hullWorld.minY);
        int yEnd = fluidSurfaceY + 1;
        // Layers run from the hull bottom up to the surface, never more than 8 below it. With the
        // surface at 30, a hull bottom of 27 fills y 27..30, and a hull bottom of 10 fills y
        // 22..30. A hull above the surface fills only y 30.
        int yStart = Math.max(fluidSurfaceY - 8, Math.min(hullMinY, fluidSurfaceY));

        BlockState lavaSource = net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        for (long packed : xzCells) {
            int wx = (int) (packed >> 32);
            int wz = (int) packed;
            for (int wy = yStart; wy < yEnd; wy++) {
                BlockPos pos = new BlockPos(wx, wy, wz);
                // Carved cells keep their recorded original state, so the wake must not refill
                // them.
                if (carvedWaterPositions.containsKey(pos)) continue;
                BlockState cur = world.getBlockState(pos);
                if (cur.isAir() ||
                    (cur.is(net.minecraft.world.level.block.Blocks.LAVA) && !cur.equals(lavaSource))) {
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbouring
                    // blocks.
                    world.setBlock(pos, lavaSource, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Max Y of lava blocks just outside the hull, or Integer.MAX_VALUE if none. */
    private int sampleLakeSurface(ServerLevel world) {
        AABB hull = localCollisionBox.move(trackingPosition());
        int minX = (int) Math.floor(hull.minX);
        int maxX = (int) Math.floor(hull.maxX);
        int minZ = (int) Math.floor(hull.minZ);
        int maxZ = (int) Math.floor(hull.maxZ);
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        int yTop = (int) Math.floor(hull.maxY) + 2;
        // Each probe scans downward from 2 above the hull top to 8 below its bottom and stops at
        // the first lava block.
        int yBottom = (int) Math.floor(hull.minY) - 8;

        // Probes sit at both ends and the middle of each hull side, at distances 2, 3 and 4. That
        // is 3 distances × 4 sides × 3 points = 36 probes, matching the initial capacity.
        java.util.List<int[]> probes = new java.util.ArrayList<>(36);
        for (int d = 2; d <= 4; d++) {
            for (int z : new int[]{minZ, midZ, maxZ}) {
                probes.add(new int[]{minX - d, z});
                probes.add(new int[]{maxX + d, z});
            }
            for (int x : new int[]{minX, midX, maxX}) {
                probes.add(new int[]{x, minZ - d});
                probes.add(new int[]{x, maxZ + d});
            }
        }

        int samples = 0;
        int result = Integer.MIN_VALUE;
        for (int[] xz : probes) {
            for (int y = yTop; y >= yBottom; y--) {
                BlockState state = world.getBlockState(new BlockPos(xz[0], y, xz[1]));
                // A nether portal ends the column scan without counting a sample.
                if (state.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) break;
                if (state.is(net.minecraft.world.level.block.Blocks.LAVA)) {
                    samples++;
                    if (y > result) result = y;
                    break;
                }
            }
        }
        // MAX_VALUE means no lava was found. It is kept distinct from MIN_VALUE, which marks
        // fluidSurfaceY as not yet sampled.
        if (samples == 0) return Integer.MAX_VALUE;
        return result;
    }

    /**
     * Stops projectiles flying into the hull. The next-tick path of each moving
     * projectile near the hull is sampled in sub-steps; on reaching a hull cell
     * the projectile is discarded, except tridents, which are stopped in place.
     * A burning projectile that hits a cannon tries to fire it.
     */
    private void interceptIncomingProjectiles(ServerLevel world) {
        if (shipProjectileBlockPositions.isEmpty()) return;
        AABB worldBox = localCollisionBox.move(trackingPosition()).inflate(4.0);
        // The 1e-4 threshold applies to the squared speed, so projectiles slower than 0.01 blocks
        // per tick are ignored.
        java.util.List<net.minecraft.world.entity.projectile.Projectile> projectiles =
                world.getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class, worldBox,
                        p -> !p.isRemoved()
                             && !(p instanceof net.minecraft.world.entity.projectile.FishingHook)
                             && !(p instanceof net.minecraft.world.entity.projectile.FireworkRocketEntity)
                             // Skip projectiles that ignore block collisions.
                             && !p.noPhysics
                             && p.getDeltaMovement().lengthSqr() > 1e-4);
        if (projectiles.isEmpty()) return;

        // World-frame cells of the hull that block projectiles.
        java.util.Set<BlockPos> blockingWorld = computeSelfProjectileWorldPositions();
        if (blockingWorld.isEmpty()) return;

        for (net.minecraft.world.entity.projectile.Projectile proj : projectiles) {
            net.minecraft.world.phys.Vec3 from = proj.position();
            net.minecraft.world.phys.Vec3 vel = proj.getDeltaMovement();
            double len = vel.length();
            // Sub-steps (at least 2, about 4 per block) so fast projectiles don't skip past a cell.
            int steps = Math.max(2, (int) Math.ceil(len * 4.0));
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                double x = from.x + vel.x * t;
                double y = from.y + vel.y * t;
                double z = from.z + vel.z * t;
                BlockPos bp = BlockPos.containing(x, y, z);
                if (!blockingWorld.contains(bp)) continue;

                // A burning projectile hitting a cannon tries to fire it.
                if (proj.isOnFire()) {
                    net.minecraft.world.phys.Vec3 local = worldToShipLocal(new net.minecraft.world.phys.Vec3(x, y, z));
                    BlockPos relPos = BlockPos.containing(local.x + 0.5, local.y, local.z + 0.5);
                    StoredBlock sb = getStoredBlockAt(relPos);
                    if (sb != null && sb.blockState().getBlock() instanceof net.galbenix.mod.block.CannonBlock) {
                        net.galbenix.mod.ship.ShipCannonInteraction.tryFireFromProjectile(this, relPos, world);
                    }
                }
                world.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        x, y, z, 4, 0.1, 0.1, 0.1, 0.0);
                if (proj instanceof net.minecraft.world.entity.projectile.arrow.ThrownTrident) {
                    // Tridents are stopped at the hit point instead of being discarded.
                    proj.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                    proj.setPos(x, y, z);
                } else {
                    proj.discard();
                }
                // Each projectile is handled only at its first hull hit.
                break;
            }
        }
    }

    /**
     * Places ship barrier blocks in world space around hull cells near players
     * who aren't riding, held or in their dismount grace period, and removes
     * the barriers that are no longer needed.
     */
    protected void placePlayerBarriers(ServerLevel world) {
        // Keep the last call's barriers as "previous" and rebuild the current set.
        previousBarriersBuffer.clear();
        // The map is copied before it is cleared because previousBarriers supplies the original
        // block states that the flush carries forward.
        previousBarriersBuffer.putAll(barrierPositions);
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> previousBarriers =
            previousBarriersBuffer;
        barrierPositions.clear();
        pendingMasksBuffer.clear();
        java.util.Map<BlockPos, Integer> pendingMasks = pendingMasksBuffer;

        // Cells touched by mounted passengers' hitboxes; no barrier goes into them.
        mountedPassengerBlockedCells.clear();
        for (net.minecraft.world.entity.Entity p : getPassengers()) {
            net.minecraft.world.phys.AABB bb = p.getBoundingBox();
            // Conservative: mark every cell the mount's AABB touches. Slightly
            // over-produces near edges but errs on the side of NOT placing a
            // barrier in contested space.
            int minX = (int) Math.floor(bb.minX - 0.05);
            int minY = (int) Math.floor(bb.minY - 0.05);
            int minZ = (int) Math.floor(bb.minZ - 0.05);
            int maxX = (int) Math.floor(bb.maxX + 0.05);
            int maxY = (int) Math.floor(bb.maxY + 0.05);
            int maxZ = (int) Math.floor(bb.maxZ + 0.05);
            for (int bx = minX; bx <= maxX; bx++) {
                for (int by = minY; by <= maxY; by++) {
                    for (int bz = minZ; bz <= maxZ; bz++) {
                        mountedPassengerBlockedCells.add(new BlockPos(bx, by, bz));
                    }
                }
            }
        }

        // Cleanup still runs on this early return, so barriers from the last call are not left
        // standing.
        if (shipRelativePositions.isEmpty()) {
            cleanupStaleBarriers(world, previousBarriers);
            return;
        }

        // Split the ship's Y into an integer floor and a fraction in eighths of
        // a block; barrier masks use one bit per eighth.
        double shipY = getY();
        int shipFloorY = (int) Math.floor(shipY);
        // At y 64.3 the floor is 64 and round(2.4) gives 2 eighths. At y 64.97 the fraction rounds
        // to 8, which is carried into floor 65 with fraction 0, so the fraction always stays
        // within 0..7.
        int fracEighths = (int) Math.round((shipY - shipFloorY) * 8.0);
        if (fracEighths >= 8) { fracEighths = 0; shipFloorY++; }

        AABB hullWorld = localCollisionBox.move(trackingPosition());
        // Scan area: the hull box widened horizontally by 21% of its larger
        // horizontal size plus 2 blocks, so players near a rotated hull are
        // still found.
        double horizPad = 0.21
                * Math.max(hullWorld.maxX - hullWorld.minX, hullWorld.maxZ - hullWorld.minZ);
        // A 20-block hull gets 4.2 blocks of padding, so the box grows by 6.2 blocks on each
        // horizontal side and 2 blocks vertically.
        AABB scanBox = hullWorld.inflate(2.0 + horizPad, 2.0, 2.0 + horizPad);
        // Only players that aren't riding, held by the ship or in their
        // dismount grace period.
        java.util.List<net.minecraft.world.entity.Entity> players = world.getEntities(this, scanBox,
                e -> e instanceof net.minecraft.world.entity.player.Player
                    && !e.isPassenger()
                    && !heldEntities.containsKey(e)
                    && !dismountGraceEntities.containsKey(e));
        // Cleanup still runs here too, so barriers from the last call are removed when no player
        // is near.
        if (players.isEmpty()) {
            cleanupStaleBarriers(world, previousBarriers);
            return;
        }

        // Cache rotation-matrix components to skip sin/cos per inner iter.
        double cos = rotationCos();
        double sin = rotationSin();
        // At a cardinal heading hull cells map exactly onto world cells, so the
        // extra world-space pass below is only needed for other headings.
        boolean cardinalHeading = Math.abs(sin - Math.round(sin)) < 1e-6
                               && Math.abs(cos - Math.round(cos)) < 1e-6;
        // Reusable probe for set/map lookups, avoiding a new BlockPos per cell.
        net.minecraft.core.BlockPos.MutableBlockPos relProbe =
                new net.minecraft.core.BlockPos.MutableBlockPos();
        // Build the desired entries into `pendingMasks`. Every write goes
        // through `requestBarrierMask`, and contributions landing on the same
        // world cell are bitwise-OR'd via `Map.merge` before the world is
        // touched. Anything left in `previousBarriers` afterwards is stale.
        for (net.minecraft.world.entity.Entity player : players) {
            // This is the transpose of the ship-to-world rotation used below, taking the player
            // into ship-local space. Y needs no rotation because the ship only turns about the
            // vertical axis.
            double pxLocal =  (player.getX() - this.getX()) * cos + (player.getZ() - this.getZ()) * sin;
            double pzLocal = -(player.getX() - this.getX()) * sin + (player.getZ() - this.getZ()) * cos;
            double pyLocal = player.getY() - this.getY();
            int baseX = (int) Math.floor(pxLocal);
            int baseY = (int) Math.floor(pyLocal);
            int baseZ = (int) Math.floor(pzLocal);

            // Hull cells within 3 blocks of the player in ship-local space.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        int relX = baseX + dx;
                        int relY = baseY + dy;
                        int relZ = baseZ + dz;
                        relProbe.set(relX, relY, relZ);
                        // relProbe is mutable and serves only as a lookup key. Storing it in a
                        // collection would corrupt that collection once the probe is reset.
                        if (!shipRelativePositions.contains(relProbe)) continue;
                        Integer blockIdx = relPosToBlockIndex.get(relProbe);
                        if (blockIdx == null) continue;
                        net.minecraft.world.level.block.state.BlockState stored = shipBlocks.get(blockIdx).blockState();
                        if (!needsBarrier(stored)) continue;
                        double rotX = relX * cos - relZ * sin;
                        double rotZ = relX * sin + relZ * cos;
                        int worldX = (int) Math.floor(this.getX() + rotX);
                        int worldZ = (int) Math.floor(this.getZ() + rotZ);
                        // Leave out barriers that would block a passage through a passage wall.
                        if (passageWallRelPositions.contains(relProbe)
                            && barrierStraddlesPassage(worldX, worldZ, relY, cos, sin)) continue;
                        requestBarrierMask(world, worldX, worldZ, relY, shipFloorY, fracEighths,
                            stored, relX, relZ, pendingMasks);
                    }
                }
            }

            if (cardinalHeading) continue;

            // For other headings, also walk the world cells around the player
            // and map each back to the hull, so cells the rotated hull only
            // partly covers get barriers too.
            int basePX = (int) Math.floor(player.getX());
            int basePY = (int) Math.floor(player.getY());
            int basePZ = (int) Math.floor(player.getZ());
            // This pass covers 7 × 11 × 11 = 847 world cells per player.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        int wx = basePX + dx;
                        int wy = basePY + dy;
                        int wz = basePZ + dz;
                        double px = wx + 0.5 - this.getX();
                        double pz = wz + 0.5 - this.getZ();
                        double relXd = px * cos + pz * sin;
                        double relZd = -px * sin + pz * cos;
                        int relYBase = wy - shipFloorY;
                        // With a fractional ship Y the hull cell reaching into
                        // this world cell from below sits one layer lower.
                        int candidateLocalY = (fracEighths == 0)
                                ? relYBase
                                : relYBase - 1;
                        int relXi = (int) Math.floor(relXd);
                        int relZi = (int) Math.floor(relZd);
                        relProbe.set(relXi, candidateLocalY, relZi);
                        Integer idx = relPosToBlockIndex.get(relProbe);
                        if (idx != null) {
                            net.minecraft.world.level.block.state.BlockState stored = shipBlocks.get(idx).blockState();
                            if (needsBarrier(stored)) {
                                boolean skip = passageWallRelPositions.contains(relProbe)
                                    && barrierStraddlesPassage(wx, wz, candidateLocalY, cos, sin);
                                if (!skip) {
                                    requestBarrierMask(world, wx, wz, candidateLocalY, shipFloorY, fracEighths,
                                        stored, relXi, relZi, pendingMasks);
                                }
                            }
                        }
                        // With a fractional Y, the hull cell at the same layer
                        // also reaches into this world cell.
                        if (fracEighths > 0) {
                            relProbe.set(relXi, relYBase, relZi);
                            Integer idx2 = relPosToBlockIndex.get(relProbe);
                            if (idx2 == null) continue;
                            net.minecraft.world.level.block.state.BlockState stored2 = shipBlocks.get(idx2).blockState();
                            if (!needsBarrier(stored2)) continue;
                            boolean skip2 = passageWallRelPositions.contains(relProbe)
                                && barrierStraddlesPassage(wx, wz, relYBase, cos, sin);
                            if (skip2) continue;
                            requestBarrierMask(world, wx, wz, relYBase, shipFloorY, fracEighths,
                                stored2, relXi, relZi, pendingMasks);
                        }
                    }
                }
            }
        }

        // Apply the mask table to the world and `barrierPositions`, then clean
        // up previous barriers that aren't in the new set.
        flushBarrierMasks(world, pendingMasks, previousBarriers);
        cleanupStaleBarriers(world, previousBarriers);
    }

    /**
     * True when there is no non-air hull block directly below
     * `(relX, localY, relZ)`, i.e. the cell is a ceiling.
     */
    private boolean isCeilingBlock(int relX, int localY, int relZ) {
        BlockPos below = new BlockPos(relX, localY - 1, relZ);
        Integer idx = relPosToBlockIndex.get(below);
        // A cell with nothing stored below it counts as a ceiling, so non-slab blocks in the
        // lowest hull layer also get raised barriers.
        if (idx == null) return true; // no hull entry below → ceiling
        net.minecraft.world.level.block.state.BlockState bs = shipBlocks.get(idx).blockState();
        return bs.isAir();            // air below also counts
    }

    /**
     * Adds the barrier mask for hull cell `(relX, localY, relZ)`, placed at world
     * column `(wx, wz)`, to `pendingMasks`. Masks hold one bit per eighth of a
     * block from the bottom of a world cell; with a fractional ship Y (`fracE`
     * eighths) the mask is split between the world cell and the one above.
     * Slabs and stairs use their own mask; other blocks fill the whole cell,
     * raised by 3 eighths when the cell is a ceiling.
     */
    private void requestBarrierMask(
            ServerLevel world, int wx, int wz, int localY, int shipFloorY, int fracE,
            net.minecraft.world.level.block.state.BlockState storedState,
            int relX, int relZ,
            Map<BlockPos, Integer> pendingMasks) {
        int slabMask = slabOrStairMask(storedState);
        if (slabMask != 0) {
            // Slab/stair mask shifted up by the fraction, then split into the
            // lower and the upper world cell.
            int combined = (slabMask & 0xFF) << fracE;
            int lowerMask = combined & 0xFF;
            int upperMask = (combined >>> 8) & 0xFF;
            // Masks that aren't a single band at the bottom or top get approximated.
            int approxLower = isAnchorableMask(lowerMask) ? lowerMask : approximateAnchoredMask(lowerMask);
            int approxUpper = isAnchorableMask(upperMask) ? upperMask : approximateAnchoredMask(upperMask);
            BlockPos lower = new BlockPos(wx, shipFloorY + localY, wz);
            BlockPos upper = new BlockPos(wx, shipFloorY + localY + 1, wz);
            if (approxLower != 0 && isCellAcceptable(world, lower))
                pendingMasks.merge(lower, approxLower, (a, b) -> a | b);
            if (approxUpper != 0 && isCellAcceptable(world, upper))
                pendingMasks.merge(upper, approxUpper, (a, b) -> a | b);
            return;
        }
        // Ceiling cells get their barrier raised by 3 eighths.
        boolean isCeiling = isCeilingBlock(relX, localY, relZ);
        int ceilingRaise = isCeiling ? 3 : 0;
        if (fracE == 0) {
            // Ship aligned to the block grid: the mask fits one world cell.
            BlockPos wp = new BlockPos(wx, shipFloorY + localY, wz);
            if (!isCellAcceptable(world, wp)) return;
            // For a ceiling cell this is 0xF8, the top five eighths; otherwise it is the full
            // 0xFF.
            int mask = 0xFF & (0xFF << ceilingRaise);
            if (mask == 0) return;
            // Merging ORs together contributions from several hull cells or players that land on
            // the same world cell.
            pendingMasks.merge(wp, mask, (a, b) -> a | b);
            return;
        }
        // Fractional Y: the band is split between the world cell and the one above.
        BlockPos lower = new BlockPos(wx, shipFloorY + localY, wz);
        BlockPos upper = new BlockPos(wx, shipFloorY + localY + 1, wz);

        // The band covers bits [totalShift, 8 + fracE) counted from the bottom
        // of the lower cell.
        int totalShift = fracE + ceilingRaise;
        // With fracE 2 on a non-ceiling cell, totalShift is 2, giving a lower mask of 0xFC and an
        // upper mask of 0x03. A ceiling cell with fracE 5 gives totalShift 8, so the lower cell
        // gets nothing and the upper one gets 0x1F.
        int lowerMask = totalShift >= 8 ? 0
            : ((1 << (8 - totalShift)) - 1) << totalShift;
        int upperMask;
        if (totalShift <= 8) {
            // Band starts in the lower cell: the upper cell gets its bottom `fracE` bits.
            upperMask = (1 << fracE) - 1;
        } else {
            // Band starts inside the upper cell.
            int upperBottomBit = totalShift - 8;
            if (upperBottomBit >= fracE) {
                upperMask = 0;
            } else {
                // With fracE 6 on a ceiling cell, upperBottomBit is 1 and the raw band is 0x3E. It
                // touches neither edge, so it is widened to 0xFE.
                int rawCount = fracE - upperBottomBit;
                int rawMask = ((1 << rawCount) - 1) << upperBottomBit;
                if (isAnchorableMask(rawMask)) {
                    upperMask = rawMask;
                } else {
                    // Extend the band up to the top of the cell.
                    upperMask = (0xFF << upperBottomBit) & 0xFF;
                }
            }
        }

        if (lowerMask != 0 && isCellAcceptable(world, lower))
            pendingMasks.merge(lower, lowerMask, (a, b) -> a | b);
        if (upperMask != 0 && isCellAcceptable(world, upper))
            pendingMasks.merge(upper, upperMask, (a, b) -> a | b);
    }

    /**
     * Whether a barrier may go into world cell `wp`: it must not be occupied by
     * a mounted passenger and must currently hold air, a light block or one of
     * our barriers.
     */
    private boolean isCellAcceptable(ServerLevel world, BlockPos wp) {
        // Keep barriers out of cells mounted passengers occupy.
        if (mountedPassengerBlockedCells.contains(wp)) return false;
        net.minecraft.world.level.block.state.BlockState current = world.getBlockState(wp);
        // This check runs when masks are requested. The flush checks the cell again, with
        // canBeReplaced, before writing.
        return current.isAir()
            || current.is(net.minecraft.world.level.block.Blocks.LIGHT)
            || current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock;
    }

    /** Apply the mask table to the world and the barrier-position map. */
    private void flushBarrierMasks(
            ServerLevel world, Map<BlockPos, Integer> pendingMasks,
            Map<BlockPos, net.minecraft.world.level.block.state.BlockState> previousBarriers) {
        for (Map.Entry<BlockPos, Integer> entry : pendingMasks.entrySet()) {
            BlockPos wp = entry.getKey();
            int mask = entry.getValue();
            int shape = maskToYShape(mask);
            if (shape == 0) continue;  // mask == 0 — no barrier here
            net.minecraft.world.level.block.state.BlockState desired =
                net.galbenix.mod.MagicDriveMod.SHIP_BARRIER_BLOCK.defaultBlockState()
                    .setValue(net.galbenix.mod.block.ShipBarrierBlock.Y_SHAPE, shape);
            // Only air, replaceable blocks or our own barriers are overwritten.
            net.minecraft.world.level.block.state.BlockState current = world.getBlockState(wp);
            boolean replaceable = current.isAir()
                || current.canBeReplaced()
                || current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock;
            if (!replaceable) continue;
            // Writing only on change avoids resending an unchanged block to clients on every call.
            if (!current.equals(desired)) {
                world.setBlock(wp, desired, Block.UPDATE_CLIENTS);
            }
            // Remember what was there before our first barrier landed.
            net.minecraft.world.level.block.state.BlockState original;
            if (previousBarriers.containsKey(wp)) {
                original = previousBarriers.get(wp);
            } else {
                // First flush for this wp. If current is already one of our
                // barriers, fall back to AIR; otherwise the current block is
                // the real original.
                original = (current.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock)
                    ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                    : current;
            }
            barrierPositions.put(wp, original);
        }
    }

    /**
     * Converts an 8-bit eighths mask into a ShipBarrierBlock.Y_SHAPE value:
     * 0 for an empty mask, n for a band of n eighths at the bottom, 8 + n for
     * a band of n eighths at the top, and 16 for a full cell or any other
     * pattern.
     */
    private static int maskToYShape(int mask) {
        mask &= 0xFF;
        if (mask == 0) return 0;
        if (mask == 0xFF) return 16;
        int bot = 0;
        while (bot < 8 && ((mask >> bot) & 1) == 1) bot++;
        // If no bits remain above the bottom run, the mask is a pure bottom band; 0x07 gives 3.
        if ((mask >>> bot) == 0) return bot;
        int top = 0;
        while (top < 8 && ((mask >> (7 - top)) & 1) == 1) top++;
        // A top band of n bits is n ones ending at bit 7. For example, 0xE0 gives top 3 and
        // Y_SHAPE 11, while 0x3C matches neither shape and becomes 16. Y_SHAPE 8 is never
        // produced.
        int expected = ((1 << top) - 1) << (8 - top);
        if ((mask & 0xFF) == expected) return 8 + top;
        // Any other pattern becomes a full cell.
        return 16;
    }

    /**
     * True for empty and full masks and for a single band touching the bottom
     * or the top of the cell.
     */
    private static boolean isAnchorableMask(int mask) {
        mask &= 0xFF;
        if (mask == 0 || mask == 0xFF) return true;
        // Band starting at bit 0.
        if (((mask + 1) & mask) == 0) return true;
        // Band ending at bit 7.
        int inv = (~mask) & 0xFF;
        return ((inv + 1) & inv) == 0;
    }

}
