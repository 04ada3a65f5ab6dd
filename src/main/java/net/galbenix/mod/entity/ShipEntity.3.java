package net.galbenix.mod.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {
    // Ship states
    protected static final EntityDataAccessor<Boolean> MOVING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Float> SHIP_SPEED = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    // Sail unfurl stage, from 0 (furled) to 3 (fully unfurled); advanced by tickSailStage().
    private static final EntityDataAccessor<Integer> SAIL_STAGE = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.INT);

    /** Blocks making up the ship, with positions relative to originPos. */
    protected List<StoredBlock> shipBlocks = new ArrayList<>();

    /** Collision box in ship-local space. */
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

    /** World-space origin that the ship-relative block positions are offset from. */
    private BlockPos originPos = BlockPos.ZERO;

    // --- Spatial indices (derived from shipBlocks, rebuilt in rebuildPositionSet) ---
    private Set<BlockPos> shipRelativePositions = new HashSet<>();   // all blocks incl. decor+air
    private Set<BlockPos> shipCollisionPositions = new HashSet<>();  // non-air, non-decoration only
    private Set<BlockPos> shipProjectileBlockPositions = new HashSet<>(); // non-decoration, non-sail
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();
    private final java.util.List<BlockPos> carveScanByY = new java.util.ArrayList<>();
    // Highest relative Y of any light-emitting ship block.
    private int maxLuminantRelY = Integer.MIN_VALUE;

    // Relative positions of hull blocks forming a 2-thick wall around an open cell;
    // rebuilt in rebuildPassageWalls.
    private final Set<BlockPos> passageWallRelPositions = new HashSet<>();

    protected float heading;

    private float thrustForce = 0.0f;
    // Reverse thrust; scaled together with thrustForce by the leash-tow penalty.
    private float reverseThrust = 0.0f;
    // Sail count used for the leash-tow allowance: one extra free fence per 100 sails.
    private int effectiveSailCount = 0;
    // Leash render segments: each entry is {mobEntityId, fenceRelX, fenceRelY, fenceRelZ}.
    private final java.util.List<int[]> leashRenderPairs = new java.util.ArrayList<>();

    // --- Water/Land mode ---
    private ShipMode shipMode = ShipMode.WATER;
    /** Fluid surface Y given together with the ship mode. */
    private int fluidSurfaceY = Integer.MIN_VALUE;
    /** True while the ship is slowing to a stop; the sails then furl toward stage 0. */
    protected boolean stopping = false;

    // Player UUID → ship-relative position of the bed that player respawns at.
    private final Map<UUID, BlockPos> bedSpawnsByRelPos = new HashMap<>();

    // Mob UUID → ship-relative position of the fence that mob is leashed to.
    private final Map<UUID, BlockPos> leashFenceByMobId = new HashMap<>();

    // Aquatic entities captured when the ship was assembled.
    private final java.util.List<net.galbenix.mod.ship.ShipAssembler.CapturedEntity> capturedAquatic =
                new java.util.ArrayList<>();

    public void setShipBlocksClient(List<StoredBlock> blocks, AABB collisionBox, ShipMode mode, int surfaceY) {
            // The block list is copied, so later changes to the caller's list do not reach the
            // ship.
            this.shipBlocks = new ArrayList<>(blocks);
            this.localCollisionBox = collisionBox;
            // A null mode falls back to WATER.
            this.shipMode = mode != null ? mode : ShipMode.WATER;
            this.fluidSurfaceY = surfaceY;
            // The indices are rebuilt before the bounding box is recomputed, and after the new
            // collision box is stored.
            rebuildPositionSet();
            this.setBoundingBox(makeBoundingBox(trackingPosition()));
        }

    /** Rebuilds the position indices from the current shipBlocks and invalidates the
     *  self-collision cache. */
    private void rebuildPositionSet() {
        // The cache is invalidated before the indices are cleared, so nothing cached survives a
        // block change.
        invalidateSelfCollisionCache();
        shipRelativePositions.clear();
        shipCollisionPositions.clear();
        shipProjectileBlockPositions.clear();
        relPosToBlockIndex.clear();
        passageWallRelPositions.clear();
        carveScanByY.clear();
        maxLuminantRelY = Integer.MIN_VALUE;
        for (int i = 0; i < shipBlocks.size(); i++) {
            StoredBlock sb = shipBlocks.get(i);
            // An immutable copy is stored, so the hash-based indices cannot be broken if
            // relativePos() returns a mutable position.
            BlockPos rel = sb.relativePos().immutable();
            shipRelativePositions.add(rel);
            // If two entries share a relative position, the later index wins here, while the sets
            // hold that position once.
            relPosToBlockIndex.put(rel, i);
            carveScanByY.add(rel);
            // Only blocks that emit light count. With no such block the value stays
            // Integer.MIN_VALUE.
            if (sb.blockState().getLightEmission() > 0 && rel.getY() > maxLuminantRelY) {
                maxLuminantRelY = rel.getY();
            }
            // Wall decoration is left out of both the collision set and the projectile set. Air is
            // left out only of the collision set.
            boolean isWallDecor = ShipAssembler.isWallDecoration(sb.blockState());
            boolean isAir = sb.blockState().isAir();
            // Entity collision set: non-air, non-decoration blocks.
            if (!isWallDecor && !isAir) {
                shipCollisionPositions.add(rel);
            }
            // Projectile set: everything except wall decoration and sails.
            if (!isWallDecor && !(sb.blockState().getBlock() instanceof net.galbenix.mod.block.SailBlock)) {
                shipProjectileBlockPositions.add(rel);
            }
        }
        // Sorted by ascending Y.
        carveScanByY.sort(java.util.Comparator.comparingInt(net.minecraft.core.Vec3i::getY));
        // This must run after the loop above, because isHullSolidRel reads relPosToBlockIndex,
        // which is only complete at this point.
        rebuildPassageWalls();
    }

    /** True when the block at the given ship-relative pos is a hull block that needs a barrier;
     *  false for any position not present in shipBlocks. */
    private boolean isHullSolidRel(net.minecraft.core.BlockPos rel) {
        Integer idx = relPosToBlockIndex.get(rel);
        if (idx == null) return false;
        return needsBarrier(shipBlocks.get(idx).blockState());
    }

    /** True when the position holds no hull block that needs a barrier.
     *  Positions NOT present as shipBlocks entries count as open. */
    private boolean isOpenRel(net.minecraft.core.BlockPos rel) {
        return !isHullSolidRel(rel);
    }

    /** Marks pairs of hull blocks two apart along X or Z whose middle cell is open and stays
     *  open on at least one perpendicular side. Results go into
     *  {@code passageWallRelPositions}. */
    private void rebuildPassageWalls() {
        passageWallRelPositions.clear();
        // With no blocks, nothing can be a passage wall.
        if (relPosToBlockIndex.isEmpty()) return;

        for (net.minecraft.core.BlockPos h : shipRelativePositions) {
            if (!isHullSolidRel(h)) continue;
            for (int axis = 0; axis < 2; axis++) {
                int dx = axis == 0 ? 1 : 0;
                int dz = axis == 0 ? 0 : 1;
                for (int sign = -1; sign <= 1; sign += 2) {
                    net.minecraft.core.BlockPos middle = h.offset(sign * dx, 0, sign * dz);
                    net.minecraft.core.BlockPos opposite = h.offset(2 * sign * dx, 0, 2 * sign * dz);
                    // The cell between must be open and the cell two steps away must be hull. A
                    // lone hull block beside open space is not marked.
                    if (!isOpenRel(middle) || !isHullSolidRel(opposite)) continue;
                    // Perpendicular to this axis = sides a gap can run along.
                    int pdx = (axis == 0) ? 0 : 1;
                    int pdz = (axis == 0) ? 1 : 0;
                    // Accept if either perpendicular direction continues as open.
                    if (isOpenRel(middle.offset(pdx, 0, pdz)) || isOpenRel(middle.offset(-pdx, 0, -pdz))) {
                        passageWallRelPositions.add(h.immutable());
                        passageWallRelPositions.add(opposite.immutable());
                    }
                }
            }
        }
    }

    /** True if any of 8 sample points of the world cell at (wx, wz) (4 corners + 4 edge
     *  midpoints), rotated into ship-local space with (cos, sin), falls on an open position
     *  at localY. */
    private boolean barrierStraddlesPassage(int wx, int wz, int localY, double cos, double sin) {
        // The sample points go around the perimeter of the cell in order: corners at 0 and 1, edge
        // midpoints at 0.5.
        double[] sx = {0, 0.5, 1, 1, 1, 0.5, 0, 0};
        double[] sz = {0, 0, 0, 0.5, 1, 1, 1, 0.5};
        for (int i = 0; i < 8; i++) {
            double pX = wx + sx[i] - getX();
            double pZ = wz + sz[i] - getZ();
            // Rotates the world offset from the entity position into ship-local axes. Y is not
            // rotated, because localY is passed in directly.
            double rXd = pX * cos + pZ * sin;
            double rZd = -pX * sin + pZ * cos;
            net.minecraft.core.BlockPos sampleRel = new net.minecraft.core.BlockPos(
                (int) Math.floor(rXd), localY, (int) Math.floor(rZd));
            if (isOpenRel(sampleRel)) return true;
        }
        return false;
    }

    public net.minecraft.world.phys.AABB getLocalCollisionBox() {
        return localCollisionBox;
    }

    public float getHeading() {
        return heading;
    }

    /** Replaces the leash→fence map with the given one. */
    public void setLeashedMobs(Map<UUID, BlockPos> leashed) {
        leashFenceByMobId.clear();
        // Entries are copied, so later changes to the caller's map have no effect here.
        leashFenceByMobId.putAll(leashed);
    }

    /** Current count of leashed mobs. */
    protected int getLeashedFenceCount() {
        return leashFenceByMobId.size();
    }

    /** Lowers the top speed by one block per second for each leashed fence beyond the free
     *  allowance (4 plus one per 100 sails), but not below 1 bps. Thrust and reverse thrust are
     *  scaled by the same factor. */
    public void applyLeashTowSpeedPenalty() {
        int count = leashFenceByMobId.size();
        // Integer division, so 99 sails add nothing and 150 sails add one. Example: 7 leashed mobs
        // with 150 sails gives a free count of 5 and a penalty of 2.
        int freeCount = 4 + (effectiveSailCount / 100);
        int penalty = Math.max(0, count - freeCount);
        if (penalty == 0) return;
        // Convert thrustForce to blocks per second.
        double currentBps = thrustForce / 0.029999971389770508 * 20.0;
        // A zero or negative thrust is left alone, which also keeps the scale below from dividing
        // by zero.
        if (currentBps <= 0.0) return;
        double penalized = Math.max(1.0, currentBps - penalty);
        // Example: a top speed of 10 bps with a penalty of 2 gives 8 bps, so both thrusts are
        // multiplied by 0.8.
        double scale = penalized / currentBps;
        thrustForce = (float) (thrustForce * scale);
        reverseThrust = (float) (reverseThrust * scale);
        net.galbenix.mod.MagicDriveMod.LOGGER.debug(
                "[LeashTow] count={}, freeCount={} (base {} + sails {}/100), penalty={} bps, top {} → {} bps",
                count, freeCount, 4, effectiveSailCount, penalty,
                String.format("%.1f", currentBps), String.format("%.1f", penalized));
    }

    /** Raises y in 0.1-block steps, up to 2 blocks, until the mob's box fits at (x, y, z)
     *  without collision. Returns the original y if it already fits or no step fits. */
    private double liftClearOfGround(ServerLevel world, Entity mob, double x, double y, double z) {
        // The slight deflate stops faces that only touch a surface from counting as a collision.
        AABB base = mob.getBoundingBox().move(x - mob.getX(), y - mob.getY(), z - mob.getZ()).deflate(0.001);
        if (world.noCollision(mob, base)) return y;
        // 20 steps of 0.1 cover a lift of up to 2.0 blocks.
        for (int i = 1; i <= 20; i++) {
            double dy = i * 0.1;
            if (world.noCollision(mob, base.move(0, dy, 0))) return y + dy;
        }
        return y; // no clear Y found
    }

    /** Top of the real terrain in the (x, z) column: scans down from the heightmap top,
     *  skipping ship barrier blocks and light blocks, and returns the Y above the first block
     *  with a collision shape or fluid. Falls back to the world's minimum Y. */
    private int realTerrainTopY(ServerLevel world, int x, int z) {
        // The heightmap value is the Y above the top block, so the scan starts one below it.
        int top = world.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        net.minecraft.core.BlockPos.MutableBlockPos cur = new net.minecraft.core.BlockPos.MutableBlockPos();
        int yMin = world.getMinY();
        for (int y = top - 1; y >= yMin; y--) {
            cur.set(x, y, z);
            net.minecraft.world.level.block.state.BlockState state = world.getBlockState(cur);
            net.minecraft.world.level.block.Block b = state.getBlock();
            // The ship's own barrier blocks are skipped so they are not taken for terrain.
            if (b instanceof net.galbenix.mod.block.ShipBarrierBlock
                    || b instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) continue;
            if (state.is(net.minecraft.world.level.block.Blocks.LIGHT)) continue;
            // A fluid also ends the scan, so water surfaces count as the terrain top.
            if (!state.getCollisionShape(world, cur).isEmpty() || !state.getFluidState().isEmpty()) {
                return y + 1;
            }
        }
        return yMin;
    }

    public void setCapturedAquatic(java.util.List<net.galbenix.mod.ship.ShipAssembler.CapturedEntity> captured) {
        capturedAquatic.clear();
        capturedAquatic.addAll(captured);
    }

    /** Paintings captured at assembly. The setter replaces the list with a copy. */
    private java.util.List<net.galbenix.mod.ship.CapturedPainting> capturedPaintings = new java.util.ArrayList<>();
    private java.util.List<net.galbenix.mod.ship.CapturedItemFrame> capturedItemFrames = new java.util.ArrayList<>();
    private final java.util.Map<UUID, net.minecraft.world.phys.Vec3> towedMobOffsets = new java.util.HashMap<>();
    private final java.util.Map<UUID, Float> towedMobOriginalYaw = new java.util.HashMap<>();
    private final Set<UUID> boatPassengerUuids = new HashSet<>();
    public void setCapturedPaintings(java.util.List<net.galbenix.mod.ship.CapturedPainting> paintings) {
        // The list is copied, so later changes to the caller's list do not affect it.
        capturedPaintings = new java.util.ArrayList<>(paintings);
    }
    public java.util.List<net.galbenix.mod.ship.CapturedPainting> getCapturedPaintings() {
        return capturedPaintings;
    }

    /** Item frames captured at assembly. The setter replaces the list with a copy. */
    public void setCapturedItemFrames(java.util.List<net.galbenix.mod.ship.CapturedItemFrame> frames) {
        capturedItemFrames = new java.util.ArrayList<>(frames);
    }
    public java.util.List<net.galbenix.mod.ship.CapturedItemFrame> getCapturedItemFrames() {
        return capturedItemFrames;
    }

    /** Appends one leash-render tuple. Format: {mobId, x, y, z}, with the fence position
     *  ship-relative. */
    public void addLeashRenderPair(int mobEntityId, net.minecraft.core.BlockPos fenceRelPos) {
        leashRenderPairs.add(new int[]{mobEntityId, fenceRelPos.getX(), fenceRelPos.getY(), fenceRelPos.getZ()});
    }

    /** Returns the live leash-render list. */
    public java.util.List<int[]> getLeashRenderPairs() {
        // Callers get the stored list itself, so any change they make alters the render state.
        return leashRenderPairs;
    }

    /** Replaces the leash-render list with {@code pairs}. */
    public void setLeashRenderPairs(java.util.List<int[]> pairs) {
        leashRenderPairs.clear();
        leashRenderPairs.addAll(pairs);
    }

    /** Removes every leash render pair whose mobEntityId matches {@code mobEntityId}. */
    public void removeLeashRenderPair(int mobEntityId) {
        leashRenderPairs.removeIf(pair -> pair[0] == mobEntityId);
    }

    /**
     * Registers a non-player mob to be carried with the ship at the given local offset.
     * Its yaw is stored relative to the ship's original heading, and it is made gravity- and
     * physics-free while towed.
     */
    public void addTowedMob(net.minecraft.world.entity.Entity mob, net.minecraft.world.phys.Vec3 localOffset) {
        if (mob == null) return;
        // Players are never towed.
        if (mob instanceof net.minecraft.world.entity.player.Player) return;
        // A second call for the same mob replaces its offset and yaw.
        towedMobOffsets.put(mob.getUUID(), localOffset);
        // Store the mob's yaw with the ship's rotation since assembly taken out.
        float shipYawDiff = this.getYRot() - getOriginalHeading();
        towedMobOriginalYaw.put(mob.getUUID(), mob.getYRot() - shipYawDiff);
        mob.setNoGravity(true);
        mob.noPhysics = true;
        // Dismount unless the vehicle is itself a towed mob.
        if (mob.isPassenger() && !towedMobOffsets.containsKey(mob.getVehicle().getUUID())) {
            mob.stopRiding();
        }
    }

    /**
     * Marks every non-player entity in the passenger tree of {@code vehicle} as a protected
     * boat passenger and makes it gravity- and physics-free. Players are skipped, along with
     * their own passengers.
     */
    public void addBoatPassengerProtection(net.minecraft.world.entity.Entity vehicle) {
        if (vehicle == null) return;
        java.util.ArrayDeque<net.minecraft.world.entity.Entity> queue = new java.util.ArrayDeque<>();
        for (net.minecraft.world.entity.Entity p : vehicle.getPassengers()) queue.add(p);
        while (!queue.isEmpty()) {
            // Passengers are added at the tail and popped from the head, so the tree is walked
            // breadth-first.
            net.minecraft.world.entity.Entity pas = queue.pop();
            // A player's own passengers are never queued, so they are not protected.
            if (pas instanceof net.minecraft.world.entity.player.Player) continue;
            boatPassengerUuids.add(pas.getUUID());
            pas.setNoGravity(true);
            pas.noPhysics = true;
            // Descend into stacked passengers.
            for (net.minecraft.world.entity.Entity sub : pas.getPassengers()) queue.add(sub);
        }
    }

    /// Records, for every online player whose respawn point in this dimension is one of the
    /// ship's bed blocks, the ship-relative position of that bed.
    public void captureBedSpawns(ServerLevel world) {
        Map<BlockPos, BlockPos> worldToRel = new HashMap<>();
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
                // Keyed by world position. Each bed block is its own StoredBlock, so both bed
                // halves can match.
                worldToRel.put(originPos.offset(sb.relativePos()), sb.relativePos());
            }
        }
        // Without a bed on board, the player list is never scanned.
        if (worldToRel.isEmpty()) return;

        ResourceKey<net.minecraft.world.level.Level> dim = world.dimension();
        for (ServerPlayer p : world.getServer().getPlayerList().getPlayers()) {
            var respawn = p.getRespawnConfig();
            if (respawn == null) continue;
            var spawnData = respawn.respawnData();
            // A respawn point in another dimension is ignored even if its coordinates match a bed.
            if (spawnData == null || !dim.equals(spawnData.dimension())) continue;
            BlockPos sp = spawnData.pos();
            BlockPos rel = worldToRel.get(sp);
            if (rel == null) continue;
            bedSpawnsByRelPos.put(p.getUUID(), rel.immutable());
        }
    }

    /**
     * Records the player's ship bed if their respawn point in this dimension is one of the
     * ship's bed blocks and nothing is recorded for them yet.
     */
    public void captureBedSpawnOnJoin(ServerPlayer player) {
        // An existing record is kept, so a player's first recorded bed is not replaced.
        if (bedSpawnsByRelPos.containsKey(player.getUUID())) return;

        var respawn = player.getRespawnConfig();
        if (respawn == null) return;
        var spawnData = respawn.respawnData();
        if (spawnData == null) return;
        if (!level().dimension().equals(spawnData.dimension())) return;  // cheap dim gate

        BlockPos sp = spawnData.pos();
        for (StoredBlock sb : shipBlocks) {
            if (!(sb.blockState().getBlock() instanceof net.minecraft.world.level.block.BedBlock)) continue;
            if (originPos.offset(sb.relativePos()).equals(sp)) {
                bedSpawnsByRelPos.put(player.getUUID(), sb.relativePos().immutable());
                return;
            }
        }
    }

    /** Ship speed as synced through SHIP_SPEED. */
    public float getSyncedSpeed() {
        return this.entityData.get(SHIP_SPEED);
    }

    /** Current sail stage (0 = furled, 3 = fully unfurled). */
    public int getSailStage() {
        return this.entityData.get(SAIL_STAGE);
    }

    private int sailStageTickCounter = 0;
    private static final int SAIL_STAGE_STEP_TICKS = 5;
    /**
     * Moves the sail stage one step toward 0 while stopping, or toward 3 otherwise, every
     * {@code SAIL_STAGE_STEP_TICKS} ticks. Each unfurl step off the client plays a wool sound
     * whose pitch rises with the stage.
     */
    protected void tickSailStage() {
            int stage = this.entityData.get(SAIL_STAGE);
            int target = this.stopping ? 0 : 3;
            // The counter resets at the target, so the next change of direction waits a full
            // SAIL_STAGE_STEP_TICKS.
            if (stage == target) {
                sailStageTickCounter = 0;
                return;
            }
            sailStageTickCounter++;
            // Going from 0 to 3 takes 3 steps of 5 ticks, which is 15 ticks.
            if (sailStageTickCounter < SAIL_STAGE_STEP_TICKS) return;
            sailStageTickCounter = 0;
            boolean unfurling = target > stage;
            this.entityData.set(SAIL_STAGE, stage + (unfurling ? 1 : -1));
            // The sound plays only on the server. With a null player it is sent to every nearby
            // player.
            if (unfurling && !this.level().isClientSide()) {
                // Pitch rises with the stage being entered; volume stays flat.
                float pitch = 0.85f + 0.10f * (stage + 1);
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.8f, pitch);
	                }
	            }

	    public boolean isMoving() {
	            return this.entityData.get(MOVING);
	        }

	    @Override
	    public InterpolationHandler getInterpolation() {
	            return interpolator;
	        }

    private InterpolationHandler interpolator = new InterpolationHandler(this, 5);
}
