package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.ship.PortalTransitGateway;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {

    /**
     * Used to recompute the draft when the ship arrives in a different fluid.
     */
    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    // Hull cell positions relative to the ship origin, used for collision and portal fitting.
    private java.util.Set<BlockPos> shipCollisionPositions = new java.util.HashSet<>();
    // Heading in degrees.
    protected float heading;
    // Signed speed along the heading.
    protected float currentSpeed = 0.0f;

    /**
     * Rigid transform of the ship: origin plus yaw rotation given as cos/sin.
     * Converts LOCAL ship-space positions to WORLD and back.
     */
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        /** Rotate a LOCAL vector into WORLD and translate. */
        public Vec3 toWorld(Vec3 local) {
            // Example: cos=0 and sin=1 map local (1,0,0) to world (cx, cy, cz+1).
            return new Vec3(
                    cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }
        /** Rotate a LOCAL vector into WORLD without translation (deltas, normals). */
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(
                    local.x * cos - local.z * sin,
                    local.y,
                    local.x * sin + local.z * cos);
        }
        /** Inverse: WORLD point → LOCAL. */
        public Vec3 toLocal(Vec3 world) {
            // Applies the transpose of the toWorld rotation, which inverts it only while cos² +
            // sin² = 1.
            double dx = world.x - cx;
            double dz = world.z - cz;
            return new Vec3(
                    dx * cos + dz * sin,
                    world.y - cy,
                    -dx * sin + dz * cos);
        }
    }

    // Fluid the ship travels on, or AIR.
    private ShipMode shipMode = ShipMode.WATER;
    // How deep the ship's bottom sits below the fluid surface.
    protected double draftDepth = 1.0;
    // Y of the fluid surface the ship floats on. AIR mode: unused.
    private int fluidSurfaceY = Integer.MIN_VALUE;
    // True while the ship is winding down to a stop.
    protected boolean stopping = false;
    /** Aboard passengers keyed by entity ID — Vec3 is the passenger's LOCAL offset in ship space. */
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();
    // Entities the ship is carrying, with their LOCAL position in ship space.
    private final Map<Entity, Vec3> heldEntities = new java.util.LinkedHashMap<>();
    // Mob UUID → fence position relative to the ship, for leash rendering.
    private final Map<java.util.UUID, BlockPos> leashFenceByMobId = new HashMap<>();
    // Towed mob UUID → LOCAL offset in ship space.
    private final Map<java.util.UUID, Vec3> towedMobOffsets = new HashMap<>();
    // Towed mob UUID → its original yaw.
    private final Map<java.util.UUID, Float> towedMobOriginalYaw = new HashMap<>();
    // UUIDs of boats riding on this ship.
    private final Set<java.util.UUID> boatPassengerUuids = new java.util.HashSet<>();
    // Recently dismounted entities → grace tick counter.
    private final Map<Entity, Integer> dismountGraceEntities = new java.util.LinkedHashMap<>();
    // Recently dismounted entities → LOCAL position in ship space.
    private final Map<Entity, Vec3> dismountGracePos = new HashMap<>();
    // Deck walker UUID → LOCAL position in ship space.
    private final Map<java.util.UUID, Vec3> deckWalkerLocal = new HashMap<>();
    // Set while the ship is being handed over to another dimension.
    private boolean inPortalTransit = false;

    /**
     * An arrival placement plus the level it is in.
     */
    private record TransitPlan(ServerLevel destLevel, Vec3 origin, float yaw,
                               ShipMode arrivalMode, double arrivalDraft, int fluidSurfaceY) {}

    private record ArrivalPlacement(Vec3 origin, float yaw,
                                    ShipMode arrivalMode, double arrivalDraft, int fluidSurfaceY) {}

    /**
     * Returns null after sending a helm message on any failure. travelSign is the direction along
     * the travel axis, and reverse only flips the arrival yaw.
     */
    private TransitPlan planPortalTransit(ServerLevel sw, BlockPos portalCell,
                                           int travelSign, boolean reverse) {
        PortalTransitGateway.FrameRect srcFrame = PortalTransitGateway.frameRectAround(sw, portalCell);
        if (srcFrame == null) {
            sendHelmMessage("This portal's frame is malformed — the ship cannot pass.");
            return null;
        }
        Direction.Axis axis = srcFrame.axis();
        boolean axisX = axis == Direction.Axis.X;
        boolean airship = getShipMode() == ShipMode.AIR;
        // Floored to a block Y; for airships MIN_VALUE means no cell counts as submerged.
        int surfaceY = airship ? Integer.MIN_VALUE
                               : (int) Math.floor(getFluidSurfaceY());

        // The portal plane's coordinate along the travel axis: Z for an X-axis frame, X otherwise.
        int planeT = axisX ? portalCell.getZ() : portalCell.getX();
        java.util.Set<BlockPos> blockHull =
                computeWorldPositionsFrom(trackingPosition(), shipCollisionPositions, false);

        // Hull extent along the frame's width axis and in height, ignoring submerged cells
        // (unless airborne). Also tracks the hull's unclipped lowest Y for AIR arrival.
        int minW = Integer.MAX_VALUE, maxW = Integer.MIN_VALUE;
        int minSY = Integer.MAX_VALUE, maxSY = Integer.MIN_VALUE;
        int hullMinY = Integer.MAX_VALUE;
        for (BlockPos c : blockHull) {
            hullMinY = Math.min(hullMinY, c.getY());
            // Only the above-fluid silhouette has to fit the frame; for example, a keel below the
            // surface is ignored. hullMinY is updated before this skip, so it still covers every
            // cell.
            if (!airship && c.getY() <= surfaceY) continue; // submerged
            int w = axisX ? c.getX() : c.getZ();
            if (w < minW) minW = w;
            if (w > maxW) maxW = w;
            if (c.getY() < minSY) minSY = c.getY();
            if (c.getY() > maxSY) maxSY = c.getY();
        }
        // Reached when the hull is empty or every cell is at or below the surface.
        if (maxW == Integer.MIN_VALUE) {
            sendHelmMessage("The ship sits too low in the water to line up with a portal.");
            return null;
        }
        int silW = maxW - minW + 1;
        int silH = maxSY - minSY + 1;
        BlockPos smc = srcFrame.minCorner();
        int srcW0 = axisX ? smc.getX() : smc.getZ();
        // Size is checked before alignment, so a frame that could never fit reports its dimensions
        // rather than a misalignment.
        if (silW > srcFrame.width() || silH > srcFrame.height()) {
            sendHelmMessage("This portal is too small — the ship needs " + silW + "×" + silH
                    + " of portal interior (this one is " + srcFrame.width() + "×" + srcFrame.height() + ").");
            return null;
        }
        // The hull must lie within the source frame's opening.
        if (minW < srcW0 || maxW > srcW0 + srcFrame.width() - 1
                || minSY < smc.getY() || maxSY > smc.getY() + srcFrame.height() - 1) {
            sendHelmMessage("The ship is not lined up with the portal opening.");
            return null;
        }

        // Every cell from the hull's rear up to the portal plane must be clear, or the ship
        // couldn't have sailed in.
        int blocked = corridorBlockers(sw, blockHull, axisX, surfaceY, airship, planeT, travelSign);
        if (blocked > 0) {
            sendHelmMessage("The way through is blocked — " + blocked + " block"
                    + (blocked == 1 ? "" : "s") + " obstruct the ship's path into the portal.");
            return null;
        }

        PortalTransitGateway.Destination dest = PortalTransitGateway.destinationFor(sw, trackingPosition());
        if (dest == null) {
            sendHelmMessage("There is no dimension on the other side of this portal.");
            return null;
        }
        List<BlockPos> candidates = PortalTransitGateway.findPortalCandidates(dest);
        if (candidates.isEmpty()) {
            sendHelmMessage("No portal on the far side — build a frame with at least "
                    + silW + "×" + silH + " of interior there.");
            return null;
        }
        // Try each distinct destination frame; the largest one is reported if none fits.
        java.util.Set<BlockPos> seenFrames = new java.util.HashSet<>();
        int largestW = 0, largestH = 0;
        boolean anyFitButBlocked = false;
        for (BlockPos cand : candidates) {
            PortalTransitGateway.FrameRect destFrame =
                    PortalTransitGateway.frameRectAround(dest.level(), cand);
            // Several portal blocks resolve to the same frame; the min corner identifies it, so
            // each frame is tried once. Unresolvable candidates are skipped.
            if (destFrame == null || !seenFrames.add(destFrame.minCorner())) continue;
            // Tracks the largest frame by area for the failure message; on equal area the first
            // one seen is kept.
            if (destFrame.width() * destFrame.height() > largestW * largestH) {
                largestW = destFrame.width();
                largestH = destFrame.height();
            }
            if (silW <= destFrame.width() && silH <= destFrame.height()) {
                ArrivalPlacement chosen = chooseArrival(dest.level(), destFrame, srcFrame, hullMinY,
                        axis, travelSign, airship, reverse);
                // A frame that fits but has an obstructed berth doesn't end the search. The first
                // clear fit in candidate order wins.
                if (chosen == null) { anyFitButBlocked = true; continue; }
                return new TransitPlan(dest.level(), chosen.origin(), chosen.yaw(), chosen.arrivalMode(),
                        chosen.arrivalDraft(), chosen.fluidSurfaceY());
            }
        }
        if (anyFitButBlocked) {
            sendHelmMessage("The far-side berth is obstructed — clear space behind the destination portal.");
        } else {
            sendHelmMessage("No big-enough portal on the far side — the ship needs " + silW + "×"
                    + silH + " of portal interior; the largest within range is " + largestW + "×"
                    + largestH + ".");
        }
        return null;
    }

    /** Counts cells between each hull column's rearmost cell and the portal plane (inclusive)
     *  that would obstruct the ship. Hull cells, portal blocks and transit-passable cells
     *  don't count. */
    private int corridorBlockers(ServerLevel sw, java.util.Set<BlockPos> hullCells, boolean axisX,
                                 int surfaceY, boolean airship, int planeT, int travelSign) {
        // Per (width position, Y) column: the rearmost coordinate along the travel axis.
        // Submerged cells are skipped unless airborne.
        Map<Long, Integer> rearmost = new java.util.HashMap<>();
        for (BlockPos c : hullCells) {
            if (!airship && c.getY() <= surfaceY) continue;
            int w = axisX ? c.getX() : c.getZ();
            int t = axisX ? c.getZ() : c.getX();
            // Packs the width position into the high 32 bits and Y into the low 32. Masking Y
            // stops a negative Y from sign-extending over the width bits; for example w=-3 and
            // y=-5 give distinct keys from w=-1 and y=-5.
            long key = (((long) w) << 32) | (c.getY() & 0xFFFFFFFFL);
            Integer cur = rearmost.get(key);
            // When travelling toward +t the rear cell is the smallest t, and toward -t it is the
            // largest. Starting the march there covers the whole hull length that still has to
            // pass the plane.
            if (cur == null || (travelSign > 0 ? t < cur : t > cur)) rearmost.put(key, t);
        }
        int blockers = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (Map.Entry<Long, Integer> e : rearmost.entrySet()) {
            long key = e.getKey();
            // An arithmetic shift brings back the signed width position, and the int cast keeps
            // the low 32 bits as the signed Y. This exactly reverses the packing above.
            int w = (int) (key >> 32);
            int y = (int) key;
            // March from the rearmost cell to the portal plane, inclusive.
            for (int t = e.getValue(); (travelSign > 0 ? t <= planeT : t >= planeT); t += travelSign) {
                int wx = axisX ? w : t;
                int wz = axisX ? t : w;
                mp.set(wx, y, wz);
                if (hullCells.contains(mp)) continue;
                BlockState bs = sw.getBlockState(mp);
                if (PortalTransitGateway.isNetherPortal(bs)
                        || PortalTransitGateway.isTransitPassable(sw, mp, bs)) continue;
                blockers++;
            }
        }
        return blockers;
    }

    /** Tries both travel directions through the destination frame and returns the clear
     *  berth whose direction best matches the departure direction; null if neither berth
     *  is clear. */
    private ArrivalPlacement chooseArrival(ServerLevel destLevel, PortalTransitGateway.FrameRect destFrame,
                                            PortalTransitGateway.FrameRect srcFrame, int srcHullMinY,
                                            Direction.Axis srcAxis, int srcTravelSign,
                                            boolean airship, boolean reverse) {
        Direction.Axis destAxis = destFrame.axis();
        boolean destAxisX = destAxis == Direction.Axis.X;
        // The ship's travel direction into the source portal, in world space.
        Vec3 depDir = travelDirVector(srcAxis, srcTravelSign);
        ArrivalPlacement best = null;
        double bestPref = Double.NEGATIVE_INFINITY;
        for (int s : new int[]{1, -1}) {      // first candidate wins ties
            // With reverse, the ship faces against the travel direction s and backs through. The
            // berth position still depends only on s.
            float yaw = arrivalYaw(destAxis, reverse ? -s : s);
            ArrivalPlacement cand = computeArrivalPlacement(destLevel, destFrame, srcFrame,
                    srcHullMinY, destAxisX, s, yaw, airship);
            if (cand == null || berthBlockers(destLevel, cand.origin(), yaw) != 0) continue;
            // The dot product is 1 when the berth continues the departure direction, -1 when it is
            // opposite, and 0 when the frames' axes are perpendicular. In that last case the
            // strict > keeps s=1.
            double pref = depDir.dot(travelDirVector(destAxis, s));
            if (pref > bestPref) {
                bestPref = pref;
                best = cand;
            }
        }
        return best;
    }

    /** Centers the rotated hull on the destination frame opening, one step beyond the portal
     *  plane on the travel side. AIR ships keep their height relative to the frame; others
     *  sit in the fluid found around the berth center, with the draft recomputed for that
     *  fluid. Null for an empty hull. */
    private ArrivalPlacement computeArrivalPlacement(ServerLevel destLevel,
                                                      PortalTransitGateway.FrameRect destFrame,
                                                      PortalTransitGateway.FrameRect srcFrame,
                                                      int srcHullMinY, boolean destAxisX,
                                                      int travelSign, float yaw, boolean airship) {
        double rad = Math.toRadians(yaw - getOriginalHeading());
        int cos = (int) Math.round(Math.cos(rad));   // exactly 0/±1 for axis-aligned yaws
        int sin = (int) Math.round(Math.sin(rad));

        // Rotated hull footprint extents.
        int rminW = Integer.MAX_VALUE, rmaxW = Integer.MIN_VALUE;
        int rminT = Integer.MAX_VALUE, rmaxT = Integer.MIN_VALUE;
        int rminY = Integer.MAX_VALUE;
        for (BlockPos rel : shipCollisionPositions) {
            // Uses the same rotation as ShipPose.toWorld, but in integers, so the footprint
            // matches what the arrival pose will render.
            int rx = rel.getX() * cos - rel.getZ() * sin;
            int rz = rel.getX() * sin + rel.getZ() * cos;
            int w = destAxisX ? rx : rz;
            int t = destAxisX ? rz : rx;
            if (w < rminW) rminW = w;
            if (w > rmaxW) rmaxW = w;
            if (t < rminT) rminT = t;
            if (t > rmaxT) rmaxT = t;
            if (rel.getY() < rminY) rminY = rel.getY();
        }
        if (rmaxW == Integer.MIN_VALUE) return null; // empty hull — nothing to place

        int silW = rmaxW - rminW + 1;
        BlockPos mc = destFrame.minCorner();
        int frameW0 = destAxisX ? mc.getX() : mc.getZ();
        // Center the hull's width span on the frame interior.
        int cellBaseW = frameW0 + (destFrame.width() - silW) / 2 - rminW;
        // Along the travel axis: the hull's plane-side face one step clear of the portal plane.
        int planeT = destAxisX ? mc.getZ() : mc.getX();
        // Puts the hull's plane-side face one cell past the plane. For example, with travelSign >
        // 0, planeT=10 and rminT=-2, cellBaseT=13, so the lowest hull cell lands at t=11.
        int cellBaseT = travelSign > 0 ? planeT + 1 - rminT : planeT - 1 - rmaxT;
        int cellBaseX = destAxisX ? cellBaseW : cellBaseT;
        int cellBaseZ = destAxisX ? cellBaseT : cellBaseW;

        ShipMode arrivalMode = shipMode;
        double arrivalDraft = draftDepth;
        int arrivalFluidSurfaceY = Integer.MIN_VALUE;
        int arrivalHullMinY;
        if (airship) {
            // Keep the hull's height relative to the frame bottom.
            arrivalHullMinY = mc.getY() + (srcHullMinY - srcFrame.minCorner().getY());
        } else {
            // Probe the fluid around the center of the placed footprint.
            int centerW = cellBaseW + (rminW + rmaxW) / 2;
            int centerT = cellBaseT + (rminT + rmaxT) / 2;
            int probeX = destAxisX ? centerW : centerT;
            int probeZ = destAxisX ? centerT : centerW;
            BerthFluid bf = probeBerthFluid(destLevel, probeX, probeZ,
                    mc.getY() + destFrame.height() + 2, mc.getY() - 4);
            if (bf != null) {
                arrivalMode = bf.mode();
                // Recompute the draft for the berth's fluid.
                arrivalDraft = ShipAssembler.computeDraftDepth(shipBlocks, arrivalMode.fluidDensity());
                // The surface is one above the topmost fluid block. For example, water topping out
                // at y=62 gives surface 63; a draft of 1.4 rounds to 1, so the hull bottom sits at
                // 62.
                arrivalHullMinY = bf.surfaceY() - (int) Math.round(arrivalDraft);
                // Stores the Y of the topmost fluid block, not the surface. This matches the "Y <=
                // surfaceY is submerged" test used when planning the next transit.
                arrivalFluidSurfaceY = bf.surfaceY() - 1;
            } else {
                // No fluid found: the hull bottom sits at the frame bottom.
                arrivalHullMinY = mc.getY();
            }
        }
        // Chooses the origin Y so the lowest relative hull cell lands on arrivalHullMinY. The +0.5
        // centres x/z in the cell, and berthBlockers floors it back to cellBaseX/Z.
        double originY = (double) arrivalHullMinY - rminY;
        return new ArrivalPlacement(new Vec3(cellBaseX + 0.5, originY, cellBaseZ + 0.5),
                yaw, arrivalMode, arrivalDraft, arrivalFluidSurfaceY);
    }

    private record BerthFluid(ShipMode mode, int surfaceY) {}

    /** Scans columns around (wx, wz) downward from yTop to yBottom for the first water or
     *  lava block; a column stops at a nether portal block. Each hit is a vote, the majority
     *  picks the fluid (ties go to water), and the surface is one above the topmost block of
     *  that fluid. Null when no fluid is found. */
    private BerthFluid probeBerthFluid(ServerLevel destLevel, int wx, int wz, int yTop, int yBottom) {
        // The centre column plus a cross at distances 2, 3 and 4, 13 columns in all. Each column
        // can cast at most one vote.
        int[][] offs = {{0, 0}, {-2, 0}, {2, 0}, {0, -2}, {0, 2},
                        {-3, 0}, {3, 0}, {0, -3}, {0, 3},
                        {-4, 0}, {4, 0}, {0, -4}, {0, 4}};
        int waterVotes = 0, lavaVotes = 0;
        int waterTop = Integer.MIN_VALUE, lavaTop = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int[] o : offs) {
            for (int y = yTop; y >= yBottom; y--) {
                p.set(wx + o[0], y, wz + o[1]);
                BlockState s = destLevel.getBlockState(p);
                // The column ends without a vote, so fluid below a portal block is not counted.
                if (s.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) break; // portal block: stop this column
                if (s.is(net.minecraft.world.level.block.Blocks.WATER)) {
                    waterVotes++;
                    if (y > waterTop) waterTop = y;
                    break;
                } else if (s.is(net.minecraft.world.level.block.Blocks.LAVA)) {
                    lavaVotes++;
                    if (y > lavaTop) lavaTop = y;
                    break;
                }
                // anything else: keep scanning down
            }
        }
        if (waterVotes == 0 && lavaVotes == 0) return null;
        // On a tie, water wins. The surface comes from the highest block among the columns that
        // voted for the chosen fluid.
        boolean water = waterVotes >= lavaVotes;
        ShipMode mode = water ? ShipMode.WATER : ShipMode.LAVA;
        int topBlockY = water ? waterTop : lavaTop;
        return new BerthFluid(mode, topBlockY + 1);
    }

    /** Counts hull cells that would land in non-passable blocks at the given origin and yaw. */
    private int berthBlockers(ServerLevel destLevel, Vec3 origin, float yaw) {
        // Rounds exactly as computeArrivalPlacement does, so the cells checked here are the same
        // ones that placement positioned.
        double rad = Math.toRadians(yaw - getOriginalHeading());
        int cos = (int) Math.round(Math.cos(rad));
        int sin = (int) Math.round(Math.sin(rad));
        int baseX = (int) Math.floor(origin.x);
        int baseZ = (int) Math.floor(origin.z);
        int blockers = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (BlockPos rel : shipCollisionPositions) {
            int rx = rel.getX() * cos - rel.getZ() * sin;
            int rz = rel.getX() * sin + rel.getZ() * cos;
            int wy = (int) Math.floor(origin.y + rel.getY());
            mp.set(baseX + rx, wy, baseZ + rz);
            BlockState bs = destLevel.getBlockState(mp);
            if (!PortalTransitGateway.isTransitPassable(destLevel, mp, bs)) blockers++;
        }
        return blockers;
    }

    /** Yaw facing along the travel direction through a frame of the given axis. */
    private static float arrivalYaw(Direction.Axis destAxis, int s) {
        // An X-axis frame is crossed along Z: yaw 0 faces +Z and 180 faces -Z. A Z-axis frame is
        // crossed along X: 270 faces +X and 90 faces -X.
        if (destAxis == Direction.Axis.X) return s > 0 ? 0.0f : 180.0f;
        return s > 0 ? 270.0f : 90.0f;
    }

    /** Unit travel direction through a frame of the given axis. */
    private static Vec3 travelDirVector(Direction.Axis axis, int s) {
        return axis == Direction.Axis.X ? new Vec3(0.0, 0.0, s) : new Vec3(s, 0.0, 0.0);
    }

    /**
     * Returns false if the destination didn't produce a ShipEntity. On success the new ship
     * arrives at rest with the crew re-registered.
     */
    private boolean executePortalTransit(ServerLevel sw, TransitPlan plan) {
        float departureYaw = getYRot();
        // Added to every moved crew member's yaw, so they keep their facing relative to the ship.
        float yawDelta = plan.yaw() - departureYaw;         // crew yaw follows the ship

        // 1. Snapshot the crew: deck walkers, towed mobs, boats, held entities,
        //    grace-tracked entities and passengers.
        Map<java.util.UUID, Vec3> deckSnap = new HashMap<>(deckWalkerLocal);
        Map<java.util.UUID, Vec3> towSnap = new HashMap<>(towedMobOffsets);
        Map<java.util.UUID, Float> towYawSnap = new HashMap<>(towedMobOriginalYaw);
        java.util.Set<java.util.UUID> boatPassSnap = new java.util.HashSet<>(boatPassengerUuids);
        List<Map.Entry<Entity, Vec3>> heldSnap = new ArrayList<>();
        for (var en : heldEntities.entrySet()) heldSnap.add(Map.entry(en.getKey(), en.getValue()));
        Map<Entity, Vec3> graceLocalSnap = new java.util.LinkedHashMap<>(dismountGracePos);
        Map<Entity, Integer> graceTickSnap = new java.util.LinkedHashMap<>(dismountGraceEntities);
        // Passenger offsets keyed by UUID, since entity IDs change on recreation.
        Map<java.util.UUID, Vec3> passSnap = new HashMap<>();
        for (Entity p : getPassengers()) {
            Vec3 off = passengerOffsets.get(p.getId());
            if (off != null) passSnap.put(p.getUUID(), off);
        }
        // Pose of the ship at the arrival point.
        double rad = Math.toRadians(plan.yaw() - getOriginalHeading());
        ShipPose arrivalPose = new ShipPose(plan.origin().x, plan.origin().y, plan.origin().z,
                Math.cos(rad), Math.sin(rad));

        // 2. Flush the world state and hand the entity over to the destination.
        flushWorldState(sw);
        // The flag is raised only for the duration of the teleport call; finally clears it even if
        // teleport throws.
        inPortalTransit = true;
        Entity recreated;
        try {
            recreated = PortalTransitGateway.teleport(this, plan.destLevel(), plan.origin(), Vec3.ZERO, plan.yaw());
        } finally {
            inPortalTransit = false;
        }
        // On failure nothing from the snapshots is applied and the crew are not moved.
        if (!(recreated instanceof ShipEntity newShip)) {
            MagicDriveMod.LOGGER.error("Ship portal transit failed: recreation in {} returned null; ship remains in source dimension (passengers were ejected to the far side)",
                    plan.destLevel().dimension());
            return false;
        }

        // 3. Move the captured crew to their places at the arrival pose.
        for (var en : deckSnap.entrySet()) {
            // Crew are looked up in the source level because they have not moved yet; only players
            // are moved from the deck-walker set.
            Entity ent = sw.getEntity(en.getKey());
            if (ent instanceof ServerPlayer sp && !sp.isRemoved()) {
                teleportCrewMember(sp, plan.destLevel(), arrivalPose.toWorld(en.getValue()), sp.getYRot() + yawDelta);
            }
        }
        // Towed mobs; the moved instances are kept for leash re-registration.
        Map<java.util.UUID, Entity> movedTow = new HashMap<>();
        for (var en : towSnap.entrySet()) {
            Entity ent = sw.getEntity(en.getKey());
            if (ent == null || ent.isRemoved()) continue;
            movedTow.put(en.getKey(), teleportCrewMember(ent, plan.destLevel(), arrivalPose.toWorld(en.getValue()), ent.getYRot() + yawDelta));
        }
        // Held entities — re-register at new ship's heldEntities with the moved instance.
        for (var en : heldSnap) {
            Entity ent = en.getKey();
            if (ent == null || ent.isRemoved()) continue;
            Entity moved = teleportCrewMember(ent, plan.destLevel(), arrivalPose.toWorld(en.getValue()), ent.getYRot() + yawDelta);
            // Held entities float at their stored offset instead of falling or colliding after the
            // move.
            moved.noPhysics = true; moved.setNoGravity(true);
            newShip.heldEntities.put(moved, en.getValue());
        }
        // Grace-tracked — same re-register pattern as held.
        for (var en : graceTickSnap.entrySet()) {
            Entity ent = en.getKey();
            Vec3 local = graceLocalSnap.get(ent);
            // A grace entry without a stored local position is dropped instead of being moved.
            if (ent == null || ent.isRemoved() || local == null) continue;
            Entity moved = teleportCrewMember(ent, plan.destLevel(), arrivalPose.toWorld(local), ent.getYRot() + yawDelta);
            moved.noPhysics = true; moved.setNoGravity(true);
            newShip.dismountGraceEntities.put(moved, en.getValue());
            newShip.dismountGracePos.put(moved, local);
        }

        // 4. Arrive at rest in the arrival mode.
        newShip.currentSpeed = 0.0f;
        newShip.stopping = false;
        newShip.fluidSurfaceY = plan.fluidSurfaceY();
        if (newShip.shipMode != plan.arrivalMode()) {
            MagicDriveMod.LOGGER.info("Ship portal transit: auto-converted {} -> {} (berth fluid)",
                    newShip.shipMode, plan.arrivalMode());
        }
        newShip.shipMode = plan.arrivalMode();
        newShip.draftDepth = plan.arrivalDraft();
        newShip.recomputeIcebreaker();
        newShip.heading = plan.yaw();
        newShip.setYRot(plan.yaw());
        // Carry the crew bookkeeping over to the new ship.
        newShip.towedMobOffsets.putAll(towSnap);
        newShip.towedMobOriginalYaw.putAll(towYawSnap);
        newShip.boatPassengerUuids.addAll(boatPassSnap);
        // Re-register leash-render entries against the moved mob ids.
        for (var en : movedTow.entrySet()) {
            // Fences are keyed by UUID but render pairs by entity id, which the move may have
            // changed. Only mobs that both moved and have a fence entry get a pair.
            BlockPos fenceRel = newShip.leashFenceByMobId.get(en.getKey());
            if (fenceRel != null && en.getValue() != null)
                newShip.addLeashRenderPair(en.getValue().getId(), fenceRel);
        }
        // Re-seed passengerOffsets for the passengers under their new entity IDs.
        for (Entity p : newShip.getPassengers()) {
            Vec3 off = passSnap.get(p.getUUID());
            if (off != null) {
                newShip.passengerOffsets.put(p.getId(), off);
                newShip.broadcastPassengerOffset(p.getId(), off);
            }
        }
        // Portal cooldown on the ship and its passengers after arrival.
        newShip.setPortalCooldown(300);
        for (Entity p : newShip.getPassengers()) {
            p.setPortalCooldown(300);
        }

        MagicDriveMod.LOGGER.info("Ship portal transit -> {} at {}", plan.destLevel().dimension(), plan.origin());
        return true;
    }

}
