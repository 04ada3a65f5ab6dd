package net.galbenix.mod.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {

    /** Coarse ship-wide medium status. */
    public enum WaterStatus { IN_WATER, UNDER_WATER, ON_LAND, IN_AIR }

    protected static final EntityDataAccessor<Boolean> MOVING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    protected static final EntityDataAccessor<Float> SHIP_SPEED =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Ship's heading at the moment its data was set, as a Minecraft yaw. */
    private static final EntityDataAccessor<Float> ORIGINAL_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Ship heading synced from the server. */
    protected static final EntityDataAccessor<Float> SYNCED_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> SAIL_STAGE =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.INT);

    /**
     * Entity ID of the player currently driving this ship (0 if none).
     * Written by the server in {@link #setDriver}; read by clients to
     * identify the local driver.
     */
    private static final EntityDataAccessor<Integer> DRIVER_ENTITY_ID =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.INT);

    /** Debug-render toggle. Defaults to false. */
    private static final EntityDataAccessor<Boolean> DEBUG_RENDER =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    /** Current wind direction pushing on this ship. */
    private static final EntityDataAccessor<Float> WIND_DIRECTION =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Whether wind currently affects ship movement. */
    private static final EntityDataAccessor<Boolean> WIND_MATTERS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    /** Supplies the local player's entity ID on the client; -1 when there is none. */
    public static IntSupplier localPlayerIdSupplier = () -> -1;

    // --- Tick profiler ---
    private static volatile boolean TICK_PROFILE_ENABLED = false;
    private static final int TICK_PROFILE_SAMPLE_WINDOW = 100;
    // Phase IDs (index into the per-ship aggregator arrays)
    private static final int PH_SUPER = 0;
    private static final int PH_SETUP = 1;
    private static final int PH_CHUNKS = 2;
    private static final int PH_REST_BAR = 3;
    private static final int PH_REST_LAD = 4;
    private static final int PH_REST_WAT = 5;
    private static final int PH_WPHYS = 6;
    private static final int PH_SAIL = 7;
    private static final int PH_CARVE = 8;
    private static final int PH_LAVA = 9;
    private static final int PH_BARRIERS = 10;
    private static final int PH_PROJ = 11;
    private static final int PH_TOW = 12;
    private static final int PH_DISMOUNT = 13;
    private static final int PH_PHYSICS = 14;
    private static final int PH_MOTION = 15;
    private static final int PH_TOTAL = 16;
    private static final String[] PH_NAMES = {
            "super", "setup", "chunks",
            "rstBar", "rstLad", "rstWat",
            "wPhys", "sail",
            "carve", "lava", "barriers", "proj",
            "tow", "dismount", "physics", "motion", "TOTAL" };
    /**
     * Sized from PH_NAMES, so every PH_* ID must be a valid index and PH_NAMES must list the
     * phases in ID order. PH_TOTAL is 16, the last of 17 slots.
     */
    private final long[] phaseSumNs = new long[PH_NAMES.length];
    private int phaseSamples = 0;

    /**
     * relPosToBlockIndex holds indices into this list. Reordering or replacing the list without
     * rebuilding that map leaves those indices pointing at the wrong blocks.
     */
    protected List<StoredBlock> shipBlocks = new ArrayList<>();

    /**
     * Engulfing AABB of the ship in local assembly space; the per-cell sets
     * below describe the actual occupied cells.
     */
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    private BlockPos originPos = BlockPos.ZERO;
    private Set<BlockPos> shipRelativePositions = new java.util.HashSet<>();

    private Set<BlockPos> shipCollisionPositions = new java.util.HashSet<>();

    private Set<BlockPos> shipProjectileBlockPositions = new java.util.HashSet<>();

    /** relPos → index into {@link #shipBlocks}. */
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

    private final List<BlockPos> carveScanByY = new ArrayList<>();

    /** Highest relY of a light-emitting ship block, or {@link Integer#MIN_VALUE} if none. */
    private int maxLuminantRelY = Integer.MIN_VALUE;

    private static final int CARVE_ABOVE_WATER_MARGIN = 6;

    private final Set<BlockPos> passageWallRelPositions = new java.util.HashSet<>();

    protected float heading;

    /** Ship heading when its data was set, as a Minecraft yaw. */
    private float originalHeading = 0f;

    protected float currentSpeed = 0f;
    protected boolean thrustForward = false;

    // Rotation scaling from hull dimensions
    private static final float BASE_TURN_RATE = 1.8f;
    private static final float MIN_TURN_RATE_FACTOR = 0.2f;
    private static final double SHORT_HULL_LENGTH = 20.0;
    private static final double LONG_HULL_LENGTH = 80.0;

    public static final double SAIL_SPEED_K = 23.0;
    public static final double MAX_FORWARD_BPS = 14.0;
    private static final double DEFAULT_REVERSE_BPS = 1.0;
    private static final double SUBMERGED_MAX_BPS = 1.0;

    // Drag factors per medium
    private static final float WATER_DRAG = 0.97f;
    private static final float LAND_DRAG = 0.90f;
    private static final float AIR_DRAG = 0.99f;

    public static final int LEASH_TOW_FREE_COUNT = 4;

    /** Leash-tow speed floor (b/s). */
    public static final double LEASH_TOW_MIN_BPS = 1.0;

    /** Soft-collision speed threshold. */
    private static final float SOFT_COLLISION_SPEED = 0.25f;

    private float thrustForce = 0;
    private float reverseThrust = 0;
    /** Effective yaw rate (deg/tick). */
    private float effectiveTurnRate = BASE_TURN_RATE;
    /** Lowest relY among the ship's sail blocks. */
    private int lowestSailRelY = Integer.MAX_VALUE;
    private int effectiveSailCount = 0;

    private final List<int[]> leashRenderPairs = new ArrayList<>();

    // Wind system
    private static final float WIND_VARIATION_FRACTION = 0.1f;
    private float windVariation = 0f;
    private float windVariationTarget = 0f;
    private int windTimer = 0;

    protected long lastTickNanos = 0;
    protected static final double TICK_SCALE_MIN = 0.5;
    protected static final double TICK_SCALE_MAX = 2.0;

    // --- Water level ---

    /** The fluid block of this ship's mode, or WATER when the mode names none. */
    public Block getFluidBlock() {
        Block b = this.shipMode.fluidBlock();
        return b != null ? b : Blocks.WATER;
    }

    public ShipMode getShipMode() { return this.shipMode; }

    /** Current fluid surface Y. */
    public double getFluidSurfaceY() { return this.waterLevel; }

    /**
     * Fluid-surface Y recorded when the ship data was set.
     * {@code Integer.MIN_VALUE} when no surface was known.
     */
    public int getAssemblyFluidSurfaceY() { return this.fluidSurfaceY; }

    public AABB getHullWorldBox() {
        // Falls back to the entity's own bounding box when setShipData was given a null collision
        // box.
        if (this.localCollisionBox == null) return this.getBoundingBox();
        // The local box is moved to the tracking position by translation only; the heading is not
        // applied to it.
        return this.localCollisionBox.move(this.trackingPosition());
    }

    /**
     * Snapshot of ship pose — rotation center in world space plus cos/sin
     * of the yaw relative to the original heading.
     */
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        /** Full LOCAL-to-WORLD transform — rotates around the center and adds translation. */
        public Vec3 toWorld(Vec3 local) {
            // Rotates about the vertical axis only, so y is just shifted. With cos 0 and sin 1 (a
            // 90° turn), local (1, 0, 0) maps to world (cx, cy, cz + 1).
            return new Vec3(
                    cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }

        /** LOCAL-to-WORLD rotation only — no translation (for direction vectors / velocities). */
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(
                    local.x * cos - local.z * sin,
                    local.y,
                    local.x * sin + local.z * cos);
        }

        /** WORLD-to-LOCAL inverse — translates to center then applies inverse rotation. */
        public Vec3 toLocal(Vec3 world) {
            double dx = world.x - cx;
            double dz = world.z - cz;
            // Applies the transposed rotation, which undoes toWorld. With cos 0 and sin 1, the
            // world point (cx, cy, cz + 1) comes back as local (1, 0, 0).
            return new Vec3(dx * cos + dz * sin, world.y - cy, -dx * sin + dz * cos);
        }
    }

    public ShipPose currentPose() {
        // Rotation is the entity yaw relative to the original heading.
        float rad = (float) Math.toRadians(this.getYRot() - this.getOriginalHeading());
        return new ShipPose(this.getX(), this.getY(), this.getZ(), Math.cos(rad), Math.sin(rad));
    }

    /** Rotate a LOCAL-frame vector by the ship's heading and add its current world position. */
    public Vec3 shipLocalToWorld(Vec3 local) {
        return currentPose().toWorld(local);
    }

    /** Transform a WORLD position back into the ship's LOCAL frame (inverse of shipLocalToWorld). */
    public Vec3 worldToShipLocal(Vec3 world) {
        return currentPose().toLocal(world);
    }

    /** True iff the given LOCAL-frame cell is one of the ship's positions. */
    public boolean isHullCell(BlockPos localPos) {
        return this.shipRelativePositions.contains(localPos);
    }

    /**
     * True iff the given LOCAL-frame cell holds a ship block whose
     * {@code BlockState.blocksMotion()} is true.
     */
    public boolean occludesSightAt(BlockPos localPos) {
        Integer idx = this.relPosToBlockIndex.get(localPos);
        if (idx == null) return false;
        // blocksMotion serves as the sight test, so any ship block that stops movement also blocks
        // sight.
        return this.shipBlocks.get(idx).blockState().blocksMotion();
    }

    public boolean isStopping() { return this.stopping; }

    /** Zero out an entity's velocity and fall distance. */
    protected static void freezeEntityVelocity(Entity e) {
        e.setDeltaMovement(Vec3.ZERO);
        // needsSync flags the entity so the zeroed motion is sent on. Resetting fallDistance keeps
        // fall built up so far from turning into damage.
        e.needsSync = true;
        e.fallDistance = 0;
    }

    private ShipMode shipMode = ShipMode.WATER;

    protected WaterStatus waterStatus = WaterStatus.IN_WATER;

    protected double waterLevel = 0.0;
    protected double verticalVelocity = 0.0;
    /** Water-draft depth set with the ship data. */
    protected double draftDepth = 1.0;
    /**
     * Fluid-surface Y set with the ship data. {@link Integer#MIN_VALUE}
     * means no surface is known.
     */
    private int fluidSurfaceY = Integer.MIN_VALUE;

    // Physics constants (shared across all modes)
    private static final double GRAVITY = 0.04;
    private static final double BUOYANCY_SPRING = 0.03;
    private static final double VERTICAL_DAMPING = 0.85;

    // Emergency stop state
    protected boolean stopping = false;
    protected boolean stoppedByBumper = false;
    private int stopTimer = 0;
    private static final int STOP_DECEL_TICKS = 10;
    private static final int STOP_ROTATE_TICKS = 10;
    private float stopStartSpeed;
    private float stopStartYaw;
    private float stopTargetYaw;

    /** Consecutive ticks with no riders present. */
    protected int emptyTicks = 0;
    protected static final int EMPTY_TICKS_BEFORE_AUTO_STOP = 100;

    public static final int DECK_WALKER_TELEPORT_PERIOD = 1;
    public static final double DECK_WALKER_VELOCITY_HINT_SCALE = 0.0;
    public static final double DECK_WALKER_WALK_FORWARD_NOISE = 0.005;
    public static final double DECK_WALKER_BACKWARD_BUDGET_MAX = 1.0;
    public static final int DECK_WALKER_BACKWARD_PRESS_TICKS = 2;
    public static final double DECK_WALKER_FORWARD_BIAS = 0.15;

    private UUID driverUuid;

    /** Bind the given player as this ship's driver. */
    public void setDriver(Player player) {
        this.driverUuid = player.getUUID();
        // Mirror into the synced entity-data field so clients can identify the driver.
        if (!this.level().isClientSide()) {
            this.entityData.set(DRIVER_ENTITY_ID, player.getId());
        }
    }

    public UUID getDriverUuid() { return this.driverUuid; }

    /** True on the client when the local player is the bound driver. */
    public boolean isLocalDriver() {
        // Always false on the server.
        if (!this.level().isClientSide()) return false;
        int localId = localPlayerIdSupplier.getAsInt();
        // A negative ID means there is no local player, so it can never match a driver ID.
        if (localId < 0) return false;
        return this.entityData.get(DRIVER_ENTITY_ID) == localId;
    }

    /**
     * Keep the synced driver ID in step with the driver's passenger entity;
     * 0 when the driver is not among the passengers.
     */
    private void syncDriverTrackerFromPassengers() {
        // With no driver bound, the synced ID is left as it is rather than reset to 0.
        if (this.driverUuid == null) return;
        int current = this.entityData.get(DRIVER_ENTITY_ID);
        int actual = 0;
        for (Entity p : this.getPassengers()) {
            if (this.driverUuid.equals(p.getUUID())) {
                actual = p.getId();
                break;
            }
        }
        // Written only when it differs from the synced value. The value is 0 when the driver is
        // not among the passengers.
        if (current != actual) this.entityData.set(DRIVER_ENTITY_ID, actual);
    }

    /** World position of the player's bed spawn on this ship, or null if none is registered. */
    public BlockPos getBedWorldPos(UUID playerUuid) {
        BlockPos rel = this.bedSpawnsByRelPos.get(playerUuid);
        if (rel == null) return null;
        // Uses the current pose, so the result follows the ship as it moves and turns.
        // BlockPos.containing floors each coordinate.
        Vec3 world = this.shipLocalToWorld(new Vec3(rel.getX(), rel.getY(), rel.getZ()));
        return BlockPos.containing(world.x, world.y, world.z);
    }

    /**
     * Mount the player at their bed on this ship if their respawn point
     * is that bed. Returns whether the player was mounted.
     */
    public boolean mountPlayerAtBedSpawn(ServerPlayer player) {
        BlockPos rel = bedSpawnsByRelPos.get(player.getUUID());
        if (rel == null) return false;
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        // Missing respawn data, or a respawn point in another dimension, returns false without
        // mounting.
        if (respawn == null) return false;
        LevelData.RespawnData spawnData = respawn.respawnData();
        if (spawnData == null || !this.level().dimension().equals(spawnData.dimension())) return false;
        // The bed is matched against its assembly-time cell, which is origin plus relPos, not
        // against where the bed is now. A respawn point set anywhere else leaves the player
        // unmounted.
        if (!this.originPos.offset(rel).equals(spawnData.pos())) return false;

        // Lift the rider to the first free cell above the bed.
        int dy = 1;
        // Probes up to six cells above the bed for one that is empty, air or liquid. If none of
        // the six is free, dy stays 1 and the rider is placed directly above the bed.
        for (int probe = 1; probe <= 6; probe++) {
            StoredBlock above = this.getStoredBlockAt(rel.above(probe));
            if (above == null || above.blockState().isAir()
                    || above.blockState().getBlock() instanceof LiquidBlock) {
                dy = probe;
                break;
            }
        }

        Vec3 localOffset = new Vec3(rel.getX(), rel.getY() + dy, rel.getZ());
        Vec3 world = shipLocalToWorld(localOffset);
        // Both calls place the player at the computed cell before startRiding attaches them to the
        // ship.
        player.snapTo(world.x, world.y, world.z, player.getYRot(), player.getXRot());
        player.teleportTo(world.x, world.y, world.z);
        player.startRiding(this, true, true);
        // Store and broadcast the local offset if it differs from the recorded one.
        Vec3 existing = passengerOffsets.get(player.getId());
        // A change smaller than 0.001 blocks (1e-6 squared) counts as the same offset, so it is
        // neither stored nor broadcast again.
        if (existing == null || existing.distanceToSqr(localOffset) > 1e-6) {
            passengerOffsets.put(player.getId(), localOffset);
            broadcastPassengerOffset(player.getId(), localOffset);
        }
        return true;
    }

    protected boolean inputForward = false;
    protected boolean inputBack = false;
    protected boolean inputLeft = false;
    protected boolean inputRight = false;
    protected boolean inputAscend = false;
    protected boolean inputDescend = false;

    /** Local offsets of passengers, keyed by entity ID. */
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();
    private final Map<Integer, Integer> passengerLookAroundTick = new HashMap<>();

    /**
     * LinkedHashMap keeps held entities in the order they were added when iterated.
     */
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();

    /** Server-side cache of ship-local BlockEntities, keyed by relPos. */
    private final Map<BlockPos, BlockEntity> serverBlockEntityCache = new HashMap<>();

    private int sailTicks = 0;
    /** Cap on catch-up ticks. */
    private static final int MAX_CATCHUP_TICKS = 12000;

    private static final int CAMPFIRE_CATCHUP_MARGIN = 5;

    private boolean needsLoadTimeOrphanSweep = false;
    private boolean needsTowFlagRestore = false;

    private final Map<UUID, BlockPos> bedSpawnsByRelPos = new HashMap<>();
    private final Map<UUID, BlockPos> leashFenceByMobId = new HashMap<>();
    private final List<ShipAssembler.CapturedEntity> capturedAquatic = new ArrayList<>();
    private java.util.List<CapturedPainting> capturedPaintings = new java.util.ArrayList<>();
    private java.util.List<CapturedItemFrame> capturedItemFrames = new java.util.ArrayList<>();
    /** Local tow offsets of towed mobs, keyed by UUID. */
    private final Map<UUID, net.minecraft.world.phys.Vec3> towedMobOffsets = new HashMap<>();
    /** Yaw each towed mob had when it was captured. */
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();

    private final java.util.Set<UUID> boatPassengerUuids = new java.util.HashSet<>();

    private final Map<BlockPos, UUID> ghastBodyByRel = new HashMap<>();
    private boolean hasAnyGhastDrive = false;
    private boolean hasLuminantBlocks = false;

    // Ice-breaking state — recomputed in recomputeIcebreaker.
    private static final double ICE_BREAK_SPEED_FACTOR = 0.5;
    private static final int ICE_BREAK_LINGER_TICKS = 10;
    private static final int ICE_BREAK_HULL_MARGIN = 1;
    private static final int ICE_BREAK_FORWARD_DEPTH = 3;
    private static final int ICE_BREAK_DEPTH_BELOW = 2;
    private static final int ICE_SELF_CLEAR_INTERVAL = 8;
    private static final int ICE_STATIONARY_CLEAR_INTERVAL = 40;
    private static final int ICE_STATIONARY_CLEAR_DEPTH = 64;

    private boolean canBreakIce = false;
    private boolean iceForwardAxisIsZ = true;
    private int iceForwardSign = 1;
    private int iceWaterlineLocalY = 0;
    private int iceBowCoord = 0;
    private int icePerpMin = 0;
    private int icePerpMax = 0;
    /** Per perpendicular-slice forward-most bow coord, indexed by {@code perp - icePerpMin}. */
    private int[] iceBowFrontByPerp = new int[0];
    private int iceBreakingTicks = 0;
    private boolean iceDiagFirstSweep = false;
    private boolean iceDiagFirstIce = false;

    // Reusable scratch buffers.
    private final HashMap<BlockPos, BlockState> previousCarvedBuffer = new HashMap<>();
    private final HashMap<BlockPos, BlockState> previousBarriersBuffer = new HashMap<>();
    private final HashMap<BlockPos, Integer> pendingMasksBuffer = new HashMap<>();
    private final HashMap<BlockPos, BlockState> collisionStateCacheBuffer = new HashMap<>();
    private final HashSet<BlockPos> previousLadderBuffer = new HashSet<>();
    private final HashSet<BlockPos> desiredLadderBuffer = new HashSet<>();
    private final java.util.HashSet<Long> lavaWakeXzBuffer = new java.util.HashSet<>();
    private final ArrayDeque<BlockPos> carveBfsQueue = new ArrayDeque<>();
    private final HashSet<BlockPos> carveBfsVisited = new HashSet<>();

    /** Chunks this ship is currently force-loading. */
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    private ChunkPos cachedForcedOriginChunk = null;
    /**
     * With 4-degree buckets, a full turn splits into 90 heading buckets.
     */
    private int cachedForcedHeadingBucket = Integer.MIN_VALUE;
    private int cachedForcedSpeedBucket = Integer.MIN_VALUE;
    /** Heading bucket size in degrees. */
    private static final float FORCED_HEADING_BUCKET_DEG = 4.0f;

    private final Map<BlockPos, BlockState> carvedWaterPositions = new HashMap<>();
    private final Set<BlockPos> placedLightPositions = new HashSet<>();
    private final Map<BlockPos, BlockState> barrierPositions = new HashMap<>();
    private final Map<BlockPos, BlockState> ladderBarrierPositions = new HashMap<>();
    private final Set<BlockPos> mountedPassengerBlockedCells = new HashSet<>();
    private static final int DISMOUNT_GRACE_TICKS    = 3;
    /**
     * LinkedHashMap keeps grace entities in the order they were added when iterated.
     */
    private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();
    private final Map<Entity, Vec3>    dismountGracePos      = new HashMap<>();
    // Deck-walker anchor cache, keyed by player UUID.
    private final Map<UUID, Vec3>   deckWalkerLocal         = new HashMap<>();
    private final Map<UUID, Double> deckWalkerLastServerY   = new HashMap<>();
    private final Map<UUID, Long>   deckWalkerLastBarrierTick = new HashMap<>();
    private static final int LANDING_GRACE_TICKS = 40;

    /** Per-player backward-walk state for deck walkers. */
    private static final class BackwardWalkState {
        int consecutiveBackwardTicks;
        int consecutiveNonBackwardTicks;
        boolean walkingActive;
        double budget = DECK_WALKER_BACKWARD_BUDGET_MAX;
    }

    private final Map<UUID, BackwardWalkState> deckWalkerBackwardWalkState = new HashMap<>();

    private static final int LERP_DURATION_MOVING = 5;
    private static final int LERP_DURATION_IDLE = 2;

    public void clearDeckWalkerAnchor(UUID uuid) {
        // Removes the UUID from all four deck-walker maps together, so they stay keyed by the same
        // players.
        this.deckWalkerLocal.remove(uuid);
        this.deckWalkerLastServerY.remove(uuid);
        this.deckWalkerLastBarrierTick.remove(uuid);
        this.deckWalkerBackwardWalkState.remove(uuid);
    }

    /** True if the UUID has a deck-walker anchor or is in its dismount grace period. */
    public boolean isDeckWalker(UUID uuid) {
        if (this.deckWalkerLocal.containsKey(uuid)) return true;
        // Grace entities are keyed by Entity, so the UUID lookup is a linear scan over the keys.
        for (Entity e : this.dismountGraceEntities.keySet()) {
            if (uuid.equals(e.getUUID())) return true;
        }
        return false;
    }

    public boolean isTowedMob(UUID uuid) {
        return this.towedMobOffsets.containsKey(uuid);
    }

    public boolean hasAnyDeckWalker() {
        // Players still in dismount grace count as deck walkers.
        return !this.deckWalkerLocal.isEmpty() || !this.dismountGraceEntities.isEmpty();
    }

    public boolean isPilotOnDeck() {
        // False whenever no driver is bound.
        return this.driverUuid != null && this.deckWalkerLocal.containsKey(this.driverUuid);
    }

    protected int getMovingLerpDuration() { return LERP_DURATION_MOVING; }
    protected int getIdleLerpDuration() { return LERP_DURATION_IDLE; }

    private InterpolationHandler interpolator = new InterpolationHandler(this, LERP_DURATION_MOVING);
    /**
     * Starts equal to the duration the interpolator was built with.
     */
    private int currentLerpDuration = LERP_DURATION_MOVING;

    private static final float HEADING_SMOOTHING = 0.5f;
    private float prevSyncedHeading = Float.NaN;
    private float latestSyncedHeading = Float.NaN;

    public ShipEntity(EntityType<?> type, Level world) {
        super(type, world);
        // noPhysics makes the vanilla move() skip block collision for the ship itself.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor declared above must be defined here. DRIVER_ENTITY_ID starts at 0, which
        // means no driver.
        builder.define(MOVING, false);
        builder.define(SHIP_SPEED, 0f);
        builder.define(ORIGINAL_HEADING, 0f);
        builder.define(SYNCED_HEADING, 0f);
        builder.define(SAIL_STAGE, 0);
        builder.define(DRIVER_ENTITY_ID, 0);
        builder.define(DEBUG_RENDER, false);
        builder.define(WIND_DIRECTION, 0f);
        builder.define(WIND_MATTERS, false);
    }

    public boolean isDebugRender() {
        return this.entityData.get(DEBUG_RENDER);
    }

    /** Current wind direction. */
    public float getWindDirection() {
        return this.entityData.get(WIND_DIRECTION);
    }

    /** Whether wind currently matters. */
    public boolean isWindMatters() {
        return this.entityData.get(WIND_MATTERS);
    }

    /**
     * Called after the assembled blocks have been placed so the entity knows
     * its shape and origin. Uses WATER mode and no known fluid surface.
     */
    public void setShipData(List<StoredBlock> blocks, AABB collisionBox, BlockPos origin, float initialHeading, double draftDepth) {
        // Integer.MIN_VALUE passes "no fluid surface known".
        setShipData(blocks, collisionBox, origin, initialHeading, draftDepth, ShipMode.WATER, Integer.MIN_VALUE);
    }

    /** Mode-aware overload with no known fluid surface. */
    public void setShipData(List<StoredBlock> blocks, AABB collisionBox, BlockPos origin, float initialHeading, double draftDepth, ShipMode mode) {
        // Integer.MIN_VALUE passes "no fluid surface known"; a null mode still falls back to WATER
        // in the full overload.
        setShipData(blocks, collisionBox, origin, initialHeading, draftDepth, mode, Integer.MIN_VALUE);
    }

    /**
     * Full overload. {@code fluidSurfaceY} is the fluid-surface Y around the
     * ship; {@link Integer#MIN_VALUE} means no surface is known.
     */
    public void setShipData(List<StoredBlock> blocks, AABB collisionBox, BlockPos origin, float initialHeading, double draftDepth, ShipMode mode, int fluidSurfaceY) {
        // Copies the list, so later changes to the caller's list do not reach the ship.
        this.shipBlocks = new ArrayList<>(blocks);
        this.localCollisionBox = collisionBox;
        this.originPos = origin;
        this.heading = initialHeading;
        this.draftDepth = draftDepth;
        this.fluidSurfaceY = fluidSurfaceY;
        // Default WATER when null.
        this.shipMode = mode != null ? mode : ShipMode.WATER;

        // Heading, synced heading and original heading all start equal, so currentPose begins with
        // no rotation.
        this.setYRot(initialHeading);
        this.entityData.set(SYNCED_HEADING, initialHeading);

        this.originalHeading = initialHeading;
        this.entityData.set(ORIGINAL_HEADING, initialHeading);

        rebuildPositionSet();
        recomputeHullFlags();
        this.setBoundingBox(makeBoundingBox(this.trackingPosition()));
        computeSailThrust();
        recomputeIcebreaker();
    }

}
