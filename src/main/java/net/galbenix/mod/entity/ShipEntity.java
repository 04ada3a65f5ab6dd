package net.galbenix.mod.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.jetbrains.annotations.Nullable;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.FlagBlock;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.debug.ShipTickLogger;
import net.galbenix.mod.mixin.CampfireBlockEntityAccessor;
import net.galbenix.mod.network.DeckWalkerNudgePayload;
import net.galbenix.mod.network.PassengerOffsetPayload;
import net.galbenix.mod.network.ShipBlockStateUpdatePayload;
import net.galbenix.mod.ship.BedSpawnMigrationState;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.DeckWalkerRejoinState;
import net.galbenix.mod.ship.DeferredLeashRestore;
import net.galbenix.mod.ship.PortalTransitGateway;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.ShipPhysics;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Entity carrying a ship made of stored blocks.
 * <p>
 * Entity carrying a ship's stored blocks in relative coordinates. World positions rotate them by
 * heading minus originalHeading around the entity position.
 * <p>
 * Carves fluid out of the ship's volume, places light blocks for luminant ship blocks,
 * and restores the world once the ship has moved on.
 * <p>
 * Entity carrying a set of stored blocks as a moving ship. On the server, disassembly turns it
 * back into placed blocks and releases every entity it was holding.
 * <p>
 * Ship entity that carries its blocks as a list of stored blocks and undoes the changes it makes
 * to the world (barriers, carved water, forced chunks) when it is flushed.
 * <p>
 * Base class for ship entities.
 *
 * Holds the ship's stored blocks, collision box, passenger seat offsets and the
 * carrying of entities that stand on the deck.
 * <p>
 * The mobile MagicDrive ship. Stores its own block data and collision box locally and tracks
 * its speed and heading.
 */
public class ShipEntity extends Entity {

    /** Coarse ship-wide medium status. */
    public enum WaterStatus { IN_WATER, UNDER_WATER, ON_LAND, IN_AIR }

    // Ship states
    protected static final EntityDataAccessor<Boolean> MOVING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    protected static final EntityDataAccessor<Float> SHIP_SPEED =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Ship's heading at the moment its data was set, as a Minecraft yaw. */
    // Heading the ship had when assembled, synced so clients can read it.
    // The ship's original heading, synced to clients.
    private static final EntityDataAccessor<Float> ORIGINAL_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Ship heading synced from the server. */
    // The server-simulated heading, synced to clients.
    protected static final EntityDataAccessor<Float> SYNCED_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    // Sail unfurl stage, from 0 (furled) to 3 (fully unfurled); advanced by tickSailStage().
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
    // Debug-render flag, synced to clients from the debug-render game rule every tick.
    private static final EntityDataAccessor<Boolean> DEBUG_RENDER =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    /** Current wind direction pushing on this ship. */
    // Wind direction synced server→client; updated from WindState every tick (cheap float compare).
    private static final EntityDataAccessor<Float> WIND_DIRECTION =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** Whether wind currently affects ship movement. */
    // Synced from the wind-matters game rule so clients know when sail force is active.
    private static final EntityDataAccessor<Boolean> WIND_MATTERS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    /** Supplies the local player's entity ID on the client; -1 when there is none. */
    public static IntSupplier localPlayerIdSupplier = () -> -1;

    // --- Tick profiler ---
    // Perf phase profiler — accumulates per-phase time and logs the averages every 100 ticks.
    // Off unless the DEBUG_SHIP_PERF game rule is set; when off it costs one boolean read per tick.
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
    // The order must match the phaseSumNs indexes used in tick(). TOTAL must stay last at index
    // 16, and the array length sets the accumulator size.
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
    // Blocks making up the ship, with positions relative to originPos.
    // Used to recompute the draft when the ship arrives in a different fluid.
    // The blocks that make up this ship.
    protected List<StoredBlock> shipBlocks = new ArrayList<>();

    /**
     * Engulfing AABB of the ship in local assembly space; the per-cell sets
     * below describe the actual occupied cells.
     */
    // Collision box in ship-local space.
    // AABB the ship occupies in local space, before rotation by {@code heading}.
    // Bounding box in entity-local coordinates (before heading rotation).
    // A unit box until a save with a CollisionBox child is loaded.
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    // World-space origin that the ship-relative block positions are offset from.
    // World position where ship-local (0,0,0) sat at assembly time.
    // Origin block position of the ship.
    private BlockPos originPos = BlockPos.ZERO;
    // --- Spatial indices (derived from shipBlocks, rebuilt in rebuildPositionSet) ---
    // all blocks incl. decor+air
    // Set of relative positions for quick collision checks.
    // Local-space positions that contain a ship block.
    private Set<BlockPos> shipRelativePositions = new java.util.HashSet<>();

    // non-air, non-decoration only
    // Hull cell positions relative to the ship origin, used for collision and portal fitting.
    private Set<BlockPos> shipCollisionPositions = new java.util.HashSet<>();

    // non-decoration, non-sail
    private Set<BlockPos> shipProjectileBlockPositions = new java.util.HashSet<>();

    /** relPos → index into {@link #shipBlocks}. */
    // Fast lookup: ship-local relative position → index in {@link #shipBlocks}.
    // Maps a relative position to its index in shipBlocks. It must stay in step with that list,
    // and feedGhastDrive bounds-checks the index in case it does not.
    // Relative position → index into shipBlocks.
    // Lookup: relPos BlockPos -> index into shipBlocks.
    // Reverse lookup from relativePos to the index in shipBlocks. Ladder
    // barrier placement uses this to check whether a world cell corresponds
    // to a ladder in the hull, so only the cells around each player need
    // to be walked.
    // Maps local position → index in shipBlocks, for blockstate lookup during deck scans.
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

    // Carve scan positions sorted by relative Y ascending, so the scan can stop early.
    // Must stay sorted by ascending Y, because checkLavaContact reads index 0 as the lowest layer
    // and stops at the first cell above the band.
    private final List<BlockPos> carveScanByY = new ArrayList<>();

    /** Highest relY of a light-emitting ship block, or {@link Integer#MIN_VALUE} if none. */
    // Highest relative Y of any light-emitting ship block.
    // Cached maximum relative Y among luminant positions.
    private int maxLuminantRelY = Integer.MIN_VALUE;

    private static final int CARVE_ABOVE_WATER_MARGIN = 6;

    // Relative positions of hull blocks forming a 2-thick wall around an open cell;
    // rebuilt in rebuildPassageWalls.
    // Relative positions of blocks that are passage walls.
    private final Set<BlockPos> passageWallRelPositions = new java.util.HashSet<>();

    // Ship heading (yaw in degrees)
    // Heading in degrees.
    // Current heading of the ship, in degrees.
    // Current heading in degrees.
    // Yaw in degrees, vanilla convention.
    // The server-simulated heading.
    protected float heading;

    /** Ship heading when its data was set, as a Minecraft yaw. */
    // Heading the ship was built at; snapped to a cardinal to find its fore-aft axis.
    // The heading stored in the schematic (original orientation when captured).
    // Heading the ship was assembled with.
    // The heading the ship started with.
    private float originalHeading = 0f;

    // Forward/reverse speed along the heading direction (blocks/tick; negative = backward)
    // Signed speed along the heading.
    // Blocks per tick along the heading.
    // Current forward speed.
    protected float currentSpeed = 0f;
    // Whether forward thrust was applied in the last physics step.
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

    // Horizontal forward thrust per tick, computed from the sail-limited forward speed.
    private float thrustForce = 0;
    // Horizontal reverse thrust per tick, from the forward speed capped at 1 block/s.
    // Reverse thrust; scaled together with thrustForce by the leash-tow penalty.
    private float reverseThrust = 0;
    /** Effective yaw rate (deg/tick). */
    // Per-tick yaw rate. Shrinks as the hull length grows from 20 to 80 blocks,
    // so longer hulls turn slower. Default = the 1.8 baseline.
    private float effectiveTurnRate = BASE_TURN_RATE;
    /** Lowest relY among the ship's sail blocks. */
    // Lowest ship-local rel-Y that holds a sail.
    // {@link Integer#MAX_VALUE} when the ship has no sails.
    // Integer.MAX_VALUE marks that no sail height is known.
    private int lowestSailRelY = Integer.MAX_VALUE;
    // Number of sails with no wind-blocking block within 3 blocks in front of or
    // behind them.
    // Sail count used for the leash-tow allowance: one extra free fence per 100 sails.
    private int effectiveSailCount = 0;

    // Leash render segments: each entry is {mobEntityId, fenceRelX, fenceRelY, fenceRelZ}.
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
    // World-frame transform of the ship: pivot position plus the cosine and sine of its heading.
    // Rigid transform of the ship: origin plus yaw rotation given as cos/sin.
    // Converts LOCAL ship-space positions to WORLD and back.
    // World-space transform applied to ship-local coordinates. Use {@link #toWorld}
    // for positions, {@link #rotateOnly} for relative vectors (offsets, velocities).
    // Ship-local <-> world transform: translation to (cx, cy, cz) plus a
    // rotation about the Y axis given by cos/sin.
    // Rotation about the Y axis plus a translation; toLocal is the exact inverse of toWorld. At
    // cos=0, sin=1, local (1,0,0) maps to (cx, cy, cz+1), and toLocal maps that back to (1,0,0).
    // Position and rotation of the ship, used to convert between ship-local and world coordinates.
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        /** Full LOCAL-to-WORLD transform — rotates around the center and adds translation. */
        // local{0,0,0} → world pivot; rotation by {@code heading}.
        // Rotation about the vertical axis, then translation. Example: cos = 0, sin = 1 sends
        // local (1, 0, 0) to (cx, cy, cz + 1). y is only shifted, never rotated.
        // Rotate a LOCAL vector into WORLD and translate.
        // Example: cos=0 and sin=1 map local (1,0,0) to world (cx, cy, cz+1).
        // Ship-local -> world.
        // Rotates about the Y axis and then translates. Y is only shifted. Example: cos 0, sin
        // 1 maps local (1,0,0) to (cx, cy, cz+1).
        public Vec3 toWorld(Vec3 local) {
            // Rotates about the vertical axis only, so y is just shifted. With cos 0 and sin 1 (a
            // 90° turn), local (1, 0, 0) maps to world (cx, cy, cz + 1).
            return new Vec3(
                    cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }

        /** LOCAL-to-WORLD rotation only — no translation (for direction vectors / velocities). */
        // Rotation-only (no translation): direction transform for offsets and directions.
        // Rotate a LOCAL vector into WORLD without translation (deltas, normals).
        // Same rotation as toWorld without the translation, for offsets and directions rather than
        // positions.
        // Rotation only, no translation.
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(
                    local.x * cos - local.z * sin,
                    local.y,
                    local.x * sin + local.z * cos);
        }

        /** WORLD-to-LOCAL inverse — translates to center then applies inverse rotation. */
        // Inverse of toWorld: subtract the pivot, then apply the transposed rotation. With cos
        // = 0, sin = 1, world (cx, cy, cz + 1) returns to local (1, 0, 0).
        // Inverse: WORLD point → LOCAL.
        // Applies the transpose of the toWorld rotation, which inverts it only while cos² +
        // sin² = 1.
        // This is the inverse of toWorld: it translates first, then rotates by the transpose.
        // Example: with cos 0 and sin 1, toWorld maps local (1,0,0) to (cx, cy, cz+1), and toLocal
        // maps that point back to (1,0,0).
        // Inverse of toWorld when cos² + sin² = 1. With cos = 0 and sin = 1, local (1, 0, 0) goes
        // to world (cx, cy, cz + 1), and toLocal maps it back to (1, 0, 0). Both methods must be
        // given the cos and sin of the same angle.
        // World -> ship-local. The exact inverse of {@link #toWorld(Vec3)}.
        // Applies the transposed rotation: it undoes the translation first, then rotates by
        // the negative angle.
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

    // Fluid the ship travels on, or AIR.
    // Medium the ship floats on.
    // Surface behaviour mode of the ship.
    private ShipMode shipMode = ShipMode.WATER;

    // Where the ship is relative to water; selects the drag factor.
    protected WaterStatus waterStatus = WaterStatus.IN_WATER;

    // Y level of the fluid surface.
    // Y of the last detected fluid surface; written by detectWaterStatus.
    // Water level tracked separately from the entity position.
    protected double waterLevel = 0.0;
    // Vertical velocity (blocks/tick; positive = rising)
    // Vertical movement per tick.
    // Vertical velocity of the ship.
    protected double verticalVelocity = 0.0;
    /** Water-draft depth set with the ship data. */
    // How deep the ship's bottom sits below the fluid surface.
    // The ship's current draft (blocks of hull under water).
    protected double draftDepth = 1.0;
    /**
     * Fluid-surface Y set with the ship data. {@link Integer#MIN_VALUE}
     * means no surface is known.
     */
    // Fluid surface Y given together with the ship mode.
    // Y of the fluid surface the ship floats on. AIR mode: unused.
    // Y of the fluid surface around the hull; Integer.MIN_VALUE until sampled.
    // Integer.MIN_VALUE means no fluid surface is recorded; the lava check skips the surface test
    // while it holds this value.
    // Y level of the fluid surface under the hull; {@code Integer.MIN_VALUE} when unknown.
    private int fluidSurfaceY = Integer.MIN_VALUE;

    // Physics constants (shared across all modes)
    private static final double GRAVITY = 0.04;
    private static final double BUOYANCY_SPRING = 0.03;
    private static final double VERTICAL_DAMPING = 0.85;

    // Emergency stop state
    // True while the ship is slowing to a stop; the sails then furl toward stage 0.
    // True while the ship is decelerating to a stop.
    // True while the ship is winding down to a stop.
    // While true, passengers that dismount are held at their seat offset.
    // True while the ship is coasting to a stop; saved, but cleared again on load.
    protected boolean stopping = false;
    protected boolean stoppedByBumper = false;
    private int stopTimer = 0;
    private static final int STOP_DECEL_TICKS = 10;
    private static final int STOP_ROTATE_TICKS = 10;
    private float stopStartSpeed;
    private float stopStartYaw;
    private float stopTargetYaw;

    /** Consecutive ticks with no riders present. */
    // Ticks without a driver aboard; auto-stop fires after 100 (5 s).
    protected int emptyTicks = 0;
    protected static final int EMPTY_TICKS_BEFORE_AUTO_STOP = 100;

    public static final int DECK_WALKER_TELEPORT_PERIOD = 1;
    public static final double DECK_WALKER_VELOCITY_HINT_SCALE = 0.0;
    public static final double DECK_WALKER_WALK_FORWARD_NOISE = 0.005;
    public static final double DECK_WALKER_BACKWARD_BUDGET_MAX = 1.0;
    public static final int DECK_WALKER_BACKWARD_PRESS_TICKS = 2;
    public static final double DECK_WALKER_FORWARD_BIAS = 0.15;

    // UUID of the ship's driver; null when the ship has none.
    // The driving player, stored by UUID.
    // UUID of the player driving the ship, if any.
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

    // Held movement controls (forward/back/left/right/ascend/descend), set by {@link #setInput}.
    protected boolean inputForward = false;
    protected boolean inputBack = false;
    protected boolean inputLeft = false;
    protected boolean inputRight = false;
    protected boolean inputAscend = false;
    protected boolean inputDescend = false;

    /** Local offsets of passengers, keyed by entity ID. */
    // Local-space offsets of seated passengers, keyed by entity id.
    // Aboard passengers keyed by entity ID — Vec3 is the passenger's LOCAL offset in ship space.
    // Keyed by the passenger's entity id, not its UUID. Values are ship-local offsets, used when
    // dismounting.
    // Client side: populated by PassengerOffsetPayload so positionRider can use it every frame.
    // Server side: populated directly in addPassenger.
    // Not saved. It is cleared at the start of every load.
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();
    private final Map<Integer, Integer> passengerLookAroundTick = new HashMap<>();

    /**
     * LinkedHashMap keeps held entities in the order they were added when iterated.
     */
    // Dismounted entities held in place while the ship moves, with their local-space positions.
    // Entities the ship is carrying, with their LOCAL position in ship space.
    // Entities held by the ship, each with its associated position.
    // Entities currently held by the ship; no barriers are placed for them.
    // Entities being carried by the ship, with an offset per entity.
    // Entities held on the ship, with their ship-local offsets; released on disassembly.
    // Entities held at a ship-local offset after dismounting while the ship is stopping.
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();

    /** Server-side cache of ship-local BlockEntities, keyed by relPos. */
    // Server-side cache of live BlockEntity instances keyed by ship-local rel-pos.
    // Created lazily from a StoredBlock's NBT and written back to {@link #shipBlocks}
    // by {@link #flushCachedBlockEntities}.
    private final Map<BlockPos, BlockEntity> serverBlockEntityCache = new HashMap<>();

    // Ticks spent sailing. This drives the timed-work catch-up on disassembly and is reset to zero
    // afterwards.
    // Saved tick counter used for the sails.
    private int sailTicks = 0;
    /** Cap on catch-up ticks. */
    private static final int MAX_CATCHUP_TICKS = 12000;

    private static final int CAMPFIRE_CATCHUP_MARGIN = 5;

    // Triggers a one-time sweep for load-time orphans on the next server tick.
    // Set on load so a one-time orphan-block sweep runs once the level is up.
    private boolean needsLoadTimeOrphanSweep = false;
    // Triggers a one-time restore of towed-mob flags on the next server tick.
    // Set on load when the save held towed mobs or boat passengers whose state must be restored.
    private boolean needsTowFlagRestore = false;

    // Player UUID → ship-relative position of the bed that player respawns at.
    // Bed spawn records; cleared on disassembly.
    // Bed spawn positions per player UUID, in ship-relative coordinates.
    private final Map<UUID, BlockPos> bedSpawnsByRelPos = new HashMap<>();
    // Mob UUID → ship-relative position of the fence that mob is leashed to.
    // Ship-local position of the fence each towed mob is leashed to, keyed by mob UUID.
    // Mob UUID → fence position relative to the ship, for leash rendering.
    // Keyed by UUID; mobs are looked up in the level each time and may be missing.
    // Mob UUID -> ship-relative fence position for mobs leashed to the hull; re-attached on disassembly.
    // Leashed mobs keyed by their UUID, mapped to the ship-relative position of their fence.
    private final Map<UUID, BlockPos> leashFenceByMobId = new HashMap<>();
    // Aquatic entities captured when the ship was assembled.
    // Entities stored as NBT with a ship-relative offset and re-spawned on disassembly.
    // Captured aquatic entities, stored as ship-relative offsets with their NBT.
    private final List<ShipAssembler.CapturedEntity> capturedAquatic = new ArrayList<>();
    // Paintings captured at assembly. The setter replaces the list with a copy.
    // Paintings and item frames captured with the ship.
    private java.util.List<CapturedPainting> capturedPaintings = new java.util.ArrayList<>();
    // Neither list is final, but loading clears and refills them in place rather than replacing
    // them.
    private java.util.List<CapturedItemFrame> capturedItemFrames = new java.util.ArrayList<>();
    /** Local tow offsets of towed mobs, keyed by UUID. */
    // Ship-local offsets of the mobs currently towed by this ship, keyed by mob UUID.
    // Towed mob UUID → LOCAL offset in ship space.
    // Mobs in tow, keyed by UUID, with their offset.
    // Towed mob UUID -> ship-local offset.
    // Mobs towed along with the ship, keyed by UUID, with their ship-local offsets.
    // Mobs towed by this ship, mapped to their ship-local offsets.
    private final Map<UUID, net.minecraft.world.phys.Vec3> towedMobOffsets = new HashMap<>();
    /** Yaw each towed mob had when it was captured. */
    // Original heading (degrees) of each towed mob, used to rotate it as the ship turns:
    // entityYaw = originalYaw + (shipYaw − originalShipHeading).
    // Towed mob UUID → its original yaw.
    // Original yaw of each towed mob, keyed by UUID.
    // Towed mob UUID -> yaw when it started being towed.
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();

    // UUIDs of boats carried as passengers.
    // UUIDs of boats riding on this ship.
    // Boat passengers whose noPhysics and no-gravity flags are re-applied
    // after load.
    // Boat passengers whose physics flags are restored on disassembly.
    // Boats carried by the ship as passengers.
    private final java.util.Set<UUID> boatPassengerUuids = new java.util.HashSet<>();

    private final Map<BlockPos, UUID> ghastBodyByRel = new HashMap<>();
    // True if the ship has any ghast drive blocks.
    // Together with an empty ghastBodyByRel, a false value here lets ensureGhastDriveBodies return
    // immediately.
    private boolean hasAnyGhastDrive = false;
    // True if any stored block emits light above level 1.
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

    // True when the hull has a valid iron bow and may break ice.
    private boolean canBreakIce = false;
    // Forward axis of the icebreaker. {@code true} = Z axis, {@code false} = X axis.
    // The perpendicular axis is the other one.
    // Sweep direction in ship-local XZ coordinates. Default forward = +Z.
    private boolean iceForwardAxisIsZ = true;
    // Forward direction along {@link #iceForwardAxisIsZ}: +1 (positive) or -1 (negative).
    private int iceForwardSign = 1;
    // Ship-local Y of the submerged iron row.
    private int iceWaterlineLocalY = 0;
    // Raw forward-axis coord of the submerged bow row.
    private int iceBowCoord = 0;
    // Inclusive perpendicular-axis bounds of the submerged row (raw coords).
    private int icePerpMin = 0;
    private int icePerpMax = 0;
    /** Per perpendicular-slice forward-most bow coord, indexed by {@code perp - icePerpMin}. */
    // Per-column front reach. Indexed [perpRaw - icePerpMin], value is the
    // <b>signed</b> forward coord (raw × sign) of the column's foremost block in the
    // submerged row. {@link Integer#MIN_VALUE} = no block in that column.
    // Signed forward coordinate of the bow's leading edge, indexed by
    // perp - icePerpMin. Integer.MIN_VALUE marks a column without hull.
    private int[] iceBowFrontByPerp = new int[0];
    // Cooldown ticks after ice was cleared — while > 0, thrust is halved
    // and speed capped.
    private int iceBreakingTicks = 0;
    // One-shot debug flags — flip true after the first sweep / first ice contact so we don't spam logs.
    private boolean iceDiagFirstSweep = false;
    private boolean iceDiagFirstIce = false;

    // Reusable scratch buffers.
    // Copy of the previous carve, used to detect the trail left behind.
    private final HashMap<BlockPos, BlockState> previousCarvedBuffer = new HashMap<>();
    // Persistent per-call scratch state (tick path)
    // Allocated once at field-init time and reused on every call to avoid
    // garbage. Methods using these clear() the buffer at entry rather than
    // allocating fresh collections.
    private final HashMap<BlockPos, BlockState> previousBarriersBuffer = new HashMap<>();
    private final HashMap<BlockPos, Integer> pendingMasksBuffer = new HashMap<>();
    private final HashMap<BlockPos, BlockState> collisionStateCacheBuffer = new HashMap<>();
    // Ladder-barrier scan buffers, reused by placeLadderBarriers: the
    // previous set holds the barriers placed before this call, the desired
    // set the cells that should hold one now.
    private final HashSet<BlockPos> previousLadderBuffer = new HashSet<>();
    private final HashSet<BlockPos> desiredLadderBuffer = new HashSet<>();
    private final java.util.HashSet<Long> lavaWakeXzBuffer = new java.util.HashSet<>();
    // Reused flood-fill buffers for the interior carve.
    private final ArrayDeque<BlockPos> carveBfsQueue = new ArrayDeque<>();
    private final HashSet<BlockPos> carveBfsVisited = new HashSet<>();

    /** Chunks this ship is currently force-loading. */
    // Chunks currently force-loaded for this ship.
    // Chunks currently force-loaded by this ship.
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    private ChunkPos cachedForcedOriginChunk = null;
    /**
     * With 4-degree buckets, a full turn splits into 90 heading buckets.
     */
    // MIN_VALUE cannot equal a real bucket, since the speed bucket is 0..8. This makes the first
    // update rebuild.
    private int cachedForcedHeadingBucket = Integer.MIN_VALUE;
    private int cachedForcedSpeedBucket = Integer.MIN_VALUE;
    /** Heading bucket size in degrees. */
    private static final float FORCED_HEADING_BUCKET_DEG = 4.0f;

    // World position → the state it held before carving. Restoring writes
    // this state back directly.
    // Positions carved out of the fluid, mapped to their original block states.
    // The lava wake leaves these cells alone.
    // Water positions carved out around the hull, with their original block states.
    private final Map<BlockPos, BlockState> carvedWaterPositions = new HashMap<>();
    // All world positions we placed a light block at. Tracked separately
    // from carvedWaterPositions so each light can be reconciled against
    // current world content later.
    private final Set<BlockPos> placedLightPositions = new HashSet<>();
    // World positions currently holding ship barriers, mapped to the block state
    // that was there before the barrier was placed.
    // Barrier blocks placed around dismount sites, mapped to the block state they replaced.
    private final Map<BlockPos, BlockState> barrierPositions = new HashMap<>();
    private final Map<BlockPos, BlockState> ladderBarrierPositions = new HashMap<>();
    // Cells touched by mounted passengers' bounding boxes. Rebuilt on each call
    // of placePlayerBarriers so no barrier is placed inside them.
    private final Set<BlockPos> mountedPassengerBlockedCells = new HashSet<>();
    private static final int DISMOUNT_GRACE_TICKS    = 3;
    /**
     * LinkedHashMap keeps grace entities in the order they were added when iterated.
     */
    // Entities that just dismounted, mapped to their remaining grace ticks. Each is moved back to
    // its pinned local offset every tick until the grace runs out; {@link #dismountGracePos} stores that offset.
    // Recently dismounted entities → grace tick counter.
    // Entities in their dismount grace period; no barriers are placed for them.
    // Grace entries move into heldEntities when stopping begins.
    // Grace ticks remaining after a dismount, and the seat offset the entity left from.
    private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();
    // Holds the pinned local offset for each entity in dismountGraceEntities, under the same
    // entity key.
    // Recently dismounted entities → LOCAL position in ship space.
    private final Map<Entity, Vec3>    dismountGracePos      = new HashMap<>();
    // Deck-walker anchor cache, keyed by player UUID.
    // Deck walker UUID → LOCAL position in ship space.
    // deckWalkerLocal: ship-local (x, deck surface y, z) anchor of each player walking on deck.
    // deckWalkerLastServerY: world Y last used for that player; null on first contact.
    private final Map<UUID, Vec3>   deckWalkerLocal         = new HashMap<>();
    private final Map<UUID, Double> deckWalkerLastServerY   = new HashMap<>();
    private final Map<UUID, Long>   deckWalkerLastBarrierTick = new HashMap<>();
    private static final int LANDING_GRACE_TICKS = 40;

    /** Per-player backward-walk state for deck walkers. */
    // Backward-walk state of a deck walker: walking starts after ≥2 consecutive backward
    // ticks and stops after ≥2 consecutive non-backward ticks. The budget (reset to 1.0 when
    // a walk starts) limits how far one backward walk may move the player.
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

    // Client-side interpolation handler (vanilla boat pattern).
    // Without this, the client renders the ship at its discrete server position,
    // causing visible stuttering.
    private InterpolationHandler interpolator = new InterpolationHandler(this, LERP_DURATION_MOVING);
    /**
     * Starts equal to the duration the interpolator was built with.
     */
    private int currentLerpDuration = LERP_DURATION_MOVING;

    private static final float HEADING_SMOOTHING = 0.5f;
    // NaN marks that no synced heading has been taken into the smoothing yet.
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

    private void recomputeHullFlags() {
        boolean anyGhast = false;
        boolean anyLit = false;
        // Cleared before the scan so the cache never keeps drives from an earlier block list.
        ghastDriveCache.clear();
        for (StoredBlock sb : shipBlocks) {
            final BlockState s = sb.blockState();
            if (s.getBlock() == MagicDriveMod.GHAST_DRIVE_BLOCK) {
                anyGhast = true;
                // States without a FACING property default to NORTH.
                Direction facing = s.hasProperty(GhastDriveBlock.FACING) ? s.getValue(GhastDriveBlock.FACING) : Direction.NORTH;
                ghastDriveCache.add(new GhastDriveCacheEntry(sb.relativePos(), facing));
            }
            // Only emission above level 1 counts, and the check is skipped once a lit block has
            // been found.
            if (!anyLit && s.getLightEmission() > 1) anyLit = true;
        }
        hasAnyGhastDrive = anyGhast;
        hasLuminantBlocks = anyLit;
    }

    /**
     * Detect whether this ship has an iron bow able to break ice. Conditions:
     *
     * <ul>
     *   <li>Water ships only.</li>
     *   <li>Not a blimp.</li>
     *   <li>Every foremost hull cell of the submerged row is an iron block.</li>
     *   <li>Each of those iron cells has a second iron block directly above it
     *       (or one forward), or directly below it (or one back).</li>
     * </ul>
     */
    private void recomputeIcebreaker() {
        // Reset first so that every early return below leaves the icebreaker disabled.
        canBreakIce = false;
        if (shipMode != ShipMode.WATER) return;
        // Blimps are excluded even when in water mode.
        if (this instanceof BlimpEntity) return;
        if (shipBlocks.isEmpty()) return;

        // Snap heading to the nearest cardinal to pick the forward axis and direction.
        final int snapped = ((Math.round(originalHeading / 90f) % 4) + 4) % 4;
        // The double modulo keeps negative headings in 0..3. For example -90 rounds to -1, then
        // (-1 % 4 + 4) % 4 = 3, which is +X. A heading of 45 rounds up to 1, which is -X.
        final boolean axisZ = (snapped == 0 || snapped == 2);
        final int sign = (snapped == 0) ? 1                     // +Z
                       : (snapped == 1) ? -1                    // -X
                       : (snapped == 2) ? -1                    // -Z
                       :                  1;                    // +X

        // Submerged layer = the row just below the waterline, where bow iron is required.
        final int hullBottomLocalY = (int) Math.floor(localCollisionBox.minY);
        // Uses ceil(draftDepth), while computeSailThrust measures hull length at floor(draftDepth)
        // + 1. With draft 1.0 the submerged row is the hull bottom and thrust measures bottom + 2.
        // With draft 1.5 the submerged row is bottom + 1 and thrust measures bottom + 2.
        final int waterlineY       = hullBottomLocalY + (int) Math.ceil(draftDepth);
        final int submergedY       = waterlineY - 1;
        // Written before any early return, so this field changes even when the icebreaker ends up
        // disabled. The other ice fields keep their previous values until a successful pass.
        iceWaterlineLocalY = submergedY;

        // Find the foremost forward coord (signed) of the submerged row.
        int bowSigned = Integer.MIN_VALUE;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            final BlockPos rel = sb.relativePos();
            if (rel.getY() != submergedY) continue;
            final int v = (axisZ ? rel.getZ() : rel.getX()) * sign;
            if (v > bowSigned) bowSigned = v;
        }

        // Axis names for the log lines below.
        final String axisLabel = axisZ ? "Z" : "X";
        final String perpLabel = axisZ ? "X" : "Z";

        // The MIN_VALUE sentinel means no non-air cell sits at the submerged row.
        if (bowSigned == Integer.MIN_VALUE) {
            MagicDriveMod.LOGGER.info("[Icebreaker] disabled — no hull cells at submerged row (submergedLocalY={}, waterlineLocalY={}, hullBottomLocalY={}, draftDepth={}). Iron bow needs a submerged hull cell at this Y with iron at the bow tip.",
                submergedY, waterlineY, hullBottomLocalY,
                String.format("%.2f", draftDepth));
            return;
        }
        // Multiplying by a sign of ±1 undoes the signed form. For example, with sign -1 the
        // foremost raw z of -5 is stored as 5 and restored to -5.
        final int bowCoord = bowSigned * sign;       // Raw forward coord (relPos.getZ or .getX).

        // Collect every perpendicular position of the foremost submerged cells and
        // verify every one is iron.
        final Set<Integer> bowPerpCoords = new HashSet<>();
        final List<String> submergedReport = new ArrayList<>();
        boolean submergedAllIron = true;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            final BlockPos rel = sb.relativePos();
            if (rel.getY() != submergedY) continue;
            final int fwd = (axisZ ? rel.getZ() : rel.getX());
            if (fwd != bowCoord) continue;
            final int perp = (axisZ ? rel.getX() : rel.getZ());
            // Only the plain iron block counts, not other iron-made blocks.
            final boolean iron = sb.blockState().is(net.minecraft.world.level.block.Blocks.IRON_BLOCK);
            submergedReport.add(String.format("(perp=%d,%s)%s",
                perp, sb.blockState().getBlock().getDescriptionId(),
                iron ? "" : "[NOT IRON]"));
            if (!iron) submergedAllIron = false;
            bowPerpCoords.add(perp);
        }
        if (bowPerpCoords.isEmpty() || !submergedAllIron) {
            MagicDriveMod.LOGGER.info("[Icebreaker] disabled — submerged bow row at (Y={}, fwd{}={}) has non-iron cells. Cells found: {}. Every foremost submerged hull cell must be minecraft:iron_block.",
                submergedY, axisLabel, bowCoord, submergedReport);
            return;
        }

        // Map the layers above (waterlineY) and below (submergedY - 1) the iron row,
        // keyed on (perp + 2^30, fwd + 2^30) packed into a single long.
        final java.util.Map<Long, BlockState> waterlineMap = new HashMap<>();
        final java.util.Map<Long, BlockState> belowMap     = new HashMap<>();
        final int belowY = submergedY - 1;
        for (StoredBlock sb : shipBlocks) {
            final BlockPos rel = sb.relativePos();
            // Air entries are kept here. Only the iron test on the stored state decides a pair.
            if (rel.getY() != waterlineY && rel.getY() != belowY) continue;
            final int fwd  = (axisZ ? rel.getZ() : rel.getX());
            final int perp = (axisZ ? rel.getX() : rel.getZ());
            // Packs (perp, fwd) into one long: perp plus 2^30 fills the high 32 bits and fwd plus
            // 2^30 the low 32. The mask stops a negative int from sign-extending into the high
            // word, and the offset keeps coords from about -2^30 to 2^30 distinct. Lookups into
            // these maps must pack keys with the same offsets and order.
            final long key = ((long)(perp + (1 << 30)) << 32) | ((fwd + (1 << 30)) & 0xFFFFFFFFL);
            (rel.getY() == waterlineY ? waterlineMap : belowMap).put(key, sb.blockState());
        }

        // Every iron-row column needs a second iron: above (stacked or one forward)
        // or below (directly or one back).
        final int forwardOne  = bowCoord + sign;
        final int backOne     = bowCoord - sign;
        final List<String> waterlineReport = new ArrayList<>();
        boolean waterlineAllValid = true;
        boolean anyStepped = false;
        // bowPerpCoords is a set, so each column is checked once. Only one of the four pair
        // positions needs to hold iron.
        for (int perp : bowPerpCoords) {
            if (isIronAt(waterlineMap, perp, bowCoord)) {
                waterlineReport.add(String.format("(perp=%d,stacked@fwd%s=%d)", perp, axisLabel, bowCoord));
                continue;
            }
            if (isIronAt(waterlineMap, perp, forwardOne)) {
                waterlineReport.add(String.format("(perp=%d,stepped@fwd%s=%d)", perp, axisLabel, forwardOne));
                anyStepped = true;
                continue;
            }
            if (isIronAt(belowMap, perp, bowCoord)) {
                waterlineReport.add(String.format("(perp=%d,below@fwd%s=%d)", perp, axisLabel, bowCoord));
                continue;
            }
            if (isIronAt(belowMap, perp, backOne)) {
                waterlineReport.add(String.format("(perp=%d,below-back@fwd%s=%d)", perp, axisLabel, backOne));
                continue;
            }
            waterlineReport.add(String.format("(perp=%d: above@fwd%s=%d/%d and below@fwd%s=%d/%d all non-iron)[NO PAIR]",
                perp, axisLabel, bowCoord, forwardOne, axisLabel, bowCoord, backOne));
            waterlineAllValid = false;
        }
        if (!waterlineAllValid) {
            MagicDriveMod.LOGGER.info("[Icebreaker] disabled — no second iron block vertically adjacent to the ice-row iron. Ice row (Y={}) OK: {}. Pair candidates (above Y={} / below Y={}): {}. Each ice-row iron column needs a second iron directly above (or one forward), or directly below (or one back).",
                submergedY, submergedReport, waterlineY, belowY, waterlineReport);
            return;
        }
        // Front of the iron pair, reported in the log only.
        final int forwardEnd = anyStepped ? forwardOne : bowCoord;

        // Perpendicular extent of the submerged row.
        int perpMin = Integer.MAX_VALUE;
        int perpMax = Integer.MIN_VALUE;
        // The bounds span every non-air cell of the submerged row, not only the bow cells. This
        // makes iceBowFrontByPerp cover every column of the row.
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            final BlockPos rel = sb.relativePos();
            if (rel.getY() != submergedY) continue;
            final int perp = (axisZ ? rel.getX() : rel.getZ());
            if (perp < perpMin) perpMin = perp;
            if (perp > perpMax) perpMax = perp;
        }

        iceForwardAxisIsZ = axisZ;
        iceForwardSign = sign;
        iceWaterlineLocalY = submergedY;
        iceBowCoord = bowCoord;
        icePerpMin = perpMin;
        icePerpMax = perpMax;
        // Per-column front reach: the signed foremost coord of each column in the submerged row.
        final int width = perpMax - perpMin + 1;
        // The width is at least 1 because this row held a cell. For example, perpMin -2 and
        // perpMax 3 give width 6, and the index is perp + 2.
        iceBowFrontByPerp = new int[width];
        java.util.Arrays.fill(iceBowFrontByPerp, Integer.MIN_VALUE);
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            final BlockPos rel = sb.relativePos();
            if (rel.getY() != submergedY) continue;
            final int perp = (axisZ ? rel.getX() : rel.getZ());
            final int fwdSigned = (axisZ ? rel.getZ() : rel.getX()) * sign;
            final int idx = perp - perpMin;
            if (fwdSigned > iceBowFrontByPerp[idx]) {
                iceBowFrontByPerp[idx] = fwdSigned;
            }
        }
        canBreakIce = true;
        MagicDriveMod.LOGGER.info("[Icebreaker] enabled — submergedFwd{}={} (sign={}), waterlineFwdEnd={} ({}), perp{}=[{},{}], submergedY={} (iceClearY), waterlineY={}, submerged={}, waterline={}",
            axisLabel, bowCoord, sign, forwardEnd, anyStepped ? "stepped" : "stacked", perpLabel, perpMin, perpMax,
            submergedY, waterlineY,
            submergedReport, waterlineReport);
    }

    // Drive positions and facings iterated by ensureGhastDriveBodies. The facing comes from this
    // entry, not from the stored block state.
    private record GhastDriveCacheEntry(BlockPos rel, Direction facing) {}

    /** Cached ghast-drive positions + facing, rebuilt by recomputeHullFlags(). */
    private final List<GhastDriveCacheEntry> ghastDriveCache = new ArrayList<>();

    /**
     * Count the unobstructed sails and derive forward/reverse thrust and turn rate.
     *
     * A sail counts when no wind-blocking block lies within 3 blocks in front of or
     * behind it. Sail speed scales with sails per displacement and is capped by the
     * ship mode's speed (scaled by the max-ship-speed game rule) and by the
     * waterline hull length.
     */
    private void computeSailThrust() {
        // Positions of every block that blocks wind.
        Set<BlockPos> allPositions = new HashSet<>();
        for (StoredBlock sb : shipBlocks) {
            BlockState bs = sb.blockState();
            // Air and fluid cells never block wind.
            if (bs.isAir() || bs.is(Blocks.WATER) || bs.is(Blocks.LAVA)) continue;
            if (windPassesThrough(bs)) continue;
            allPositions.add(sb.relativePos());
        }

        int sailCount = 0;
        final int totalBlocks = shipBlocks.size();
        lowestSailRelY = Integer.MAX_VALUE;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() instanceof SailBlock) {
                lowestSailRelY = Math.min(lowestSailRelY, sb.relativePos().getY());
                // getValue throws if the state lacks FACING, so every SailBlock state must carry
                // that property.
                Direction facing = sb.blockState().getValue(SailBlock.FACING);
                BlockPos rel = sb.relativePos();
                boolean obstructed = false;
                // Both sides are checked at distances 1 to 3, and the loop stops at the first
                // blocker.
                for (int d = 1; d <= 3 && !obstructed; d++) {
                    BlockPos front = rel.relative(facing, d);
                    if (allPositions.contains(front)) obstructed = true;
                    BlockPos rear = rel.relative(facing.getOpposite(), d);
                    if (allPositions.contains(rear)) obstructed = true;
                }
                if (!obstructed) sailCount++;
            }
        }
        effectiveSailCount = sailCount;

        // ── Displacement normalisation ──────────────────────────────────
        // Sail speed follows the ratio of unobstructed sails to displacement.
        double displacement = ShipAssembler.computeDisplacement(shipBlocks);
        // Near-zero displacement yields ratio 0 instead of dividing by zero, so such a ship gets
        // no sail speed.
        double sailRatio = displacement > 1e-6 ? (double) sailCount / displacement : 0;

        // Hull length along the fore-aft axis, measured at the row above the draft.
        final int snappedHeading = ((Math.round(originalHeading / 90f) % 4) + 4) % 4;
        final boolean foreAftIsZ = (snappedHeading == 0 || snappedHeading == 2);
        final int hullBottomRelY = (int) Math.floor(localCollisionBox.minY);
        final int targetRelY = hullBottomRelY + (int) Math.floor(draftDepth) + 1;
        int wlMin = Integer.MAX_VALUE, wlMax = Integer.MIN_VALUE;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            BlockPos rel = sb.relativePos();
            if (rel.getY() != targetRelY) continue;
            int v = foreAftIsZ ? rel.getZ() : rel.getX();
            if (v < wlMin) wlMin = v;
            if (v > wlMax) wlMax = v;
        }
        // Bounding-box spans are doubles. For example, minZ -3 and maxZ 5 give a length of 8.
        double hullLengthX = localCollisionBox.maxX - localCollisionBox.minX;
        double hullLengthZ = localCollisionBox.maxZ - localCollisionBox.minZ;
        double fullLength = foreAftIsZ ? hullLengthZ : hullLengthX;
        // Fall back to the full bounding-box length when that row is empty.
        double hullLength = wlMin != Integer.MAX_VALUE
            ? (double)(wlMax - wlMin + 1) : fullLength;

        // ── Capped velocity ─────────────────────────────────────────────
        double sailSpeed = SAIL_SPEED_K * sailRatio;
        double modeCap = shipMode.maxForwardBps();
        if (level() instanceof ServerLevel sl) {
            int rule = sl.getGameRules().get(MagicDriveMod.MAX_SHIP_SPEED);
            // The rule is divided by the double MAX_FORWARD_BPS, so there is no integer division. A
            // rule of 14 leaves the mode cap as is and 28 doubles it. Off the server the cap stays
            // unscaled.
            modeCap = shipMode.maxForwardBps() * (rule / MAX_FORWARD_BPS);
        }
        // Forward speed is the smallest of hull length, mode cap and sail speed. For example, 10
        // clear sails on displacement 100 give a ratio of 0.1 and 23 × 0.1 = 2.3 blocks/s. That is
        // below a 30-block hull and a cap of 8, so the result is 0.115 blocks/tick.
        double forwardBps = Math.min(hullLength, Math.min(modeCap, sailSpeed));
        double forwardBpt = forwardBps / 20.0;
        // Reverse is capped at 1 block/s and never exceeds forward speed.
        double reverseBps = Math.min(DEFAULT_REVERSE_BPS, forwardBps);
        double reverseBpt = reverseBps / 20.0;
        // Both thrusts use the same factor, so reverse/forward thrust equals
        // reverseBps/forwardBps.
        thrustForce = (float) (forwardBpt * (1.0 - WATER_DRAG));
        reverseThrust = (float) (reverseBpt * (1.0 - WATER_DRAG));

        // Turn rate falls linearly from the full rate at 20 blocks to about 20% at 80 blocks.
        double turnLength = Math.max(SHORT_HULL_LENGTH, Math.min(LONG_HULL_LENGTH, hullLength));
        double turnRamp = (turnLength - SHORT_HULL_LENGTH) / (LONG_HULL_LENGTH - SHORT_HULL_LENGTH);
        double turnFactor = 1.0 - turnRamp * (1.0 - MIN_TURN_RATE_FACTOR);
        effectiveTurnRate = (float) (BASE_TURN_RATE * turnFactor);

        MagicDriveMod.LOGGER.debug("[Thrust] hullLength={} (waterline@relY={}, fullBbox={}, axis={}, x={}, z={}), sails={}/disp={} ({}x), sailSpeed={}, maxSpeed={}, terminalBps={}",
            String.format("%.1f", hullLength), targetRelY,
            String.format("%.1f", fullLength), foreAftIsZ ? "Z" : "X",
            String.format("%.1f", hullLengthX), String.format("%.1f", hullLengthZ),
            sailCount, String.format("%.1f", displacement),
            String.format("%.3f", sailRatio), String.format("%.1f", sailSpeed),
            String.format("%.1f", modeCap), String.format("%.1f", forwardBps));
    }

    /** Number of unobstructed sails from the last thrust computation. */
    public int getEffectiveSailCount() { return effectiveSailCount; }

    /** True for blocks that wind passes through — fences, walls, carpets, banners,
     *  signs, buttons, levers, tripwires, iron bars, torches, lanterns, flags —
     *  and for natural bridge blocks other than cactus. */
    private static boolean windPassesThrough(BlockState s) {
        return s.is(BlockTags.FENCES)
            || s.is(BlockTags.FENCE_GATES)
            || s.is(BlockTags.WALLS)
            || s.is(BlockTags.WOOL_CARPETS)
            || s.is(Blocks.MOSS_CARPET)
            || s.is(BlockTags.BANNERS)
            || s.is(BlockTags.ALL_SIGNS)
            || s.is(BlockTags.ALL_HANGING_SIGNS)
            || s.is(BlockTags.BUTTONS)
            || s.is(Blocks.LEVER)
            || s.is(Blocks.TRIPWIRE)
            || s.is(Blocks.TRIPWIRE_HOOK)
            || s.getBlock() instanceof IronBarsBlock
            // Lighting and flag blocks don't obstruct a nearby sail.
            || s.getBlock() instanceof TorchBlock
            || s.getBlock() instanceof LanternBlock
            || s.getBlock() instanceof FlagBlock
            || (ShipAssembler.isNaturalBridge(s) && !s.is(Blocks.CACTUS));
    }

    // ── Accessors ────────────────────────────────────────────────────────

    public List<StoredBlock> getShipBlocks() {
        return shipBlocks;
    }

    /** O(1) lookup by ship-local relative position. Returns null if no block
     *  is stored at that ship-local coord. */
    @Nullable
    public StoredBlock getStoredBlockAt(BlockPos relPos) {
        // Correct only while relPosToBlockIndex matches the current order of shipBlocks.
        Integer idx = relPosToBlockIndex.get(relPos);
        if (idx == null) return null;
        return shipBlocks.get(idx);
    }

    /**
     * Replace the state of one stored block, keeping its block-entity NBT. On the
     * server the change is sent to all tracking players as a
     * {@link ShipBlockStateUpdatePayload}.
     */
    public void updateStoredBlockState(BlockPos relPos, BlockState newState) {
        Integer idx = relPosToBlockIndex.get(relPos);
        if (idx == null) return;
        StoredBlock sb = shipBlocks.get(idx);
        // Replacing in place keeps the index, so relPosToBlockIndex stays valid. The index is also
        // what clients receive, which requires both sides to hold shipBlocks in the same order.
        shipBlocks.set(idx, new StoredBlock(sb.relativePos(), newState, sb.blockEntityNbt()));
        // Only server-side worlds push to tracking clients.
        if (level() instanceof ServerLevel) {
            // Clients must decode this id against the same block-state registry.
            int stateId = net.minecraft.world.level.block.Block.getId(newState);
            ShipBlockStateUpdatePayload payload =
                new ShipBlockStateUpdatePayload(this.getId(), idx, stateId);
            for (net.minecraft.server.level.ServerPlayer player : PlayerLookup.tracking(this)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Return the cached block entity for a ship-local position, or lazily load it
     * from the StoredBlock's NBT. Returns null if there is no stored block, it has
     * no block-entity NBT, or loading fails.
     */
    @Nullable
    public BlockEntity getOrCreateCachedBlockEntity(BlockPos relPos) {
        // A cached entity is returned even if the stored state has changed since it was loaded.
        BlockEntity existing = serverBlockEntityCache.get(relPos);
        if (existing != null) return existing;
        StoredBlock sb = getStoredBlockAt(relPos);
        if (sb == null) return null;
        if (sb.blockEntityNbt() == null) return null;

        // The cast fails on a client level, so call this only on the server.
        ServerLevel sw = (ServerLevel) level();
        BlockEntity be = BlockEntity.loadStatic(relPos, sb.blockState(), sb.blockEntityNbt(), sw.registryAccess());
        if (be == null) return null;
        // The block entity's position is ship-local.
        be.setBlockState(sb.blockState());
        be.setLevel(sw);
        serverBlockEntityCache.put(relPos, be);
        return be;
    }

    /**
     * Close open container screens of players aboard this ship.
     *
     * <p>Closes:
     * <ul>
     *   <li>Player passengers of this ship.</li>
     *   <li>Players whose bounding box intersects ours inflated by 2 blocks and who
     *       are either not riding anything or riding this ship.</li>
     * </ul>
     */
    private void closeContainerScreensOfAboardPlayers(ServerLevel world) {
        // Nothing to close when no block entity has been loaded.
        if (serverBlockEntityCache.isEmpty()) return;

        // Copy because closing may change the passenger list.
        for (Entity p : new ArrayList<>(getPassengers())) {
            if (p instanceof ServerPlayer spe) spe.closeContainer();
        }

        AABB scan = getBoundingBox().inflate(2.0);
        for (ServerPlayer p : world.players()) {
            // Players riding anything other than this ship are left alone. Passengers of this ship
            // were already closed above and may be closed a second time here.
            if (scan.intersects(p.getBoundingBox()) && (!p.isPassenger() || p.getVehicle() == this)) {
                p.closeContainer();
            }
        }
    }

    /**
     * Write every cached block entity's NBT back into {@link #shipBlocks} and clear
     * the cache.
     */
    private void flushCachedBlockEntities(ServerLevel world) {
        if (serverBlockEntityCache.isEmpty()) return;
        RegistryAccess registryLookup = world.registryAccess();
        for (Map.Entry<BlockPos, BlockEntity> entry : serverBlockEntityCache.entrySet()) {
            BlockPos relPos = entry.getKey();
            BlockEntity be = entry.getValue();
            try {
                // Strip x/y/z: the ship-local position lives in StoredBlock itself.
                CompoundTag nbt = be.saveWithFullMetadata(registryLookup);
                nbt.remove("x");
                nbt.remove("y");
                nbt.remove("z");
                Integer idx = relPosToBlockIndex.get(relPos);
                // A position no longer mapped is skipped. The cache is still cleared below, so
                // that block entity's state is dropped.
                if (idx == null) continue;
                StoredBlock sb = shipBlocks.get(idx);
                // Keep the existing BlockState; only the NBT is refreshed.
                shipBlocks.set(idx, new StoredBlock(sb.relativePos(), sb.blockState(), nbt));
            } catch (Throwable t) {
                // A single broken block entity shouldn't abort the whole flush.
                MagicDriveMod.LOGGER.warn("Failed to flush cached BE at ship-local {}: {}",
                    relPos, t.toString());
            }
        }
        // Cleared after the loop, so entries that failed to save are also discarded and their
        // changes are lost.
        serverBlockEntityCache.clear();
    }

    /** Apply a single-block state update received from the server. Keeps the
     *  block-entity NBT and bumps {@link #clientBlockStateVersion}. Out-of-range
     *  indices are ignored.
     *
     * @param blockIndex index into {@link #shipBlocks} of the block to update
     * @param newState new block state for that index
     */
    public void updateStoredBlockStateClient(int blockIndex, BlockState newState) {
        // The index comes from a network payload, so it is bounds-checked before use.
        if (blockIndex < 0 || blockIndex >= shipBlocks.size()) return;
        StoredBlock sb = shipBlocks.get(blockIndex);
        shipBlocks.set(blockIndex, new StoredBlock(sb.relativePos(), newState, sb.blockEntityNbt()));
        // Bumped only for in-range updates, so observers can detect a change by comparing
        // versions.
        clientBlockStateVersion++;
    }

    /** Counter bumped every time the client applies a partial block-state update. */
    private int clientBlockStateVersion;

    public int getClientBlockStateVersion() { return clientBlockStateVersion; }

    /**
     * Set ship blocks on the client side as a water ship.
     **/
    public void setShipBlocksClient(List<StoredBlock> blocks, AABB collisionBox) {
        setShipBlocksClient(blocks, collisionBox, ShipMode.WATER, Integer.MIN_VALUE);
    }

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
        int freeCount = LEASH_TOW_FREE_COUNT + (effectiveSailCount / 100);
        int penalty = Math.max(0, count - freeCount);
        if (penalty == 0) return;
        // Convert thrustForce to blocks per second.
        double currentBps = thrustForce / (1.0 - WATER_DRAG) * 20.0;
        // A zero or negative thrust is left alone, which also keeps the scale below from dividing
        // by zero.
        if (currentBps <= 0.0) return;
        double penalized = Math.max(LEASH_TOW_MIN_BPS, currentBps - penalty);
        // Example: a top speed of 10 bps with a penalty of 2 gives 8 bps, so both thrusts are
        // multiplied by 0.8.
        double scale = penalized / currentBps;
        thrustForce = (float) (thrustForce * scale);
        reverseThrust = (float) (reverseThrust * scale);
        net.galbenix.mod.MagicDriveMod.LOGGER.debug(
                "[LeashTow] count={}, freeCount={} (base {} + sails {}/100), penalty={} bps, top {} → {} bps",
                count, freeCount, LEASH_TOW_FREE_COUNT, effectiveSailCount, penalty,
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

    // Result of an attempt to carry the ship through a portal.
    // Outcome of an attempted portal transit on this tick's motion.
    // NONE: No portal contact, or the heading was too oblique; motion proceeds/collides normally.
    // STOPPED: Contact happened but the transit was rejected; the ship halts.
    // TRANSITED: The ship went through the portal.
    private enum PortalTransitOutcome { NONE, STOPPED, TRANSITED }

    // ── Tick ────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The start time and the super.tick() timing are taken before the profiling game rule is
        // read, because the flag is only known after that read. TOTAL therefore includes
        // super.tick().
        long _tProfStart = System.nanoTime();
        long _tSuper = System.nanoTime();
        super.tick();
        long _superNs = System.nanoTime() - _tSuper;
        // Advance interpolation before the client/server split.
        this.interpolator.interpolate();
        // Everything below runs only on the server; the ServerLevel cast relies on this return.
        if (level().isClientSide()) {
            tickClientInterpolation();
            return;
        }
        ServerLevel serverWorld = (ServerLevel) level();
        // Refresh the profiling flag (server game rule, default OFF) once per tick.
        TICK_PROFILE_ENABLED = MagicDriveMod.DEBUG_SHIP_PERF != null
                && serverWorld.getGameRules().get(MagicDriveMod.DEBUG_SHIP_PERF);
        if (TICK_PROFILE_ENABLED) phaseSumNs[PH_SUPER] += _superNs;
        long _tPhase = TICK_PROFILE_ENABLED ? System.nanoTime() : 0L;

        // Debug render: push gamerule state into the synced tracker (no-op when unchanged).
        boolean dbgRule = MagicDriveMod.DEBUG_SHIP_RENDER != null
                && serverWorld.getGameRules().get(MagicDriveMod.DEBUG_SHIP_RENDER);
        if (entityData.get(DEBUG_RENDER).booleanValue() != dbgRule) {
            entityData.set(DEBUG_RENDER, dbgRule);
        }
        // Sync current wind direction + windMatters so clients know the wind and when sail force is active.
        float windDeg = net.galbenix.mod.wind.WindState.getDirectionDegrees();
        // Exact float comparison; the set call only happens when the value differs.
        if (entityData.get(WIND_DIRECTION).floatValue() != windDeg) entityData.set(WIND_DIRECTION, windDeg);
        boolean wm = serverWorld.getGameRules().get(MagicDriveMod.WIND_MATTERS);
        if (entityData.get(WIND_MATTERS).booleanValue() != wm) entityData.set(WIND_MATTERS, wm);

        sailTicks++;
        ensureGhastDriveBodies(serverWorld);
        syncDriverTrackerFromPassengers();
        // Periodic rebroadcast: every 40 ticks, re-send each passenger's offset and the passenger
        // list to all players tracking this ship, so observers that missed the mount-time sends catch up.
        if (tickCount % PASSENGER_OFFSET_REBROADCAST_INTERVAL == 0 && !getPassengers().isEmpty()) {
            for (net.minecraft.world.entity.Entity p : getPassengers()) {
                Vec3 off = passengerOffsets.get(p.getId());
                if (off != null) broadcastPassengerOffset(p.getId(), off);
            }
            // Re-send the passenger list so late observers learn the correct mount.
            net.minecraft.network.protocol.Packet<?> mountPacket =
                    new net.minecraft.network.protocol.game.ClientboundSetPassengersPacket(this);
            for (net.minecraft.server.level.ServerPlayer observer
                    : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(this)) {
                observer.connection.send(mountPacket);
            }
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_SETUP] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // ── Always-on machinery (runs even while stopping) ──

        // Force-load the chunks the ship needs, or release them when the game rule is off.
        if (MagicDriveMod.SHIP_FORCE_CHUNKS == null
                || serverWorld.getGameRules().get(MagicDriveMod.SHIP_FORCE_CHUNKS)) {
            updateForcedChunks(serverWorld);
        } else if (!forcedChunks.isEmpty()) {
            releaseForcedChunks(serverWorld);
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_CHUNKS] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // One-time sweep for orphans left over from before this entity was loaded.
        if (needsLoadTimeOrphanSweep) {
            // The flag is cleared before the sweep, so the sweep is not repeated on the next tick
            // even if it throws.
            needsLoadTimeOrphanSweep = false;
            sweepLoadTimeOrphans(serverWorld);
        }

        // One-time restore of the towed flag on mobs after load.
        if (needsTowFlagRestore) {
            // The flag is cleared first, so the restore runs at most once per load.
            needsTowFlagRestore = false;
            restoreTowFlagsAfterLoad(serverWorld);
        }

        restoreBarriers(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_REST_BAR] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_REST_LAD] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        restoreCarvedWater(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_REST_WAT] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickWaterPhysics();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_WPHYS] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickIcebreakerSweep(serverWorld);
        tickSailStage();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_SAIL] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        carveWater(serverWorld);
        reconcilePlacedLights(serverWorld);
        sweepFootprintOrphanLights(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_CARVE] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        paveLavaWake(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_LAVA] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        interceptIncomingProjectiles(serverWorld);
        // Index 10 (barriers) is skipped here. It is filled at the end of tick(), after the
        // barrier placement calls.
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_PROJ] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // Passengers: keep aquatic ones from drowning and all of them from burning.
        for (net.minecraft.world.entity.Entity passenger : getPassengers()) {
            // Air is refilled every tick, so aquatic passengers never run out while carried out of
            // water.
            if (passenger instanceof net.minecraft.world.entity.animal.fish.WaterAnimal fish) {
                fish.setAirSupply(fish.getMaxAirSupply());
            }
            if (passenger.getRemainingFireTicks() > 0) passenger.setRemainingFireTicks(0);
        }
        // Keep towed mobs from burning.
        if (!towedMobOffsets.isEmpty()) {
            for (java.util.UUID uuid : towedMobOffsets.keySet()) {
                net.minecraft.world.entity.Entity mob = serverWorld.getEntity(uuid);
                // A null mob here means it is not in this level. It is skipped; release only
                // happens in the tow loop.
                if (mob != null && !mob.isRemoved() && mob.getRemainingFireTicks() > 0) {
                    mob.setRemainingFireTicks(0);
                }
            }
        }
        // Keep carried boats from burning.
        if (!boatPassengerUuids.isEmpty()) {
            for (java.util.UUID uuid : boatPassengerUuids) {
                net.minecraft.world.entity.Entity p = serverWorld.getEntity(uuid);
                if (p != null && !p.isRemoved() && p.getRemainingFireTicks() > 0) {
                    p.setRemainingFireTicks(0);
                }
            }
        }
        // Tow each attached mob: mobs leashed to a fence outside the hull trail behind the fence;
        // all others follow their ship-local offset rigidly. Gone or dead mobs are released.
        if (!towedMobOffsets.isEmpty()) {
            // Compute ship kinematics once per tick.
            ShipPose pose = currentPose();
            float shipYawRad = (float)Math.toRadians(heading);
            // Forward is (-sin, cos) of the heading. Heading 0 points to +Z; heading 90 points to
            // -X. Example: heading 90, speed 0.2 gives shipVel (-0.2, verticalVelocity, 0).
            Vec3 shipVel = new Vec3(-Math.sin(shipYawRad) * currentSpeed,
                                     verticalVelocity,
                                     Math.cos(shipYawRad) * currentSpeed);
            // Unit vector along the ship's forward direction; mobs trail opposite to it.
            double motionDirX = -Math.sin(shipYawRad);
            double motionDirZ =  Math.cos(shipYawRad);

            // An explicit iterator lets it.remove() drop the current entry mid-loop. The other
            // per-mob maps are not being iterated, so they are removed by key.
            Iterator<Map.Entry<java.util.UUID, Vec3>> it = towedMobOffsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<java.util.UUID, Vec3> e = it.next();
                net.minecraft.world.entity.Entity mob = serverWorld.getEntity(e.getKey());
                // A mob crossing a portal is absent while the ship is on portal cooldown; keep the
                // tow alive then. Any other missing, removed or dead mob is released.
                boolean isDead = mob instanceof net.minecraft.world.entity.LivingEntity lMob && lMob.isDeadOrDying();
                // A missing mob during portal cooldown keeps every map entry. Outside cooldown the
                // same null falls through to release below. isDead is already false for a null
                // mob.
                if (mob == null && isOnPortalCooldown()) continue;
                if (mob == null || mob.isRemoved() || isDead) {
                    // Mob despawned or died while towed  -  clean up the leash lines so phantom
                    // lines don't persist on clients.
                    if (mob != null) {
                        removeLeashRenderPair(mob.getId());
                        for (net.minecraft.server.level.ServerPlayer p
                                : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(ShipEntity.this)) {
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p,
                                    new net.galbenix.mod.network.LeashSnapPayload(this.getId(), mob.getId()));
                        }
                    }
                    leashFenceByMobId.remove(e.getKey());
                    it.remove();
                    towedMobOriginalYaw.remove(e.getKey());
                    continue;
                }
                BlockPos fenceRel = leashFenceByMobId.get(e.getKey());
                Vec3 storedOff = e.getValue();
                // When the stored offset is inside localCollisionBox, the mob is inside the hull
                // and follows its ship-local offset instead of trailing the fence.
                boolean mobInsideHull = localCollisionBox != null
                        && storedOff.x + 0.5 >= localCollisionBox.minX && storedOff.x + 0.5 <= localCollisionBox.maxX
                        && storedOff.y          >= localCollisionBox.minY && storedOff.y          <= localCollisionBox.maxY
                        && storedOff.z + 0.5 >= localCollisionBox.minZ && storedOff.z + 0.5 <= localCollisionBox.maxZ;
                if (fenceRel != null && !mobInsideHull) {
                    // Convert the fence's ship-local block position to world coordinates.
                    Vec3 fenceWorld = pose.toWorld(new Vec3(fenceRel.getX(), fenceRel.getY() + 0.5, fenceRel.getZ()));
                    double fenceX = fenceWorld.x, fenceY = fenceWorld.y, fenceZ = fenceWorld.z;
                    boolean isHappyGhast = mob instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast;
                    boolean isBlimp = this instanceof BlimpEntity;

                    // Trail distance behind the fence grows with speed and is capped at 9 blocks.
                    // Ghasts and other wide mobs keep a minimum gap scaled by their bbox; ghasts
                    // towed by a blimp get 2 extra blocks.
                    float trailDist;
                    if (isHappyGhast) {
                        float mobHalfWidth = (float)(mob.getBoundingBox().getXsize() * 0.5);
                        float blimpGhastBoost = isBlimp ? 2.0f : 0.0f;
                        // Ghast trail example: a bbox 4 wide gives half-width 2, so the floor is 6
                        // blocks (8 on a blimp); at speed 0.1 the speed term is 3.5 and the floor
                        // wins, and at 0.3 it is 10.5 and the cap of 9 wins.
                        trailDist = Math.min(9.0f, Math.max(4.0f + mobHalfWidth + blimpGhastBoost,
                                                              Math.abs(currentSpeed) * 35.0f));
                    } else if (isBlimp) {
                        // Non-ghast mobs on a blimp have no minimum gap: at speed 0 the target
                        // sits on the fence's XZ, and at 0.2 it is 4 blocks back.
                        trailDist = (float) Math.min(9.0, Math.abs(currentSpeed) * 20.0);
                    } else {
                        float mobHalfWidth = (float)(mob.getBoundingBox().getXsize() * 0.5);
                        // Other mobs keep at least 4 blocks plus half their width; a mob 0.9 wide
                        // gets 4.45, which the speed term passes above about 0.127 blocks/tick.
                        trailDist = Math.min(9.0f, Math.max(4.0f + mobHalfWidth,
                                                              Math.abs(currentSpeed) * 35.0f));
                    }
                    // Subtracting the forward vector puts the target behind the fence. A negative
                    // speed still uses the forward vector, because trailDist comes from the
                    // absolute speed.
                    double targetX = fenceX - motionDirX * trailDist;
                    double targetZ = fenceZ - motionDirZ * trailDist;

                    double targetY;
                    if (mob instanceof AbstractBoat && !isBlimp) {
                        // Keeping the mob's own y makes newY equal cur.y, so only x and z are
                        // lerped.
                        targetY = mob.getY(); // hold altitude — floating boat bobs in place
                    } else if (isHappyGhast) {
                        // Ghast hovers 2 blocks above the hull bottom.
                        double hullBottom = getY() + (localCollisionBox != null ? localCollisionBox.minY : 0);
                        targetY = hullBottom + 2.0;
                    } else if (isBlimp) {
                        // Blimp: hang 8 blocks below the fence, but never below the terrain.
                        double hangY = fenceY - 8.0;
                        // Terrain height is sampled at the trail target's XZ, not at the fence.
                        int terrainTop = realTerrainTopY(serverWorld,
                                (int) Math.floor(targetX), (int) Math.floor(targetZ));
                        targetY = Math.max(hangY, terrainTop);
                    } else {
                        // Fall back to ship-local altitude.
                        net.minecraft.world.phys.Vec3 localOff = e.getValue();
                        // Altitude uses the ship's y plus the stored offset y; the pose is not
                        // applied here.
                        targetY = this.getY() + localOff.y;
                    }

                    // Move 15% of the way toward the target each tick to smooth sudden direction changes.
                    Vec3 cur = mob.trackingPosition();
                    // Each tick closes 15% of the remaining gap. A 10-block gap moves 1.5 blocks
                    // this tick and is down to about 2 blocks after 10 ticks, since 0.85^10 ≈ 0.2.
                    double LERP = 0.15;
                    double newX = cur.x + (targetX - cur.x) * LERP;
                    double newY = cur.y + (targetY - cur.y) * LERP;
                    double newZ = cur.z + (targetZ - cur.z) * LERP;

                    // Cap XZ distance from fence origin to ≤ 10 blocks.
                    double dx = newX - fenceX, dz = newZ - fenceZ;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // The clamp runs after the lerp. Because trailDist never exceeds 9, it only
                    // acts when the mob lags behind. dist > 10 also rules out dividing by zero.
                    // Example: dx = 12, dz = 0 gives newX = fenceX + 10.
                    if (dist > 10.0) {
                        newX = fenceX + dx / dist * 10.0;
                        newZ = fenceZ + dz / dist * 10.0;
                    }
                    mob.setPos(newX, newY, newZ);
                    // Trailing mobs move at half the ship's velocity; boats towed by a water ship
                    // get no vertical velocity.
                    boolean waterShipBoat = (mob instanceof AbstractBoat) && !isBlimp;
                    // Trailing mobs get half the ship's velocity. Boats towed by a water ship get
                    // zero vertical velocity.
                    mob.setDeltaMovement(shipVel.x * 0.5, waterShipBoat ? 0.0 : shipVel.y * 0.5, shipVel.z * 0.5);
                    // Marks the mob so its new position and velocity are sent to clients.
                    mob.needsSync = true;
                    // Face ghasts along the ship's heading.
                    if (mob instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast ghastMob) {
                        ghastMob.setYRot(heading);
                        ghastMob.setYBodyRot(heading);
                        ghastMob.setYHeadRot(heading);
                    }
                } else {
                    // No fence, or the mob is inside the hull: lock to the ship-local offset.
                    Vec3 localOff = e.getValue();
                    Vec3 w2 = pose.toWorld(localOff);
                    mob.setPos(w2.x, w2.y, w2.z);
                    mob.setDeltaMovement(shipVel);
                    mob.needsSync = true;
                    // Full rotation: add yaw delta to original along-ship rotation.
                    Float origYaw2 = towedMobOriginalYaw.get(e.getKey());
                    if (origYaw2 != null) {
                        // Yaw follows the ship's turn since towing began. Example: original yaw
                        // 30, ship yaw 100 and original heading 90 give 40. This uses getYRot(),
                        // not the heading field.
                        float newYaw = origYaw2 + (this.getYRot() - getOriginalHeading());
                        mob.setYRot(newYaw);
                        if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
                            le.setYBodyRot(newYaw);
                            le.setYHeadRot(newYaw);
                        }
                    }
                }

            }
        }

        // Hold dismounted entities in place while the ship moves.
        if (!heldEntities.isEmpty()) {
            holdDismountedEntities();
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_TOW] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // Re-pin entities in their dismount grace period; restore their physics when the grace ends.
        if (!dismountGraceEntities.isEmpty()) {
            ShipPose pose = currentPose();
            dismountGraceEntities.entrySet().removeIf(dismountEntry -> {
                net.minecraft.world.entity.Entity e = dismountEntry.getKey();
                // A removed entity leaves both maps without its physics being restored. Both grace
                // maps are kept in step on every exit path.
                if (e.isRemoved()) { dismountGracePos.remove(e); return true; }
                net.minecraft.world.phys.Vec3 localOffset = dismountGracePos.get(e);
                if (localOffset != null) {
                    // Feet land 0.5 above the pinned offset.
                    net.minecraft.world.phys.Vec3 w = pose.toWorld(localOffset);
                    // Feet are placed 0.5 above the pinned offset's world position.
                    double tx = w.x, ty = w.y + 0.5, tz = w.z;
                    e.setPos(tx, ty, tz);
                    freezeEntityVelocity(e);
                    // ServerPlayers also get teleportTo() so their client sees the position change.
                    if (e instanceof net.minecraft.server.level.ServerPlayer spe) {
                        // setPos alone does not move a player on their own client; teleportTo
                        // sends the change.
                        spe.teleportTo(tx, ty, tz);
                    }
                }
                // A stored count of N re-pins the entity N times. An entry of 1 is pinned once and
                // then released in the same tick. The <= 0 test also releases entries stored at 0
                // or below.
                int remaining = dismountEntry.getValue() - 1;
                if (remaining <= 0) {
                    // Grace expired: restore physics so the entity can walk off normally.
                    e.noPhysics = false;
                    e.setNoGravity(false);
                    dismountGracePos.remove(e);
                    return true;
                }
                dismountEntry.setValue(remaining);
                return false;
            });
        }

        // ── Auto-stop: fire after 5 seconds with no driver ───────────────────
        checkAutoStop();

        // ── Stopping state: keep decelerating instead of running normal motion.
        if (stopping) { tickStopping(serverWorld); return; }

        // ── Portal transit (gated by the portal-transit game rule) ──────────
        if (MagicDriveMod.ENABLE_PORTAL_TRANSIT == null ||
                serverWorld.getGameRules().get(MagicDriveMod.ENABLE_PORTAL_TRANSIT)) {
            PortalTransitOutcome outcome = tryPortalTransit(serverWorld);
            if (outcome == PortalTransitOutcome.TRANSITED) return;
            // STOPPED zeroes speed at once, unlike beginStopping(), which decelerates over later
            // ticks.
            if (outcome == PortalTransitOutcome.STOPPED) { currentSpeed = 0f; return; }
        }

        // ── Safety stop when the ship is in a portal block without transiting ─
        if (isInPortalBlock(serverWorld, net.minecraft.core.BlockPos.containing(trackingPosition()))) {
            MagicDriveMod.LOGGER.info("Ship entered portal at {} \u2014 auto-stopping", trackingPosition());
            beginStopping();
            return;
        }

        // ── Physics step ─────────────────────────────────────────────────────
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_DISMOUNT] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickPhysicsStep();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_PHYSICS] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        detectDeckWalkers();
        pruneDeckWalkers();
        assistStairWalk(serverWorld);

        tickMotion(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[PH_MOTION] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        placePlayerBarriers(serverWorld);
        placeLadderBarriers(serverWorld);
        if (TICK_PROFILE_ENABLED) {
            phaseSumNs[PH_BARRIERS] += System.nanoTime() - _tPhase;
            phaseSumNs[PH_TOTAL] += System.nanoTime() - _tProfStart; // full tick() wall time
            phaseSamples++;
            // Averages divide by the fixed window, which equals phaseSamples at this point. Example:
            // a 250,000,000 ns sum prints 2.50 ms. Each sum is cleared as it is printed.
            if (phaseSamples >= TICK_PROFILE_SAMPLE_WINDOW) {
                StringBuilder sb = new StringBuilder("[TickProfile] avg(ms) over ").append(TICK_PROFILE_SAMPLE_WINDOW).append(" ticks:");
                for (int i = 0; i < PH_NAMES.length; i++) {
                    sb.append(' ').append(PH_NAMES[i]).append('=')
                      .append(String.format("%.2f", phaseSumNs[i] / (double) TICK_PROFILE_SAMPLE_WINDOW / 1_000_000.0));
                    phaseSumNs[i] = 0;
                }
                MagicDriveMod.LOGGER.info(sb.toString());
                phaseSamples = 0;
            }
        }
    }

    // ── Auto-stop: fires when no driver has been present for 5 seconds ──────

    /** Starts stopping after 5 seconds with no driver aboard. Does nothing while already stopping. */
    protected void checkAutoStop() {
        // emptyTicks is not reset while stopping, so it stays at 100 or more until a driver is
        // found aboard.
        if (stopping) return; // already decelerating; let it finish
        boolean driverPresent = false;
        if (driverUuid != null) {
            for (net.minecraft.world.entity.Entity p : getPassengers()) {
                if (driverUuid.equals(p.getUUID())) { driverPresent = true; break; }
            }
        }
        // A null driverUuid also counts as driverless, so a ship with no driver starts stopping
        // after 100 ticks.
        if (!driverPresent) {
            emptyTicks++;
            if (emptyTicks >= EMPTY_TICKS_BEFORE_AUTO_STOP) { // 5 s @ 20 tps
                MagicDriveMod.LOGGER.info("Auto-stopping driverless ship at {}", trackingPosition());
                beginStopping();
            }
        } else {
            emptyTicks = 0;
        }
    }

    /** Stops the ship when its driver dismounts. */
    protected void onDriverDismounted() {
        beginStopping();
    }

    /** True if the driver is currently among the ship's passengers. */
    public boolean isDriverPresent() {
        if (driverUuid == null) {
            return false;
        }
        for (net.minecraft.world.entity.Entity p : getPassengers()) {
            if (driverUuid.equals(p.getUUID())) {
                return true;
            }
        }
        return false;
    }

    // Heading before this tick's turn was applied; restored when the turn collides.
    protected float preStepHeading = 0f;

    protected void tickMotion(ServerLevel serverWorld) {
        tickIcebreakerYawSweep(serverWorld);
        // The buffer is reused between ticks and cleared here, so block states cached on an
        // earlier tick are never read.
        collisionStateCacheBuffer.clear();
        Map<BlockPos, BlockState> collisionStateCache = collisionStateCacheBuffer;

        long nowNanos = System.nanoTime();
        double tickScale = 1.0;
        if (lastTickNanos > 0) {
            double elapsedMs = (nowNanos - lastTickNanos) / 1_000_000.0;
            // Movement scales with real elapsed time against a 50 ms tick, clamped to 0.5..2.0. A
            // 75 ms gap gives 1.5 and a 200 ms gap gives 2.0. The first tick, with no previous
            // timestamp, uses 1.0.
            tickScale = Math.max(TICK_SCALE_MIN, Math.min(TICK_SCALE_MAX, elapsedMs / 50.0));
        }
        lastTickNanos = nowNanos;

        // Speeds of 0.005 or less count as stationary, and no horizontal move is attempted.
        if (Math.abs(currentSpeed) > 0.005f) {
            float headingRad = (float) Math.toRadians(heading);
            double dx = -Math.sin(headingRad) * currentSpeed * tickScale;
            double dz = Math.cos(headingRad) * currentSpeed * tickScale;
            Vec3 movement = new Vec3(dx, 0, dz);

            Vec3 currentPos = trackingPosition();
            Vec3 nextPos = currentPos.add(dx, verticalVelocity, dz);

            // Hull cells at the current position and after this tick's step.
            Set<BlockPos> currentWorldPositions = computeCollisionPositions(currentPos);
            Set<BlockPos> nextWorldPositions = computeCollisionPositions(nextPos);

            CollisionHandler.CollisionInfo direct = CollisionHandler.checkMovement(
                serverWorld, currentWorldPositions, nextWorldPositions,
                getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
            direct = icebreakerReactiveClear(serverWorld, currentWorldPositions, nextWorldPositions, collisionStateCache, direct);
            if (direct.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
                PortalTransitOutcome directTransit = tryTransitOnCollision(serverWorld, direct);
                // After a transit, nothing on this entity is updated further this tick.
                if (directTransit == PortalTransitOutcome.TRANSITED) return;
                if (directTransit == PortalTransitOutcome.STOPPED) {
                    currentSpeed = 0f;
                    entityData.set(SHIP_SPEED, currentSpeed);
                    thrustForward = false;
                    return;
                }
                // A slow ship halts at once and takes back this tick's turn. A faster ship enters
                // the stopping state instead.
                if (Math.abs(currentSpeed) < SOFT_COLLISION_SPEED) {
                    if (heading != preStepHeading) {
                        heading = preStepHeading;
                        setYRot(heading);
                        entityData.set(SYNCED_HEADING, heading);
                        invalidateSelfCollisionCache();
                    }
                    reportCollision(serverWorld, direct);
                    currentSpeed = 0f;
                    entityData.set(SHIP_SPEED, currentSpeed);
                    thrustForward = false;
                    return;
                }
                reportCollision(serverWorld, direct);
                beginStopping();
                return;
            }

            // Ships within 2 blocks of the box at the next position are candidates for
            // hull-overlap checks.
            AABB nearbyBox = localCollisionBox.move(nextPos).inflate(2.0);
            List<Entity> nearbyShips = serverWorld.getEntities(this, nearbyBox, e -> e instanceof ShipEntity);
            for (Entity e : nearbyShips) {
                ShipEntity other = (ShipEntity) e;
                Set<BlockPos> otherPositions = other.computeCollisionPositions(other.trackingPosition());
                boolean currentOverlap = false;
                for (BlockPos p : currentWorldPositions) {
                    if (otherPositions.contains(p)) { currentOverlap = true; break; }
                }
                // When the hulls already overlap, the ship is pushed one block directly away from
                // the other ship's centre and brought to a stop. Vertical velocity is still
                // applied.
                if (currentOverlap) {
                    Vec3 ourCenter = currentPos;
                    Vec3 otherCenter = other.trackingPosition();
                    double sepX = ourCenter.x - otherCenter.x;
                    double sepZ = ourCenter.z - otherCenter.z;
                    double sepLen = Math.sqrt(sepX * sepX + sepZ * sepZ);
                    // Two ships whose centres coincide are pushed apart along X in opposite
                    // directions, chosen by entity id; with ids 5 and 9, ship 5 moves +X and ship
                    // 9 moves -X.
                    if (sepLen < 0.01) {
                        double dirSign = getId() < other.getId() ? 1.0 : -1.0;
                        sepX = dirSign; sepZ = 0; sepLen = 1.0;
                    }
                    double nudgeX = sepX / sepLen;
                    double nudgeZ = sepZ / sepLen;
                    nextPos = currentPos.add(nudgeX, verticalVelocity, nudgeZ);
                    currentSpeed = 0f;
                    entityData.set(SHIP_SPEED, currentSpeed);
                    setPos(nextPos);
                    syncPassengerPositions();
                    beginStopping();
                    return;
                }
                boolean nextOverlap = false;
                for (BlockPos p : nextWorldPositions) {
                    if (otherPositions.contains(p)) { nextOverlap = true; break; }
                }
                if (!nextOverlap) continue;

                double ourRad = Math.toRadians(heading);
                double ourFx = -Math.sin(ourRad);
                double ourFz = Math.cos(ourRad);
                double otherRad = Math.toRadians(other.getYRot());
                double otherSpeed = other.getSyncedSpeed();
                double otherVx = -Math.sin(otherRad) * otherSpeed;
                double otherVz = Math.cos(otherRad) * otherSpeed;
                double otherAlongOur = otherVx * ourFx + otherVz * ourFz;
                // Only our speed along our own heading is compared with the other ship's velocity
                // projected onto it. With ours 0.4 and theirs 0.1 along our heading, ours becomes
                // 0.25. The ship does not move this tick.
                if (currentSpeed > otherAlongOur) {
                    currentSpeed = (float) ((currentSpeed + otherAlongOur) / 2.0);
                    entityData.set(SHIP_SPEED, currentSpeed);
                }
                return;
            }

            // A slow ship also checks a hull position 2 blocks further along its path and stops
            // before contact. movement is never zero here because speed exceeds 0.005.
            if (Math.abs(currentSpeed) < SOFT_COLLISION_SPEED) {
                Vec3 bufferOffset = movement.normalize().scale(2.0);
                Vec3 bufferPos = nextPos.add(bufferOffset.x, 0, bufferOffset.z);
                Set<BlockPos> bufferPositions = computeCollisionPositions(bufferPos);
                CollisionHandler.CollisionInfo buffered = CollisionHandler.checkMovement(
                    serverWorld, currentWorldPositions, bufferPositions,
                    getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
                buffered = icebreakerReactiveClear(serverWorld, currentWorldPositions, bufferPositions, collisionStateCache, buffered);
                if (buffered.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
                    PortalTransitOutcome bufferTransit = tryTransitOnCollision(serverWorld, buffered);
                    if (bufferTransit == PortalTransitOutcome.TRANSITED) return;
                    if (bufferTransit == PortalTransitOutcome.STOPPED) {
                        currentSpeed = 0f;
                        entityData.set(SHIP_SPEED, currentSpeed);
                        thrustForward = false;
                        return;
                    }
                    reportCollision(serverWorld, buffered);
                    currentSpeed = 0f;
                    entityData.set(SHIP_SPEED, currentSpeed);
                    thrustForward = false;
                    return;
                }
            }

            CollisionHandler.pushEntities(serverWorld, this, nextWorldPositions, nextPos, movement, waterLevel);

            // Read before setPos so the carried deck entities get this tick's real displacement.
            Vec3 prevShipPos = trackingPosition();
            // Captured before setYRot. Wrapping keeps the delta in -180..180, so heading 5 after
            // 355 carries a +10 turn, not -350.
            float carryYawDelta = Mth.wrapDegrees(heading - yRotO);
            setPos(nextPos);
            setYRot(heading);
            entityData.set(SYNCED_HEADING, heading);
            syncPassengerPositions();
            carryDeckEntities(trackingPosition().subtract(prevShipPos), carryYawDelta);
            entityData.set(MOVING, true);
            entityData.set(SHIP_SPEED, currentSpeed);
        } else {
            // When turning in place, revert the heading if the rotated hull hits an obstacle.
            if (heading != preStepHeading) {
                // The rotated hull is checked against an empty starting set, not against its own
                // cells.
                Set<BlockPos> rotatedHull = computeCollisionPositions(trackingPosition());
                CollisionHandler.CollisionInfo yawInfo = CollisionHandler.checkMovement(
                    serverWorld, Collections.emptySet(), rotatedHull,
                    getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
                if (yawInfo.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
                    heading = preStepHeading;
                    invalidateSelfCollisionCache();
                    reportCollision(serverWorld, yawInfo);
                }
                setYRot(heading);
                entityData.set(SYNCED_HEADING, heading);
                carryDeckEntities(Vec3.ZERO, Mth.wrapDegrees(heading - yRotO));
            }
            // Speed is kept only while reverse input is held or forward thrust is on.
            if (!inputBack && !thrustForward) currentSpeed = 0f;
            // A stopping ship does not move vertically.
            if (stopping) {
                verticalVelocity = 0.0;
            } else if (Math.abs(verticalVelocity) > 0.001) {
                Vec3 currentPos = trackingPosition();
                Vec3 nextPos = currentPos.add(0, verticalVelocity, 0);
                Set<BlockPos> currentWorldPositions = computeCollisionPositions(currentPos);
                Set<BlockPos> nextWorldPositions = computeCollisionPositions(nextPos);
                CollisionHandler.CollisionInfo vinfo = CollisionHandler.checkMovement(
                    serverWorld, currentWorldPositions, nextWorldPositions,
                    getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
                if (vinfo.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
                    verticalVelocity = 0;
                } else {
                    setPos(nextPos);
                }
            }
            syncPassengerPositions();
            entityData.set(MOVING, false);
            entityData.set(SHIP_SPEED, currentSpeed);
        }

        if (ShipTickLogger.isEnabled()) {
            float effThrust = thrustForce;
            float effReverse = reverseThrust;
            // Integer.MAX_VALUE for lowestSailRelY means no sail is recorded, so the sails never
            // count as submerged.
            boolean sailsSubmerged = lowestSailRelY != Integer.MAX_VALUE && (getY() + lowestSailRelY) <= waterLevel;
            if (sailsSubmerged) {
                // These thrust and drag values only feed the tick log; this method does not apply
                // them to motion.
                float submergedMax = (float) (SUBMERGED_MAX_BPS / 20.0 * (1.0 - WATER_DRAG));
                effThrust = Math.min(thrustForce, submergedMax);
                effReverse = Math.min(reverseThrust, submergedMax);
            }
            float drag = switch (waterStatus) {
                case IN_WATER, UNDER_WATER -> WATER_DRAG;
                case ON_LAND -> LAND_DRAG;
                case IN_AIR -> AIR_DRAG;
            };
            ShipTickLogger.record(serverWorld.getGameTime(),
                getX(), getY(), getZ(),
                getYRot(), currentSpeed, windVariation, drag,
                effThrust, effReverse,
                waterStatus == null ? -1 : waterStatus.ordinal(), waterLevel, draftDepth,
                inputForward, inputBack, inputLeft, inputRight, stopping);
        }
    }

    public void onPassengerTurned(Entity passenger) {
        boolean isClientSide = level().isClientSide();
        boolean isPlayer = passenger instanceof Player;
        // Players are turned on the client and other passengers on the server, so each passenger
        // is turned on one side only.
        if (isPlayer != isClientSide) {
            return;
        }

        Integer lastTick = passengerLookAroundTick.get(passenger.getId());
        // A passenger is turned at most once per tick, however often this is called.
        if (lastTick != null && lastTick == tickCount) {
            return;
        }
        passengerLookAroundTick.put(passenger.getId(), tickCount);

        float delta = Mth.wrapDegrees(getYRot() - yRotO);
        if (Math.abs(delta) < 0.001F) {
            return;
        }

        passenger.setYRot(passenger.getYRot() + delta);
        passenger.setYHeadRot(passenger.getYHeadRot() + delta);
        passenger.setYBodyRot(passenger.getVisualRotationYInDegrees() + delta);
    }

    protected void syncPassengerPositions() {
        for (Entity passenger : getPassengers()) {
            // Riders have gravity turned off here, and it is not turned back on by this method.
            if (!passenger.isNoGravity()) {
                passenger.setNoGravity(true);
            }
            // Riders are held in place by the ship rather than by their own motion.
            freezeEntityVelocity(passenger);
            positionRider(passenger, Entity::setPos);
        }
    }

    /** True if the block at pos is a nether portal, end portal or end gateway. */
    private static boolean isInPortalBlock(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        return state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL)
            || state.is(Blocks.END_GATEWAY);
    }

    // 60 ticks throttle on portal transit rejections
    private int lastTransitRejectTick = -60;
    private static final int TRANSIT_REJECT_THROTTLE_TICKS = 60;

    // Set while the ship is being handed over to another dimension.
    // While true, removePassenger skips the dismount handling.
    private boolean inPortalTransit = false;

    /**
     * Vanilla portal travel is disabled; ships transit portals through their own
     * hull-collision detection instead.
     */
    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    // An arrival placement plus the level it is in.
    private record TransitPlan(ServerLevel destLevel, Vec3 origin, float yaw, ShipMode arrivalMode, double arrivalDraft,
        int fluidSurfaceY) {}

    private record ArrivalPlacement(Vec3 origin, float yaw, ShipMode arrivalMode, double arrivalDraft,
        int fluidSurfaceY) {}

    /** Looks for a nether portal block directly ahead of the hull in the direction of travel. */
    private PortalTransitOutcome tryPortalTransit(ServerLevel sw) {
        if (isOnPortalCooldown()) {
            return PortalTransitOutcome.NONE;
        }
        // lastTransitRejectTick starts at -60, so the first attempt at tickCount 0 passes. For 60
        // ticks after a rejection, portal contact returns NONE and the collision is handled as an
        // ordinary obstacle.
        if (tickCount - lastTransitRejectTick < TRANSIT_REJECT_THROTTLE_TICKS) {
            return PortalTransitOutcome.NONE;
        }
        if (currentSpeed == 0f) {
            return PortalTransitOutcome.NONE;
        }
        int moveSign = currentSpeed > 0f ? 1 : -1;
        Set<BlockPos> hullCells = computeCollisionPositions(trackingPosition());
        double headRadStep = Math.toRadians(heading);
        // The heading is rounded to a one-cell step, negated when reversing. Heading 90 gives
        // stepX -1, stepZ 0, and heading 45 rounds both axes to a diagonal step.
        int stepX = (int) Math.round(-Math.sin(headRadStep)) * moveSign;
        int stepZ = (int) Math.round(Math.cos(headRadStep)) * moveSign;
        BlockPos portalCell = null;
        BlockPos.MutableBlockPos ahead = new BlockPos.MutableBlockPos();
        for (BlockPos c : hullCells) {
            ahead.set(c.getX() + stepX, c.getY(), c.getZ() + stepZ);
            // Cells ahead that belong to the hull are skipped, so only the leading face is tested.
            if (!hullCells.contains(ahead) && PortalTransitGateway.isNetherPortal(sw.getBlockState(ahead))) {
                portalCell = ahead.immutable();
                break;
            }
        }
        if (portalCell == null) {
            return PortalTransitOutcome.NONE;
        }
        return attemptPortalTransitAt(sw, portalCell, moveSign);
    }

    /** Transits only when the heading crosses the portal plane within 45 degrees of its normal. */
    private PortalTransitOutcome attemptPortalTransitAt(ServerLevel sw, BlockPos portalCell, int moveSign) {
        Direction.Axis axis = PortalTransitGateway.portalAxis(sw.getBlockState(portalCell));
        double headRad = Math.toRadians(heading);
        // For an X-axis portal the plane's normal is Z, so the Z part of the heading is used.
        // 0.7071 is cos 45 degrees. At heading 30 moving forward, cos 30 is 0.866, so the ship
        // transits with travelSign 1.
        double normalComponent = moveSign * (axis == Direction.Axis.X ? Math.cos(headRad) : -Math.sin(headRad));
        if (Math.abs(normalComponent) < 0.7071) {
            MagicDriveMod.LOGGER.debug("[PortalTransit] contact at {} but heading {} too oblique to {}-axis plane",
                portalCell, heading, axis);
            return PortalTransitOutcome.NONE;
        }
        int travelSign = normalComponent > 0.0 ? 1 : -1;
        MagicDriveMod.LOGGER.info("[PortalTransit] trigger: portal cell {} ({}-axis), heading {}, sign {}, speed {}",
            portalCell, axis, heading, travelSign, currentSpeed);
        TransitPlan plan = planPortalTransit(sw, portalCell, travelSign, moveSign < 0);
        if (plan == null) {
            // A failed plan or execution records the tick for the throttle and returns STOPPED, so
            // the caller halts the ship.
            lastTransitRejectTick = tickCount;
            return PortalTransitOutcome.STOPPED;
        }
        if (!executePortalTransit(sw, plan)) {
            lastTransitRejectTick = tickCount;
            return PortalTransitOutcome.STOPPED;
        }
        return PortalTransitOutcome.TRANSITED;
    }

    /** Treats a hard collision with a nether portal block as a transit attempt, if portal transit is enabled. */
    private PortalTransitOutcome tryTransitOnCollision(ServerLevel sw, CollisionHandler.CollisionInfo hit) {
        // With no game rule registered, transit is not gated by any rule.
        if (MagicDriveMod.ENABLE_PORTAL_TRANSIT != null
            && !sw.getGameRules().get(MagicDriveMod.ENABLE_PORTAL_TRANSIT)) {
            return PortalTransitOutcome.NONE;
        }
        if (isOnPortalCooldown()) {
            return PortalTransitOutcome.NONE;
        }
        if (tickCount - lastTransitRejectTick < TRANSIT_REJECT_THROTTLE_TICKS) {
            return PortalTransitOutcome.NONE;
        }
        // Only hits on a nether portal become transit attempts. Other hard hits return NONE and
        // are treated as normal collisions.
        if (hit.hitState() != null && PortalTransitGateway.isNetherPortal(hit.hitState())) {
            if (currentSpeed == 0f) {
                return PortalTransitOutcome.NONE;
            }
            return attemptPortalTransitAt(sw, hit.hitPos(), currentSpeed > 0f ? 1 : -1);
        }
        return PortalTransitOutcome.NONE;
    }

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

    private Entity teleportCrewMember(Entity ent, ServerLevel destLevel, Vec3 pos, float yaw) {
        Entity moved = PortalTransitGateway.teleport(ent, destLevel, pos, Vec3.ZERO, yaw);
        // If the teleport returns null, the original entity is kept and receives the cooldown.
        Entity result = (moved != null) ? moved : ent;
        // 300 ticks of portal cooldown on the entity that ends up at the destination.
        result.setPortalCooldown(300);
        return result;
    }

    /** Logs a rejected portal transit and tells every player aboard. */
    private void sendHelmMessage(String text) {
        // Logged at info level, so rejections appear without debug logging enabled.
        net.galbenix.mod.MagicDriveMod.LOGGER.info("[PortalTransit] rejected: {}", text);
        net.minecraft.network.chat.Component msg =
                net.minecraft.network.chat.Component.literal(text);
        for (net.minecraft.world.entity.Entity e : getPassengers()) {
            // Only server players aboard are told; other passengers get nothing.
            if (e instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.sendSystemMessage(msg, false);
            }
        }
    }

    // === PHYSICS TICK ===
    protected void tickPhysicsStep() {
        // WIND SYSTEM: periodic variation
        preStepHeading = heading;

        // windTimer starts at 0, so the first step picks a target straight away.
        windTimer--;
        if (windTimer <= 0) {
            // The target falls in [-0.1, 0.1), and a new one is chosen every 100 to 199 ticks.
            windVariationTarget = (random.nextFloat() * 2.0f - 1.0f) * WIND_VARIATION_FRACTION;
            windTimer = 100 + random.nextInt(100);
        }
        // Eases 2% of the remaining gap per tick. Example: moving from 0 toward 0.1, the first
        // tick adds 0.002.
        windVariation += (windVariationTarget - windVariation) * 0.02f;

        // Sails-submerged effective caps + ice-break derate. Derive into per-tick
        // effective forces; don't mutate thrustForce/reverseThrust so they recover
        // when sails surface again.
        float effThrust = thrustForce;
        float effReverse = reverseThrust;
        // Integer.MAX_VALUE means no sail position is known, and then the submerged cap never
        // applies.
        boolean sailsSubmerged = lowestSailRelY != Integer.MAX_VALUE
                && (getY() + lowestSailRelY) <= waterLevel;
        if (sailsSubmerged) {
            float submergedMax = (float) (SUBMERGED_MAX_BPS / 20.0 * (1.0 - WATER_DRAG));
            effThrust = Math.min(thrustForce, submergedMax);
            effReverse = Math.min(reverseThrust, submergedMax);
        }
        if (iceBreakingTicks > 0) {
            // The double product is narrowed back to float by the compound assignment.
            effThrust *= 0.5;
            effReverse *= 0.5;
        }

        // Heading into the wind: upwind yaw = (270 - wind direction) + 180.
        // Within 50° of upwind, forward thrust blends toward reverse thrust,
        // fully so at 40° or less.
        if (level() instanceof ServerLevel sw && sw.getGameRules().get(net.galbenix.mod.MagicDriveMod.WIND_MATTERS)) {
            float windMcYaw = 270.0f - net.galbenix.mod.wind.WindState.getDirectionDegrees();
            float upwindYaw = (windMcYaw + 180.0f);
            // wrapDegrees keeps the difference in [-180, 180), so the absolute value is the
            // shortest angle, from 0 to 180.
            float angleToUpwind = Math.abs(Mth.wrapDegrees(heading - upwindYaw));
            if (angleToUpwind < 50.0f) {
                float t = (angleToUpwind <= 40.0f) ? 0.0f
                          : (angleToUpwind - 40.0f) / 10.0f;
                // Linear blend between the two forces. Example: at 45° from upwind, t = 0.5,
                // giving the midpoint of effReverse and effThrust; at 40° or less, only effReverse
                // remains.
                effThrust = effReverse + t * (effThrust - effReverse);
            }
        }

        // Per-medium drag.
        float baseDrag = switch (waterStatus) {
            case IN_WATER, UNDER_WATER -> WATER_DRAG; // slippery: water
            case ON_LAND -> LAND_DRAG;                // grippy: grounded
            case IN_AIR -> AIR_DRAG;                  // light: air barely resists
        };

        // Back input overrides forward, and stopping disables both.
        boolean thrustEnabled = inputForward && !stopping && !inputBack;
        boolean backEnabled = inputBack && !stopping;
        this.thrustForward = thrustEnabled;
        ShipPhysics.State nextPose = ShipPhysics.step(
                new ShipPhysics.State(heading, currentSpeed),
                new ShipPhysics.Inputs(inputLeft, inputRight, thrustEnabled, backEnabled),
                new ShipPhysics.Constants(effectiveTurnRate, effThrust, effReverse, baseDrag, windVariation));
        heading = nextPose.heading();
        currentSpeed = nextPose.currentSpeed();

        // Ice-break cap: while iceBreakingTicks > 0, limit speed to half of the
        // speed the current thrust force would sustain.
        if (iceBreakingTicks > 0 && thrustForce > 0f) {
            // This uses the base thrustForce rather than effThrust, so the cap does not shrink
            // when sails are submerged. It clamps reverse speed as well as forward speed.
            float maxBpt = (thrustForce / (1.0f - WATER_DRAG)) * (float) ICE_BREAK_SPEED_FACTOR;
            if (currentSpeed > maxBpt) currentSpeed = maxBpt;
            if (currentSpeed < -maxBpt) currentSpeed = -maxBpt;
        }
    }

    /**
     * Clears ice overlapping the hull and ice ahead of the bow.
     */
    private void tickIcebreakerSweep(ServerLevel world) {
        // Only water ships that aren't blimps sweep ice.
        if (shipMode != ShipMode.WATER || this instanceof BlimpEntity) {
            // Every early return still counts the cooldown down, so the half-thrust penalty
            // expires even when no sweep runs.
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        // Every 8 ticks, re-check whether the hull sits where it is cold enough to snow.
        if ((tickCount % 8) == 0) {
            hullBiomeCanFreeze = computeHullBiomeCanFreeze(world);
            if (hullBiomeCanFreeze) {
                // Clear ice the hull currently overlaps near the waterline.
                Set<BlockPos> overlapping =
                        computeCollisionPositions(trackingPosition());
                int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
                clearIceAtHullCells(world, overlapping, worldWaterlineY, 2);
            }
        }
        if (hullBiomeCanFreeze && currentSpeed < 0.05f && (tickCount % ICE_STATIONARY_CLEAR_INTERVAL) == 0) {
            // Slow ship in a freezing area: every 40 ticks, clear ice in the
            // hull cells down to far below the waterline.
            Set<BlockPos> overlapping =
                    computeCollisionPositions(trackingPosition());
            int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
            // Depth 64 reaches far below the waterline, unlike the 2-block clears elsewhere.
            clearIceAtHullCells(world, overlapping, worldWaterlineY, ICE_STATIONARY_CLEAR_DEPTH);
        }
        if (!canBreakIce) {
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        boolean forwardIntent = inputForward && !inputBack && !stopping;
        // Sweep only when there is actual motion OR active forward intent,
        // so it already fires while the ship is still accelerating.
        if (currentSpeed < 0.05f && !forwardIntent) {
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        ShipPose pose = currentPose();
        // Scan up to 3 cells past the bow's leading edge in every hull column
        // (plus one column on each side) around the waterline and clear ice.
        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        BlockPos firstCleared = null;
        int clearedCount = 0;
        // Diagnostic rows are only built until both one-shot log messages have been written.
        boolean wantDiag = !iceDiagFirstSweep || !iceDiagFirstIce;
        java.util.List<String> diagRows = wantDiag ? new java.util.ArrayList<>() : null;
        boolean diagSawIce = false;
        for (int perp = icePerpMin - 1; perp <= icePerpMax + 1; perp++) {
            int idx = perp - icePerpMin;
            int frontSigned;
            if (idx >= 0 && idx < iceBowFrontByPerp.length) {
                int v = iceBowFrontByPerp[idx];
                if (v == Integer.MIN_VALUE) continue; // no hull in this column
                frontSigned = v;
            } else {
                // The extra column on each side borrows the nearest edge column's bow front. If
                // that edge has no hull, or the array is empty, it falls back to iceBowCoord *
                // iceForwardSign.
                int adj = (idx < 0) ? 0 : (iceBowFrontByPerp.length - 1);
                int v = iceBowFrontByPerp.length == 0 ? Integer.MIN_VALUE : iceBowFrontByPerp[adj];
                frontSigned = (v == Integer.MIN_VALUE) ? iceBowCoord * iceForwardSign : v;
            }
            // Look up to 3 cells past the bow's leading edge.
            for (int forwardOffset = 1; forwardOffset <= 3; forwardOffset++) {
                // frontSigned is measured along the forward direction (local coordinate times
                // iceForwardSign), so adding the offset always moves ahead of the bow, and
                // multiplying by the sign converts back to local. Example: sign -1 with the bow
                // edge at local z = -5 gives frontSigned 5; offset 1 gives 6, which is local z =
                // -6.
                int fwdLocal = (frontSigned + forwardOffset) * iceForwardSign;
                int localX = iceForwardAxisIsZ ? perp : fwdLocal;
                int localZ = iceForwardAxisIsZ ? fwdLocal : perp;
                // Local Y is 0 because only the world X and Z are used; the row height comes from
                // worldWaterlineY. floor rounds negative coordinates toward the correct block.
                Vec3 wc = pose.toWorld(new Vec3(localX, 0, localZ));
                int floorX = (int) Math.floor(wc.x);
                int floorZ = (int) Math.floor(wc.z);
                // Y-span [waterline+1 .. waterline-2].
                for (int dy = -1; dy <= 2; dy++) {
                    // dy from -1 to 2 covers y from waterline+1 down to waterline-2, four cells
                    // per forward offset.
                    BlockPos pos = new BlockPos(floorX, worldWaterlineY - dy, floorZ);
                    BlockState here = world.getBlockState(pos);
                    boolean iceLike = isIceLikeBlock(here);
                    if (diagRows != null) {
                        diagRows.add(String.format("(fwd=%d,perp=%d,%s,%s)",
                                forwardOffset, perp, pos.toShortString(),
                                here.getBlock().getDescriptionId()));
                        if (iceLike) diagSawIce = true;
                    }
                    if (iceLike) {
                        breakIceCell(world, pos);
                        if (firstCleared == null) firstCleared = pos;
                        clearedCount++;
                    }
                }
            }
        }
        if (clearedCount > 0) {
            world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
            // Half-force cooldown after any clear; refreshed every tick the
            // sweep finds ice.
            iceBreakingTicks = 10;
        } else if (iceBreakingTicks > 0) {
            iceBreakingTicks--;
        }
        if (diagRows != null) {
            if (!iceDiagFirstSweep) {
                MagicDriveMod.LOGGER.debug(
                        "[Icebreaker.scan] first sweep — shipPos=({},{},{}), yaw={}, waterlineWorldY={}, currentSpeed={}, cleared={}. Cells: {}",
                        String.format("%.2f", getX()), String.format("%.2f", getY()), String.format("%.2f", getZ()),
                        String.format("%.1f", getYRot()), worldWaterlineY,
                        String.format("%.3f", currentSpeed), clearedCount, diagRows);
                iceDiagFirstSweep = true;
            }
            if (diagSawIce && !iceDiagFirstIce) {
                MagicDriveMod.LOGGER.debug(
                        "[Icebreaker.scan] first ice contact — shipPos=({},{},{}), yaw={}, waterlineWorldY={}, cleared={}. Cells: {}",
                        String.format("%.2f", getX()), String.format("%.2f", getY()), String.format("%.2f", getZ()),
                        String.format("%.1f", getYRot()), worldWaterlineY, clearedCount, diagRows);
                iceDiagFirstIce = true;
            }
        }
    }

    /** Whether any sampled hull column (the four box corners and the center)
     *  is cold enough to snow at the waterline height. */
    private boolean hullBiomeCanFreeze = true; // seed: assume yes until first sample

    private boolean computeHullBiomeCanFreeze(ServerLevel world) {
        AABB localBox = this.localCollisionBox;
        // Without a collision box, the hull is treated as able to freeze.
        if (localBox == null) return true; // no box: assume it can freeze
        int seaLevel = world.getSeaLevel();
        int y = (int) Math.floor(getY() + iceWaterlineLocalY);
        AABB box = localBox.move(getX(), getY(), getZ());
        // Five sample columns: the four floored box corners and the ship's own position, all at
        // the waterline height.
        int[][] xz = {
                {(int) Math.floor(box.minX), (int) Math.floor(box.minZ)},
                {(int) Math.floor(box.maxX), (int) Math.floor(box.minZ)},
                {(int) Math.floor(box.minX), (int) Math.floor(box.maxZ)},
                {(int) Math.floor(box.maxX), (int) Math.floor(box.maxZ)},
                {(int) Math.floor(getX()),  (int) Math.floor(getZ())}
        };
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int[] c : xz) {
            m.set(c[0], y, c[1]);
            if (world.getBiome(m).value().coldEnoughToSnow(m, seaLevel)) return true;
        }
        return false;
    }

    private static boolean isIronAt(Map<Long, BlockState> row, int perp, int fwd) {
        // The key packs perp into the high 32 bits and fwd into the low 32 bits, each shifted by
        // 0x40000000 so that moderate negative values stay non-negative. Example: perp 0, fwd -1
        // gives high 0x40000000 and low 0x3FFFFFFF.
        BlockState s = row.get((((long) (perp + 0x40000000)) << 32)
                | ((fwd + 0x40000000) & 0xFFFFFFFFL));
        return s != null && s.is(Blocks.IRON_BLOCK);
    }

    private static boolean isIceLikeBlock(BlockState s) {
        return s.is(Blocks.ICE)
                || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.BLUE_ICE)
                || s.is(Blocks.FROSTED_ICE);
    }

    /** Clear one iced cell at {@code pos}: water below the waterline, air
     *  otherwise, plus any snow layer on top, with snowball particles. */
    private void breakIceCell(ServerLevel world, BlockPos pos) {
        // Compares the block's integer Y with the double waterLevel, so a cell whose Y is below
        // waterLevel becomes water.
        BlockState replacement = pos.getY() < waterLevel
                ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
        // 34: update clients, suppress drops
        world.setBlock(pos, replacement, 34);
        BlockPos above = pos.above();
        if (world.getBlockState(above).is(Blocks.SNOW)) {
            world.setBlock(above, Blocks.AIR.defaultBlockState(), 34);
        }
        world.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_SNOWBALL,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                4, 0.2, 0.2, 0.2, 0.05);
    }

    /** Hull-yaw sweep: when this step changed the ship's heading, the rotated
     *  hull footprint may overlap iced cells the pre-rotation hull didn't.
     *  Intersect the rotated hull against iced cells at the waterline and clear. */
    private void tickIcebreakerYawSweep(ServerLevel world) {
        if (!canBreakIce) return;
        // Exact float comparison, so any rotation in this tick's physics step triggers a re-sweep.
        // This relies on preStepHeading being set at the start of tickPhysicsStep.
        if (heading == preStepHeading) return;
        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        // Rotated hull footprint vs iced cells near the waterline.
        Set<BlockPos> rotated = computeCollisionPositions(trackingPosition());
        if (clearIceAtHullCells(world, rotated, worldWaterlineY, 2) > 0) {
            iceBreakingTicks = 10;
        }
    }

    /** Reactive fallback: after a HARD_OBSTACLE hit on ice, clear the iced
     *  cells outside the current hull footprint and re-check once. Mutates
     *  {@code stateCache} on successful clears so the re-check sees fresh cell
     *  state. Returns refreshed CollisionInfo; returns the original if nothing
     *  was clearable. */
    private CollisionHandler.CollisionInfo icebreakerReactiveClear(
            ServerLevel world,
            Set<BlockPos> currentPositions,
            Set<BlockPos> probePositions,
            java.util.Map<BlockPos, BlockState> stateCache,
            CollisionHandler.CollisionInfo info) {
        if (!canBreakIce) return info;
        // Only forward motion triggers a reactive clear; a stopped or reversing ship keeps the
        // original collision result.
        if (currentSpeed <= 0f) return info;
        if (info.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) return info;
        if (info.hitState() == null || !isIceLikeBlock(info.hitState())) return info;

        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        BlockPos firstCleared = null;
        int clearedCount = 0;
        for (BlockPos pos : probePositions) {
            // Only cells outside the current hull and no higher than waterline+1 are cleared here.
            // There is no lower depth limit, unlike clearIceAtHullCells.
            if (currentPositions.contains(pos)) continue;        // inside the current hull
            if (pos.getY() > worldWaterlineY + 1) continue;     // above the waterline
            if (!isIceLikeBlock(world.getBlockState(pos))) continue;
            breakIceCell(world, pos);
            // Drop the cleared cell from the cache so the re-check below reads the new water or
            // air state instead of the stale ice.
            if (stateCache != null) stateCache.remove(pos);
            if (firstCleared == null) firstCleared = pos;
            clearedCount++;
        }
        if (clearedCount == 0) return info;
        world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
        iceBreakingTicks = 10;
        MagicDriveMod.LOGGER.debug(
                "[Icebreaker.reactive] cleared {} probe-blocked ice cells (first={}, originalHit={})",
                clearedCount, firstCleared.toShortString(), info.hitPos().toShortString());
        // Re-run the same movement check once with the cleared cells. The result may still be a
        // hard obstacle.
        return CollisionHandler.checkMovement(world, currentPositions, probePositions,
                getFluidBlock(), stateCache, lavaCollisionAboveY());
    }

    /** Clears ice in the given hull cells and in the cell just below each of
     *  them, limited to waterline+1 down to waterline-depthBelow. Plays one
     *  break sound if anything was cleared.
     *
     *  @param depthBelow how many blocks below worldWaterlineY ice is cleared
     *  @return the number of cells cleared */
    private int clearIceAtHullCells(ServerLevel world,
                                     Set<BlockPos> hullCells,
                                     int worldWaterlineY,
                                     int depthBelow) {
        BlockPos firstCleared = null;
        int clearedCount = 0;
        for (BlockPos pos : hullCells) {
            if (isHullIceCandidate(world, pos, worldWaterlineY, depthBelow)) {
                breakIceCell(world, pos);
                if (firstCleared == null) firstCleared = pos;
                clearedCount++;
            }
            // Below-hull neighbor: also check the cell right under each hull
            // cell, unless that cell is itself part of the hull.
            BlockPos below = pos.below();
            // A below-cell that is itself a hull cell gets checked on its own turn in the loop, so
            // it is skipped here.
            if (!hullCells.contains(below)
                    && isHullIceCandidate(world, below, worldWaterlineY, depthBelow)) {
                breakIceCell(world, below);
                if (firstCleared == null) firstCleared = below;
                clearedCount++;
            }
        }
        if (clearedCount > 0) {
            world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
        }
        return clearedCount;
    }

    /** Y-range + ice-block check used by {@link #clearIceAtHullCells}. */
    private boolean isHullIceCandidate(ServerLevel world, BlockPos pos,
                                       int worldWaterlineY, int depthBelow) {
        // Accepted Y-range is [waterline - depthBelow, waterline + 1]. Example: waterline 62 with
        // depthBelow 2 covers y 60 through 63.
        if (pos.getY() > worldWaterlineY + 1) return false;
        if (pos.getY() < worldWaterlineY - depthBelow) return false;
        return isIceLikeBlock(world.getBlockState(pos));
    }

    // === WATER and LAVA PHYSICS ===

    /** Per-tick buoyancy physics for water and lava ships. */
    protected void tickWaterPhysics() {
        double vyBefore = verticalVelocity;
        double yBefore = getY();

        waterStatus = detectWaterStatus();

        // Lava ships: the waterline only ratchets up to the fluid surface.
        if (shipMode == ShipMode.LAVA && fluidSurfaceY != Integer.MIN_VALUE
                && (waterStatus == WaterStatus.IN_WATER || waterStatus == WaterStatus.UNDER_WATER)) {
            // fluidSurfaceY + 1 is the top face of the surface fluid block. The level is only ever
            // raised here, never lowered.
            double newLevel = fluidSurfaceY + 1;
            if (newLevel > waterLevel) waterLevel = newLevel;
        }

        switch (waterStatus) {
            case IN_WATER, UNDER_WATER -> {
                // Buoyancy spring pulling the hull bottom toward waterLevel - draftDepth.
                double hullBottom = getY() + localCollisionBox.minY;
                double targetHullBottom = waterLevel - draftDepth;
                double displacement = targetHullBottom - hullBottom;
                // Spring gain is 0.03 per block of error. Example: a hull bottom 1 block above
                // target gives displacement -1, so velocity changes by -0.03, then -0.0255 after
                // 0.85 damping.
                verticalVelocity += displacement * BUOYANCY_SPRING;
                // Heavier damping while stopping with entities held, so vertical
                // wobble settles within a few ticks.
                double damping = (stopping && !heldEntities.isEmpty()) ? 0.4 : VERTICAL_DAMPING;
                verticalVelocity *= damping;
            }
            case ON_LAND -> verticalVelocity = 0.0;
            // In air there is no spring, only a constant 0.04 pull per tick, bounded by the clamp
            // below.
            case IN_AIR -> verticalVelocity -= GRAVITY;
        }
        // Limits vertical motion to half a block per tick in either direction, whatever the
        // medium.
        verticalVelocity = Mth.clamp(verticalVelocity, -0.5, 0.5);

        // Per-tick buoyancy debug: dump only when the spring is moving a non-trivial
        // amount, so quiet settling doesn't drown the console at 20 Hz.
        if (net.galbenix.mod.MagicDriveMod.DEBUG_BUOYANCY != null
                && level() instanceof ServerLevel sw
                && Boolean.TRUE.equals(sw.getGameRules().get(net.galbenix.mod.MagicDriveMod.DEBUG_BUOYANCY))
                && Math.abs(verticalVelocity) > 0.005) {
            // Uses the Y captured at the start of the tick so the log matches the spring input.
            double hullBottom = yBefore + localCollisionBox.minY;
            double targetHullBottom = waterLevel - draftDepth;
            double displacement = targetHullBottom - hullBottom;
            MagicDriveMod.LOGGER.info(
                    "[Buoyancy] ship={} status={} y={} hullBottom={} waterLevel={} target={} displacement={} vyBefore={} vyAfter={} draft={}",
                    getId(), waterStatus,
                    String.format("%.3f", yBefore),
                    String.format("%.3f", hullBottom),
                    String.format("%.3f", waterLevel),
                    String.format("%.3f", targetHullBottom),
                    String.format("%.3f", displacement),
                    String.format("%.4f", vyBefore),
                    String.format("%.4f", verticalVelocity),
                    String.format("%.2f", draftDepth));
        }
    }

    private void updateForcedChunks(ServerLevel world) {
        // Stable origin-chunk key — used as cache invalidation signal.
        int origChunkX = (int) Math.floor(getX()) >> 4;
        int origChunkZ = (int) Math.floor(getZ()) >> 4;
        ChunkPos originChunk = new ChunkPos(origChunkX, origChunkZ);

        double speedBps = Math.abs(currentSpeed) * 20.0;
        // Converts blocks per tick to blocks per second at 20 ticks a second, then buckets it as
        // ceil(bps / 2) clamped to 2..8. For example, 0.5 blocks/tick is 10 bps, giving bucket 5.
        // Anything at or under 0.1 bps is bucket 0, so drift never triggers lookahead.
        int speedBucket = speedBps > 0.1
                ? Math.min(8, Math.max(2, (int) Math.ceil(speedBps * 8.0 / 16.0)))
                : 0;
        // Heading in 4-degree steps, so small yaw jitter does not rebuild the forced set. For
        // example, 87.9 and 89.9 both round to bucket 22.
        int headingBucket = Math.round(heading / FORCED_HEADING_BUCKET_DEG);

        // Cheap "skip if nothing meaningful changed" check
        if (originChunk.equals(cachedForcedOriginChunk)
                && headingBucket == cachedForcedHeadingBucket
                && speedBucket == cachedForcedSpeedBucket
                && !forcedChunks.isEmpty()) {
            // Only reached with a non-empty forced set, so an empty set is rebuilt on every call,
            // including the first call after releaseForcedChunks.
            return;
        }

        // Build desired set
        Set<ChunkPos> desired = new HashSet<>();

        if (!shipRelativePositions.isEmpty()) {
            float headingDelta = heading - originalHeading;
            float rad = (float) Math.toRadians(headingDelta);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // Rotate around the entity position.
            double ox = getX();
            double oz = getZ();

            for (BlockPos relPos : shipRelativePositions) {
                double rotX = relPos.getX() * cos - relPos.getZ() * sin;
                double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
                // Floor before the >> 4 shift keeps negative coordinates in the right chunk. For
                // example, x = -0.5 floors to -1, which is chunk -1.
                int wx = (int) Math.floor(ox + rotX);
                int wz = (int) Math.floor(oz + rotZ);
                desired.add(new ChunkPos(wx >> 4, wz >> 4));
            }
        }

        // Lookahead while moving — extend forced set in the heading direction
        // so chunks are already loaded by the time the ship enters them.
        // Lookahead distance depends on speed so slow ships don't over-load.
        if (speedBps > 0.1) {
            // The lookahead runs 2 to 8 chunks ahead, each step plus its four neighbours.
            int lookaheadChunks = speedBucket; // same scale as bucket above
            double rad = Math.toRadians(heading);
            // Heading 0 points along +Z. Heading 90 gives dirX = -1 and dirZ ≈ 0, so it points
            // along -X.
            double dirX = -Math.sin(rad); // heading 0 points along +Z
            double dirZ = Math.cos(rad);
            // Centre chunk of the ship
            int cxMin = Integer.MAX_VALUE, cxMax = Integer.MIN_VALUE;
            int czMin = Integer.MAX_VALUE, czMax = Integer.MIN_VALUE;
            for (ChunkPos c : desired) {
                if (c.x() < cxMin) cxMin = c.x();
                if (c.x() > cxMax) cxMax = c.x();
                if (c.z() < czMin) czMin = c.z();
                if (c.z() > czMax) czMax = c.z();
            }
            // Midpoint of the chunk bounding range, not a centroid of the hull chunks.
            int cxMid = (cxMin + cxMax) / 2;
            int czMid = (czMin + czMax) / 2;
            for (int step = 1; step <= lookaheadChunks; step++) {
                int ax = cxMid + (int) Math.round(dirX * step);
                int az = czMid + (int) Math.round(dirZ * step);
                desired.add(new ChunkPos(ax, az));
                // Slightly wider cone
                desired.add(new ChunkPos(ax + 1, az));
                desired.add(new ChunkPos(ax - 1, az));
                desired.add(new ChunkPos(ax, az + 1));
                desired.add(new ChunkPos(ax, az - 1));
            }
        }

        // Diff: release stale, force new ones
        for (ChunkPos c : forcedChunks) {
            if (!desired.contains(c)) {
                world.setChunkForced(c.x(), c.z(), false);
            }
        }
        // Chunks present in both sets are left untouched, so they are never briefly unforced
        // between ticks.
        for (ChunkPos c : desired) {
            if (!forcedChunks.contains(c)) {
                world.setChunkForced(c.x(), c.z(), true);
            }
        }
        // The set is replaced only after both diff loops, because those loops read the old
        // contents.
        forcedChunks.clear();
        forcedChunks.addAll(desired);
        cachedForcedOriginChunk = originChunk;
        cachedForcedHeadingBucket = headingBucket;
        cachedForcedSpeedBucket = speedBucket;
    }

    private void releaseForcedChunks(ServerLevel world) {
        for (ChunkPos c : forcedChunks) {
            world.setChunkForced(c.x(), c.z(), false);
        }
        forcedChunks.clear();
        // Sentinels reset so the next updateForcedChunks call rebuilds from nothing.
        cachedForcedOriginChunk = null;
        cachedForcedHeadingBucket = Integer.MIN_VALUE;
        cachedForcedSpeedBucket = Integer.MIN_VALUE;
    }

    /** Compute world positions of all ship blocks given a world origin. */
    public Set<BlockPos> computeWorldPositions(Vec3 origin) {
        return computeWorldPositionsFrom(origin, shipRelativePositions, false);
    }

    /**
     * Cached rotation matrix terms for the current heading delta. Recomputed at most once per
     * tick per heading delta.
     */
    private float cachedRotHeadingDelta = Float.NaN;
    /**
     * The initial NaN delta never compares equal, so the first call always computes.
     */
    private int cachedRotAge = -1;
    private double cachedRotCos = 1.0;
    private double cachedRotSin = 0.0;

    /** Rotation matrix terms for the current heading delta, kept coherent by
     *  {@link #ensureRotationCache()}. */
    public double rotationCos() { ensureRotationCache(); return cachedRotCos; }
    public double rotationSin() { ensureRotationCache(); return cachedRotSin; }

    private void ensureRotationCache() {
        float headingDelta = heading - originalHeading;
        // The cache key needs both the same tick and the same heading delta. A heading change
        // mid-tick recomputes immediately.
        if (cachedRotAge == tickCount && cachedRotHeadingDelta == headingDelta) {
            return;
        }
        double rad = Math.toRadians(headingDelta);
        cachedRotCos = Math.cos(rad);
        cachedRotSin = Math.sin(rad);
        cachedRotHeadingDelta = headingDelta;
        cachedRotAge = tickCount;
    }

    /**
     * Memo for the self-position variants of {@link #computeCollisionPositions} and
     * {@link #computeSelfProjectileWorldPositions}. Cache key is (pos, heading, tickCount).
     */
    private double cachedSelfX = Double.NaN;
    private double cachedSelfY = Double.NaN;
    private double cachedSelfZ = Double.NaN;
    private float cachedSelfHeading = Float.NaN;
    private int cachedSelfAge = -1;
    private Set<BlockPos> cachedSelfCollisionPositions;

    private Set<BlockPos> cachedSelfProjectilePositions;
    private double cachedSelfProjX = Double.NaN;
    private double cachedSelfProjY = Double.NaN;
    private double cachedSelfProjZ = Double.NaN;
    private float cachedSelfProjHeading = Float.NaN;
    private int cachedSelfProjAge = -1;

    /** Last position+heading of the restore carve. */
    // Dirty-check skip fields
    private double lastRestoreCarveX = Double.NaN;
    private double lastRestoreCarveY = Double.NaN;
    private double lastRestoreCarveZ = Double.NaN;
    private float lastRestoreCarveHeading = Float.NaN;
    private int lastRestoreCarveSize = -1;

    /** Last position+heading where the trail diff was applied. */
    private double lastCarveTrailX = Double.NaN;
    private double lastCarveTrailY = Double.NaN;
    private double lastCarveTrailZ = Double.NaN;
    private float lastCarveTrailHeading = Float.NaN;
    private int lastCarveTrailPrevSize = -1;
    private int lastCarveTrailCurSize = -1;

    private static final int CARVE_STATIONARY_INTERVAL = 4;

    /** Last position+heading where the full hull carve was applied. */
    // Full-carve dirty-skip: when nothing about the ship changed and we already
    // carved this position/heading, don't rescan the ~full hull footprint.
    private double lastFullCarveX = Double.NaN;
    private double lastFullCarveY = Double.NaN;
    private double lastFullCarveZ = Double.NaN;
    private float lastFullCarveHeading = Float.NaN;
    private int lastFullCarveHullSize = -1;
    private int lastFullCarveTick = 0;

    /**
     * A size of -1 cannot match any real set size, so resetting these forces the next carve and
     * trail comparisons to miss.
     */
    private void invalidateSelfCollisionCache() {
        cachedSelfCollisionPositions = null;
        cachedSelfProjectilePositions = null;
        lastRestoreCarveSize = -1;
        lastCarveTrailPrevSize = -1;
        lastCarveTrailCurSize = -1;
        lastFullCarveHullSize = -1;
    }

    private Set<BlockPos> computeSelfProjectileWorldPositions() {
        Vec3 sp = trackingPosition();
        if (cachedSelfProjectilePositions != null
                && cachedSelfProjX == sp.x && cachedSelfProjY == sp.y && cachedSelfProjZ == sp.z
                && cachedSelfProjHeading == heading && cachedSelfProjAge == tickCount) {
            return cachedSelfProjectilePositions;
        }
        Set<BlockPos> fresh = computeWorldPositionsFrom(sp, shipProjectileBlockPositions, true);
        cachedSelfProjectilePositions = fresh;
        cachedSelfProjX = sp.x;
        cachedSelfProjY = sp.y;
        cachedSelfProjZ = sp.z;
        cachedSelfProjHeading = heading;
        cachedSelfProjAge = tickCount;
        return fresh;
    }

    public Set<BlockPos> computeCollisionPositions(Vec3 origin) {
        Vec3 sp = trackingPosition();
        // Exact double equality decides cache use. Any other origin, however close, is computed
        // fresh and is not memoised.
        if (origin.x == sp.x && origin.y == sp.y && origin.z == sp.z) {
            if (cachedSelfCollisionPositions != null
                    && cachedSelfX == sp.x && cachedSelfY == sp.y && cachedSelfZ == sp.z
                    && cachedSelfHeading == heading && cachedSelfAge == tickCount) {
                // The cached set is shared across calls in the same tick, so callers must not
                // modify it.
                return cachedSelfCollisionPositions;
            }
            Set<BlockPos> fresh = computeWorldPositionsFrom(origin, shipCollisionPositions, true);
            cachedSelfCollisionPositions = fresh;
            cachedSelfX = sp.x;
            cachedSelfY = sp.y;
            cachedSelfZ = sp.z;
            cachedSelfHeading = heading;
            cachedSelfAge = tickCount;
            return fresh;
        }
        // Non-self origins always recompute and leave the memo alone.
        return computeWorldPositionsFrom(origin, shipCollisionPositions, true);
    }

    /**
     * Translate ship-relative block positions into world coordinates.
     * When {@code includeUpperCellOnFractionalY} is true and the origin Y's fractional part
     * rounds to at least one eighth of a block (but not up to a whole block), every block
     * also contributes the cell above it.
     */
    private Set<BlockPos> computeWorldPositionsFrom(Vec3 origin, Set<BlockPos> relPositions,
                                                     boolean includeUpperCellOnFractionalY) {
        int capacity = relPositions.size() * (includeUpperCellOnFractionalY ? 4 : 2);
        Set<BlockPos> positions = new HashSet<>(capacity);
        if (relPositions.isEmpty()) return positions;
        double cos = rotationCos();
        double sin = rotationSin();
        // Fractional Y in eighths of a block decides whether the row above counts as occupied.
        double yFrac = origin.y - Math.floor(origin.y);
        // Fractional Y in eighths. For example, y = 64.3 gives 2.4, which rounds to 2 and adds the
        // upper cell. y = 64.05 gives 0, which adds none. y = 64.97 rounds to 8 and is reset to 0,
        // because the floor of y + rel will already land in the next row up.
        int fracEighths = (int) Math.round(yFrac * 8.0);
        if (fracEighths >= 8) fracEighths = 0; // round-up edge
        boolean emitUpper = includeUpperCellOnFractionalY && fracEighths >= 1;
        for (BlockPos relPos : relPositions) {
            double rotX = relPos.getX() * cos - relPos.getZ() * sin;
            double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
            int worldX = (int) Math.floor(origin.x + rotX);
            // Only yaw rotation is applied. Relative Y is added unrotated.
            int worldY = (int) Math.floor(origin.y + relPos.getY());
            int worldZ = (int) Math.floor(origin.z + rotZ);
            positions.add(new BlockPos(worldX, worldY, worldZ));
            if (emitUpper) positions.add(new BlockPos(worldX, worldY + 1, worldZ));
        }
        return positions;
    }


    /** Reconcile ghast-drive body entities with the current set of ghast-drive blocks. */
    private void ensureGhastDriveBodies(ServerLevel world) {
        // No drives and no tracked bodies means there is nothing to reconcile.
        if (!hasAnyGhastDrive && ghastBodyByRel.isEmpty()) return;
        // An empty ship keeps no bodies at all.
        if (shipBlocks.isEmpty()) {
            discardGhastDriveBodies(world);
            return;
        }
        // Prune bodies whose entity is gone or removed.
        Iterator<Map.Entry<BlockPos, UUID>> it = ghastBodyByRel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, UUID> entry = it.next();
            Entity e = world.getEntity(entry.getValue());
            // Prunes entries whose UUID no longer resolves to a live GhastDriveBodyEntity, so a
            // new body is spawned for them below.
            if (e == null || e.isRemoved() || !(e instanceof GhastDriveBodyEntity)) {
                it.remove();
            }
        }

        float headingDelta = heading - originalHeading;
        double cos = rotationCos();
        double sin = rotationSin();
        Vec3 shipPos = trackingPosition();
        Set<BlockPos> seenThisTick = new HashSet<>();

        for (GhastDriveCacheEntry entry : ghastDriveCache) {
            BlockPos rel = entry.rel();
            Integer idx = relPosToBlockIndex.get(rel);
            // Cache entries whose position no longer maps to a stored block are skipped and
            // dropped by the retainAll below.
            if (idx == null) continue;
            StoredBlock sb = shipBlocks.get(idx);
            BlockState state = sb.blockState();
            // The stored block may have been replaced, so the type is checked again before the
            // position is kept.
            if (state.getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) continue;
            seenThisTick.add(rel);

            Direction facing = entry.facing();
            float bodyYaw = facing.toYRot() + headingDelta;

            // Offset 0.75 blocks in the facing direction, then rotate with the ship.
            double localX = rel.getX() + facing.getStepX() * 0.75;
            double localZ = rel.getZ() + facing.getStepZ() * 0.75;
            // For example, rel (2,0,0) facing east with a heading delta of 0 gives localX 2.75, so
            // the body sits at shipX + 2.75.
            double bx = shipPos.x + (localX * cos - localZ * sin);
            // Lift the body 0.5 blocks above the block's base.
            double by = shipPos.y + rel.getY() + 0.5;
            double bz = shipPos.z + (localX * sin + localZ * cos);

            // Read current sugar level from the stored block entity data; default to 6.
            int sugar = 6;
            CompoundTag nbt = sb.blockEntityNbt();
            // A missing tag or missing key falls back to 6, the full level.
            if (nbt != null && nbt.contains("SugarLevel")) sugar = nbt.getIntOr("SugarLevel", 6);
            int bodyTint = GhastDriveBlock.computeTint(sugar);

            UUID uuid = ghastBodyByRel.get(rel);
            GhastDriveBodyEntity body = (uuid != null && world.getEntity(uuid) instanceof GhastDriveBodyEntity g) ? g : null;
            if (body == null) {
                body = new GhastDriveBodyEntity(MagicDriveMod.GHAST_DRIVE_BODY_ENTITY_TYPE, world);
                // Link, tint, sugar and pose are set before addFreshEntity so the body is complete
                // when it enters the level.
                body.setAttachedToShip(true);
                body.setTint(bodyTint);
                body.setSugar(sugar);
                body.snapTo(bx, by, bz, bodyYaw, 0);
                body.setShipLink(this.getUUID(), rel);
                world.addFreshEntity(body);
                ghastBodyByRel.put(rel, body.getUUID());
            } else {
                body.setPos(bx, by, bz);
                body.setYRot(bodyYaw);
                body.setXRot(0f);
                body.setTint(bodyTint);
                body.setSugar(sugar);
                body.setShipLink(this.getUUID(), rel);
            }
        }

        // Any mapping whose position held no ghast drive this pass is removed from the map.
        ghastBodyByRel.keySet().retainAll(seenThisTick);
    }

    /** Feed sugar to a ghast drive block. Returns the new sugar level, 0 if already full, or -1 if absent. */
    public int feedGhastDrive(BlockPos rel) {
        Integer idx = relPosToBlockIndex.get(rel);
        // Guards a stale index that is outside shipBlocks.
        if (idx == null || idx < 0 || idx >= shipBlocks.size()) return -1;
        StoredBlock sb = shipBlocks.get(idx);
        if (sb.blockState().getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) return -1;
        CompoundTag nbt = sb.blockEntityNbt();
        // A ghast drive with no stored block-entity data reports -1, the same as a missing drive.
        if (nbt == null) return -1;
        int level = nbt.getIntOr("SugarLevel", 6);
        // 6 is the cap. A full drive reports 0, so any positive return value is the new level.
        if (level >= 6) return 0;
        int newLevel = level + 1;
        // Edits the stored NBT in place. The next ensureGhastDriveBodies pass pushes the new level
        // and tint to the body.
        nbt.putInt("SugarLevel", newLevel);
        return newLevel;
    }

    /**
     * AABB of the placed hull at {@code placeOrigin} after rotating by {@code quarterTurns * 90°}.
     * Each rotated cell is treated as a unit cube, so the max sides include the full +1.
     * Returns {@code null} when there are no non-air blocks.
     */
    private AABB computePlacedHullBox(BlockPos placeOrigin, int quarterTurns) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            BlockPos rotated = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            BlockPos worldP = placeOrigin.offset(rotated);
            if (worldP.getX() < minX) minX = worldP.getX();
            // Maxima add 1 so the box covers whole cells. For example, cells at x = 3..5 give minX
            // 3 and maxX 6.
            if (worldP.getX() + 1.0 > maxX) maxX = worldP.getX() + 1.0;
            if (worldP.getY() < minY) minY = worldP.getY();
            if (worldP.getY() + 1.0 > maxY) maxY = worldP.getY() + 1.0;
            if (worldP.getZ() < minZ) minZ = worldP.getZ();
            if (worldP.getZ() + 1.0 > maxZ) maxZ = worldP.getZ() + 1.0;
        }
        // Still infinite only when every block is air, or the ship has no blocks.
        if (minX == Double.POSITIVE_INFINITY) return null;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Set of integer-grid cells occupied by the non-air blocks of the placed hull at
     * {@code placeOrigin} post-rotation.
     */
    private Set<BlockPos> computePlacedHullCells(BlockPos placeOrigin, int quarterTurns) {
        java.util.HashSet<BlockPos> cells = new java.util.HashSet<>();
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            BlockPos rotated = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            cells.add(placeOrigin.offset(rotated));
        }
        return cells;
    }

    /**
     * True when no hull cell lies at or directly below the mob's feet within its footprint,
     * but a hull cell lies within the two cells above its head.
     */
    private static boolean shouldNudgeForLanding(Entity mob, double finalX, double finalY, double finalZ,
                                                 Set<BlockPos> placedCells) {
        net.minecraft.world.phys.AABB mobBb = mob.getBoundingBox();
        double halfX = (mobBb.maxX - mobBb.minX) * 0.5;
        double halfZ = (mobBb.maxZ - mobBb.minZ) * 0.5;
        double height = mobBb.maxY - mobBb.minY;
        // Footprint cells the mob overlaps. For example, width 0.6 centred at x = 10.5 spans
        // 10.2..10.8, so only cell 10.
        int xLo = (int) Math.floor(finalX - halfX);
        int xHi = (int) Math.floor(finalX + halfX);
        int zLo = (int) Math.floor(finalZ - halfZ);
        int zHi = (int) Math.floor(finalZ + halfZ);
        int feetY = (int) Math.floor(finalY);
        int topY = (int) Math.floor(finalY + height);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // Check (1): hull at the feet or directly below means the mob is standing on it.
        for (int x = xLo; x <= xHi; x++) {
            for (int z = zLo; z <= zHi; z++) {
                // Checks the feet cell and the one below. Standing on the hull wins over any hull
                // overhead.
                for (int dy = -1; dy <= 0; dy++) {
                    cur.set(x, feetY + dy, z);
                    if (placedCells.contains(cur)) {
                        return false;
                    }
                }
            }
        }
        // Check (2): hull in the two cells above the mob's head.
        for (int y = topY + 1; y <= topY + 2; y++) {
            for (int x = xLo; x <= xHi; x++) {
                for (int z = zLo; z <= zHi; z++) {
                    cur.set(x, y, z);
                    if (placedCells.contains(cur)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Pushes the mob's footprint clear of the hull AABB. Picks the horizontal direction with
     * the smallest exit distance (plus 0.5 clearance) and shifts the mob's centre along it.
     * Y is never touched. Returns the position unchanged when the boxes don't intersect.
     */
    private static Vec3 nudgeMobClearOfHull(Entity mob, double finalX, double finalY, double finalZ, AABB hullBox) {
        net.minecraft.world.phys.AABB mobBb = mob.getBoundingBox();
        double mobHalfX = (mobBb.maxX - mobBb.minX) * 0.5;
        double mobHalfZ = (mobBb.maxZ - mobBb.minZ) * 0.5;
        double mobMinX = finalX - mobHalfX;
        double mobMaxX = finalX + mobHalfX;
        double mobMinY = finalY;
        double mobMaxY = finalY + (mobBb.maxY - mobBb.minY);
        double mobMinZ = finalZ - mobHalfZ;
        double mobMaxZ = finalZ + mobHalfZ;
        // Strict comparisons, so boxes that only touch faces do not count as intersecting.
        boolean intersects = mobMaxX > hullBox.minX && mobMinX < hullBox.maxX
                && mobMaxY > hullBox.minY && mobMinY < hullBox.maxY
                && mobMaxZ > hullBox.minZ && mobMinZ < hullBox.maxZ;
        if (!intersects) return new Vec3(finalX, finalY, finalZ);

        final double CLEARANCE = 0.5;
        // For example, with a hull spanning x 0..5 and a mob of width 0.6 at x = 1: +X needs 4.8
        // and -X needs 1.8. The mob moves to x = -0.8, with its edge 0.5 clear of the hull.
        double exitPlusX = hullBox.maxX - mobMinX + CLEARANCE;
        double exitMinusX = mobMaxX - hullBox.minX + CLEARANCE;
        double exitPlusZ = hullBox.maxZ - mobMinZ + CLEARANCE;
        double exitMinusZ = mobMaxZ - hullBox.minZ + CLEARANCE;
        // Ties prefer +X, then -X, then +Z, then -Z.
        double best = exitPlusX; int bestDir = 0;
        if (exitMinusX < best) { best = exitMinusX; bestDir = 1; }
        if (exitPlusZ < best) { best = exitPlusZ; bestDir = 2; }
        if (exitMinusZ < best) { best = exitMinusZ; bestDir = 3; }
        switch (bestDir) {
            case 0 -> finalX += best;
            case 1 -> finalX -= best;
            case 2 -> finalZ += best;
            case 3 -> finalZ -= best;
        }
        return new Vec3(finalX, finalY, finalZ);
    }


    private void discardGhastDriveBodies(ServerLevel world) {
        for (UUID uuid : ghastBodyByRel.values()) {
            Entity e = world.getEntity(uuid);
            if (e != null) e.discard();
        }
        // The map is cleared even for UUIDs whose entity did not resolve.
        ghastBodyByRel.clear();
    }

    /**
     * Rebuilds carvedWaterPositions from scratch on each call: hull scan, neighbor lights,
     * interior flood-fill, then trail cleanup of what the last carve held but this one does not.
     * Each later pass reads the entries the earlier ones added, so their order matters.
     */
    protected void carveWater(ServerLevel world) {
        if (shipRelativePositions.isEmpty()) return;

        // Full-carve dirty-skip: if the ship identity + position + heading haven't
        // changed since our last carve and fewer than 4 ticks have passed, every
        // carvedWaterPositions entry is still valid. Skip the hull scan + floor scan.
        double cwx = getX(), cwy = getY(), cwz = getZ();
        // The NaN and -1 starting values never compare equal, so the first call always carves.
        // Even a ship that has not moved is rescanned every 4 ticks, so fluid that flowed back
        // into the hull is caught.
        if (cwx == lastFullCarveX && cwy == lastFullCarveY && cwz == lastFullCarveZ
            && heading == lastFullCarveHeading
            && shipRelativePositions.size() == lastFullCarveHullSize
            && (tickCount - lastFullCarveTick) < 4) {
            return;
        }
        lastFullCarveX = cwx; lastFullCarveY = cwy; lastFullCarveZ = cwz;
        lastFullCarveHeading = heading;
        lastFullCarveHullSize = shipRelativePositions.size();
        lastFullCarveTick = tickCount;

        final Block carveBlock = getFluidBlock();
        final BlockState CARVE_STATE = carveBlock.defaultBlockState();

        final Map<BlockPos, Integer> relPosToIndex = relPosToBlockIndex;

        // Reuse the buffer: previous carves become the "to restore" list
        // for this tick (trail detection), current carves get a fresh map.
        previousCarvedBuffer.clear();
        // Copy before clearing: the originals recorded last time are looked up through
        // previousCarved below. Any position not re-added this call becomes trail.
        previousCarvedBuffer.putAll(carvedWaterPositions);
        final Map<BlockPos, BlockState> previousCarved = previousCarvedBuffer;
        carvedWaterPositions.clear();

        int fpMinX = Integer.MAX_VALUE, fpMinY = Integer.MAX_VALUE, fpMinZ = Integer.MAX_VALUE;
        int fpMaxX = Integer.MIN_VALUE, fpMaxY = Integer.MIN_VALUE, fpMaxZ = Integer.MIN_VALUE;

        // Hoist rotation trig out of the scan loop — identical for every relPos.
        final float headingDelta = heading - originalHeading;
        // rad is kept for the inverse rotations in the flood-fill and trail passes.
        final float rad = (float) Math.toRadians(headingDelta);
        final double cos = rotationCos();
        final double sin = rotationSin();

        // This assumes carveScanByY holds at least one position whenever shipRelativePositions is
        // non-empty; an empty list throws here. The ceiling starts at the lowest scanned row.
        int fluidCeiling = carveScanByY.get(0).getY();
        for (BlockPos relPos : carveScanByY) {
            int relY = relPos.getY();
            // The list is sorted by Y, so once a row is more than 6 above the highest row where
            // fluid was found and above every luminant row, no later row can need work. Example:
            // fluid found up to relY 2 and maxLuminantRelY 5, so the scan stops at relY 9.
            if (relY - fluidCeiling > 6 && relY > maxLuminantRelY) break;
            // Y-axis rotation only — skip Y coordinate
            double rotX = relPos.getX() * cos - relPos.getZ() * sin;
            double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
            // floor rather than a plain cast, so negative coordinates round down: -0.5 gives -1,
            // not 0.
            int worldX = (int) Math.floor(getX() + rotX);
            int worldY = (int) Math.floor(getY() + relPos.getY());
            int worldZ = (int) Math.floor(getZ() + rotZ);
            BlockPos worldPos = new BlockPos(worldX, worldY, worldZ);

            if (worldX < fpMinX) fpMinX = worldX;
            if (worldY < fpMinY) fpMinY = worldY;
            if (worldZ < fpMinZ) fpMinZ = worldZ;
            if (worldX > fpMaxX) fpMaxX = worldX;
            if (worldY > fpMaxY) fpMaxY = worldY;
            if (worldZ > fpMaxZ) fpMaxZ = worldZ;

            BlockState state = world.getBlockState(worldPos);

            // All entity blocks: carve fluid to AIR
            // EXCEPT luminant blocks: set to Blocks.LIGHT
            Integer idxForLight = relPosToIndex.get(relPos);
            // Scan positions that are not ship blocks get light level 0 and are only cleared of
            // fluid.
            int lightLevel = (idxForLight != null)
                    ? shipBlocks.get(idxForLight).blockState().getLightEmission()
                    : 0;

            if (!state.is(carveBlock)) {
                // Not our carve block: only act on AIR / LIGHT / previously-touched
                // or replaceable positions.
                BlockState prev = previousCarved.get(worldPos);
                // A position carved last time that is still air or our light keeps its first
                // recorded original, so a restore writes the real pre-carve state back rather than
                // air.
                if (prev != null && (state.isAir() || state.is(Blocks.LIGHT))) {
                    carvedWaterPositions.put(worldPos, prev);
                }
                // LightBlock.LEVEL only accepts 0 to 15, hence the clamp.
                if (lightLevel > 0 && (state.isAir() || state.canBeReplaced())) {
                    var light = Blocks.LIGHT.defaultBlockState()
                            .setValue(LightBlock.LEVEL, Math.min(15, lightLevel))
                            .setValue(LightBlock.WATERLOGGED, false);
                    // Flag 2 sends the change to clients without neighbor updates. Skipping the
                    // write when the state is already equal avoids redundant block updates.
                    if (!state.equals(light)) world.setBlock(worldPos, light, 2);
                    // When previousCarved has no entry, the state seen now is taken as the
                    // original.
                    BlockState original = previousCarved.getOrDefault(worldPos, state);
                    // If state was already our Light placement, the correct pre-state is air
                    carvedWaterPositions.put(worldPos,
                        original.is(Blocks.LIGHT) ? Blocks.AIR.defaultBlockState() : original);
                    placedLightPositions.add(worldPos);
                }
                // else: solid block at our position — leave it
                continue;
            }

            if (relY > fluidCeiling) fluidCeiling = relY;

            // Fluid at a hull position: replace it with air or a light block.
            BlockState replacement = (lightLevel > 0)
                    ? Blocks.LIGHT.defaultBlockState()
                        .setValue(LightBlock.LEVEL, Math.min(15, lightLevel))
                        .setValue(LightBlock.WATERLOGGED, false)
                    : Blocks.AIR.defaultBlockState();
            if (!state.equals(replacement)) {
                world.setBlock(worldPos, replacement, 2);
            }
            if (lightLevel > 0) placedLightPositions.add(worldPos);
            // The fluid state is stored as the original, so a restore refills the cell.
            carvedWaterPositions.put(worldPos, state);
        }

        // Runs after the hull scan so containsKey skips cells the hull pass already owns. Each of
        // the six faces gets a light one level dimmer, e.g. emission 14 gives neighbors 13.
        // Emission 1 or 0 is skipped because its neighbors would get level 0.
        if (hasLuminantBlocks) {
            for (int i = 0; i < shipBlocks.size(); i++) {
                StoredBlock sb = shipBlocks.get(i);
                int lum = sb.blockState().getLightEmission();
                if (lum <= 1) continue;
                BlockPos relPos = sb.relativePos();
                double rotX = relPos.getX() * cos - relPos.getZ() * sin;
                double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
                int sx = (int) Math.floor(getX() + rotX);
                int sy = (int) Math.floor(getY() + relPos.getY());
                int sz = (int) Math.floor(getZ() + rotZ);
                var neighborLight = Blocks.LIGHT.defaultBlockState()
                        .setValue(LightBlock.LEVEL, lum - 1)
                        .setValue(LightBlock.WATERLOGGED, false);
                for (Direction dir : Direction.values()) {
                    BlockPos nPos = new BlockPos(
                        sx + dir.getStepX(), sy + dir.getStepY(), sz + dir.getStepZ());
                    if (carvedWaterPositions.containsKey(nPos)) continue;
                    var nState = world.getBlockState(nPos);
                    boolean replaceable = nState.isAir()
                        || nState.is(carveBlock)
                        || nState.is(Blocks.LIGHT)
                        || nState.canBeReplaced();
                    if (!replaceable) continue;
                    if (!nState.equals(neighborLight)) {
                        world.setBlock(nPos, neighborLight, 2);
                    }
                    // If nState was already our Light placement, the correct original is air
                    BlockState origN = previousCarved.getOrDefault(nPos, nState);
                    carvedWaterPositions.put(nPos,
                        origN.is(Blocks.LIGHT) ? Blocks.AIR.defaultBlockState() : origN);
                    // Track for reconciliation — otherwise these orphaned
                    // neighbor lights leak once the source light moves away.
                    placedLightPositions.add(nPos);
                }
            }
        }

        // The bounds were widened only if the scan visited at least one position.
        if (fpMinX != Integer.MAX_VALUE) {
            int shipFloorY = (int) Math.floor(getY());
            double cosInv = Math.cos(-rad);
            double sinInv = Math.sin(-rad);
            // BFS flood-fill: discover enclosed interior air connected to seed
            // positions without scanning the full volume
            carveBfsQueue.clear();
            // Every carved cell, neighbor lights included, seeds the fill. It spreads only
            // horizontally, so each layer is filled within itself.
            carveBfsQueue.addAll(carvedWaterPositions.keySet());
            carveBfsVisited.clear();
            carveBfsVisited.addAll(carvedWaterPositions.keySet());
            ArrayDeque<BlockPos> queue = carveBfsQueue;
            HashSet<BlockPos> visited = carveBfsVisited;
            final Direction[] horizontalDirs = {
                Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
            };

            while (!queue.isEmpty()) {
                BlockPos carved = queue.poll();
                for (Direction dir : horizontalDirs) {
                    BlockPos worldPos = carved.relative(dir);
                    // add returns false for a position already seen, so each cell is examined at
                    // most once.
                    if (!visited.add(worldPos)) continue;
                    if (carvedWaterPositions.containsKey(worldPos)) continue;

                    // Check if this position maps to a ship interior block
                    double cx = worldPos.getX() + 0.5 - getX();
                    double cz = worldPos.getZ() + 0.5 - getZ();
                    double lx = cx * cosInv - cz * sinInv;
                    double lz = cx * sinInv + cz * cosInv;
                    BlockPos relPos = new BlockPos(
                        (int) Math.floor(lx),
                        worldPos.getY() - shipFloorY,
                        (int) Math.floor(lz)
                    );
                    if (!shipRelativePositions.contains(relPos)) continue;

                    BlockState current = world.getBlockState(worldPos);
                    if (current.is(carveBlock)) {
                        // Fluid inside the hull: carve it out
                        world.setBlock(worldPos, Blocks.AIR.defaultBlockState(), 2);
                        // The fluid state is recorded as the original so a restore refills this
                        // interior cell.
                        carvedWaterPositions.put(worldPos, CARVE_STATE);
                        queue.add(worldPos);
                    } else if (current.isAir() || current.is(Blocks.LIGHT)) {
                        BlockState prevOriginal = previousCarved.get(worldPos);
                        // A light never counts as an original: a cell first seen as our own light
                        // restores to air.
                        carvedWaterPositions.put(worldPos,
                            prevOriginal != null && !prevOriginal.is(Blocks.LIGHT)
                                ? prevOriginal : Blocks.AIR.defaultBlockState());
                        queue.add(worldPos);
                    }
                }
            }
        }

        // ---- Trail cleanup: positions carved last time but not this time ----
        double sx = getX(), sy = getY(), sz = getZ();
        // The last-pass values are saved only at the end, after a full pass. This skip runs after
        // the carve above, so carvedWaterPositions is still up to date.
        if (sx == lastCarveTrailX && sy == lastCarveTrailY && sz == lastCarveTrailZ
                && heading == lastCarveTrailHeading
                && previousCarved.size() == lastCarveTrailPrevSize
                && carvedWaterPositions.size() == lastCarveTrailCurSize) {
            return;
        }

        double cosInv = Math.cos(-rad);
        double sinInv = Math.sin(-rad);
        int shipFloorY = (int) Math.floor(getY());
        for (var entry : previousCarved.entrySet()) {
            BlockPos trailPos = entry.getKey();
            if (carvedWaterPositions.containsKey(trailPos)) continue;

            BlockState originalState = entry.getValue();
            // Inverse-rotate to check if position is inside current AABB
            double cxLocal = trailPos.getX() + 0.5 - getX();
            double czLocal = trailPos.getZ() + 0.5 - getZ();
            double lx = cxLocal * cosInv - czLocal * sinInv;
            double lz = cxLocal * sinInv + czLocal * cosInv;
            int relX = (int) Math.floor(lx);
            int relY = trailPos.getY() - shipFloorY;
            int relZ = (int) Math.floor(lz);

            // Tested against the unrotated local AABB, not the hull set: trail cells within the
            // ship's bounds are cleared to air and never refilled.
            boolean insideLocal = relX >= localCollisionBox.minX && relX < localCollisionBox.maxX
                    && relY >= localCollisionBox.minY && relY < localCollisionBox.maxY
                    && relZ >= localCollisionBox.minZ && relZ < localCollisionBox.maxZ;

            BlockState current = world.getBlockState(trailPos);
            if (insideLocal) {
                if (current.is(carveBlock) || current.is(Blocks.LIGHT)) {
                    world.setBlock(trailPos, Blocks.AIR.defaultBlockState(), 2);
                }
                continue;
            }

            // ---- Outside current AABB: placed marker cleanup ----
            if (trailPos.getY() >= waterLevel) {
                // Above fluid level: always exposed, remove marker
                if (current.is(carveBlock) || current.is(Blocks.LIGHT)) {
                    world.setBlock(trailPos, Blocks.AIR.defaultBlockState(), 2);
                }
                continue;
            }

            // Orphaned light: convert to appropriate fluid
            if (current.is(Blocks.LIGHT)) {
                // Below the surface, a leftover light becomes fluid whatever its recorded original
                // was.
                world.setBlock(trailPos, CARVE_STATE, 2);
                continue;
            }

            // Lava mode: refill former lava cells that are now air or lava
            if (shipMode == ShipMode.LAVA && originalState.is(carveBlock)
                    && (current.isAir() || current.is(carveBlock))) {
                world.setBlock(trailPos, CARVE_STATE, 2);
            }
        }

        // Saved only after a full trail pass, so a skipped pass never moves the baseline.
        lastCarveTrailX = sx; lastCarveTrailY = sy; lastCarveTrailZ = sz;
        lastCarveTrailHeading = heading;
        lastCarveTrailPrevSize = previousCarved.size();
        lastCarveTrailCurSize = carvedWaterPositions.size();
    }

    /**
     * Convert placed light blocks that are no longer carved back to fluid
     * (below the fluid level) or air (above it), and stop tracking them.
     */
    private void reconcilePlacedLights(ServerLevel world) {
        if (placedLightPositions.isEmpty()) return;
        BlockState fluidState = getFluidBlock().defaultBlockState();
        Iterator<BlockPos> it = placedLightPositions.iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            // Lights still in the carve set stay tracked. All others are dropped even when the
            // cell no longer holds a light.
            if (carvedWaterPositions.containsKey(pos)) continue;
            if (world.getBlockState(pos).is(Blocks.LIGHT)) {
                world.setBlock(pos, (pos.getY() < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
            }
            it.remove();
        }
    }

    /** Convert all tracked placed lights to fluid or air immediately. */
    private void flushPlacedLights(ServerLevel world) {
        // Unlike reconcilePlacedLights, this ignores the carve set and clears every tracked light.
        if (placedLightPositions.isEmpty()) return;
        BlockState fluidState = getFluidBlock().defaultBlockState();
        for (BlockPos pos : placedLightPositions) {
            if (world.getBlockState(pos).is(Blocks.LIGHT)) {
                world.setBlock(pos, (pos.getY() < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
            }
        }
        placedLightPositions.clear();
    }

    /** Tick of the last footprint light sweep; used for a dirty-check. */
    private int lastFootprintLightSweepTick = Integer.MIN_VALUE;
    /**
     * Only X starts as NaN. That alone forces the first sweep, so Y and Z can start at 0.
     */
    private double lastFootprintSweepX = Double.NaN, lastFootprintSweepY, lastFootprintSweepZ;

    /** Run the footprint sweep at most once every N ticks. */
    private static final int FOOTPRINT_LIGHT_SWEEP_INTERVAL = 5;
    private static final int CEILING_CLEARANCE_EIGHTHS = 3;
    private static final double DECK_WALKER_LIFT = 0.125;
    private static final float LADDER_STATIONARY_SPEED_BPT = 0.005F;
    private static final double LADDER_STATIONARY_VY_BPT = 0.01;
    private static final double FLUID_SURFACE_OUTLIER_MARGIN = 2.0;

    /**
     * Find and reconcile "orphaned" Blocks.LIGHT cells that are inside the
     * ship's world-space footprint (the local AABB, inflated by 2) but not
     * currently in the carve set, and nudge the light engine for cells that
     * still report block light.
     *
     * <p>Runs only after the ship moved, and at most once per
     * {@link #FOOTPRINT_LIGHT_SWEEP_INTERVAL} ticks.
     */
    private void sweepFootprintOrphanLights(ServerLevel world) {
        if (!hasLuminantBlocks) return;
        AABB localBox = localCollisionBox;
        if (localBox == null) return;

        // Run only on motion and at the throttled cadence.
        boolean moved = Double.isNaN(lastFootprintSweepX)
            || getX() != lastFootprintSweepX
            || getY() != lastFootprintSweepY
            || getZ() != lastFootprintSweepZ;
        // The MIN_VALUE sentinel is checked separately because tickCount - Integer.MIN_VALUE would
        // overflow to a negative value and block the first sweep.
        boolean intervalElapsed = lastFootprintLightSweepTick == Integer.MIN_VALUE
            || (tickCount - lastFootprintLightSweepTick) >= FOOTPRINT_LIGHT_SWEEP_INTERVAL;
        if (!moved || !intervalElapsed) return;
        lastFootprintLightSweepTick = tickCount;
        lastFootprintSweepX = getX();
        lastFootprintSweepY = getY();
        lastFootprintSweepZ = getZ();

        // World-space AABB of localCollisionBox, inflated by 2 on every axis so
        // blocks just outside the collision AABB are still covered.
        AABB box = localBox.move(getX(), getY(), getZ()).inflate(2.0);
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.floor(box.maxX);
        int maxZ = (int) Math.floor(box.maxZ);
        int maxY = (int) Math.floor(box.maxY);

        // Cap maxY just above the fluid surface; cells higher up are skipped.
        int seaTopY = (int) Math.floor(waterLevel) + 1;
        if (maxY > seaTopY) maxY = seaTopY;
        if (maxY < minY) return;

        BlockState fluidState = getFluidBlock().defaultBlockState();

        ThreadedLevelLightEngine lightEngine = world.getChunkSource().getLightEngine();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    m.set(x, y, z);
                    // Positions we deliberately carved may hold a Blocks.LIGHT
                    // placement — leave them alone.
                    if (carvedWaterPositions.containsKey(m)) continue;
                    if (world.getBlockState(m).is(Blocks.LIGHT)) {
                        world.setBlock(m, (y < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
                    } else if (world.getBrightness(LightLayer.BLOCK, m) > 0) {
                        // Phantom-light fallback: block light remains where no
                        // light block is; ask the light engine to recheck it.
                        lightEngine.checkBlock(m.immutable());
                    }
                }
            }
        }
    }

    /**
     * Restore carved water positions.
     * Only resets positions that are NOT inside the ship's current footprint.
     */
    protected void restoreCarvedWater(ServerLevel world) {
        restoreCarvedWater(world, false);
    }

    /**
     * Restore carved water positions.
     * @param flushAll if true, restore ALL carved positions, including those
     *   inside the ship's current footprint, and skip the dirty-check.
     */
    protected void restoreCarvedWater(ServerLevel world, boolean flushAll) {
        if (carvedWaterPositions.isEmpty()) return;

        // Dirty-check skip (skipped in flushAll mode)
        if (!flushAll) {
            // Same NaN/-1 baseline as in carveWater: the first call never skips.
            double sx = getX(), sy = getY(), sz = getZ();
            if (sx == lastRestoreCarveX && sy == lastRestoreCarveY && sz == lastRestoreCarveZ
                    && heading == lastRestoreCarveHeading
                    && carvedWaterPositions.size() == lastRestoreCarveSize) {
                return;
            }
        }

        // Invert heading rotation to exclude positions inside the ship's current rotated footprint
        float headingDelta = heading - originalHeading;
        float rad = (float) Math.toRadians(headingDelta);
        double cosInv = Math.cos(-rad);
        double sinInv = Math.sin(-rad);

        int shipFloorY = (int) Math.floor(getY());
        Iterator<Map.Entry<BlockPos, BlockState>> iter = carvedWaterPositions.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            BlockPos worldPos = entry.getKey();

            // Skip if this position is inside current ship's local footprint (unless flushing all)
            double cx = worldPos.getX() + 0.5 - getX();
            double cz = worldPos.getZ() + 0.5 - getZ();
            double lx = cx * cosInv - cz * sinInv;
            double lz = cx * sinInv + cz * cosInv;
            BlockPos relPos = new BlockPos(
                (int) Math.floor(lx),
                worldPos.getY() - shipFloorY,
                (int) Math.floor(lz)
            );
            // Cells inside the current hull stay carved and tracked unless flushAll is set.
            if (!flushAll && shipRelativePositions.contains(relPos)) continue;

            // Only restore positions that are currently air or our light
            BlockState current = world.getBlockState(worldPos);
            // Any other content, such as a block placed since or fluid that flowed back, is left
            // alone, but the entry is still dropped below.
            if (current.isAir() || current.is(Blocks.LIGHT)) {
                // Only write if state actually differs (skip redundant air→air writes)
                if (!current.equals(entry.getValue())) {
                    world.setBlock(worldPos, entry.getValue(), 2);
                }
            }
            iter.remove();
        }
        lastRestoreCarveX = getX();
        lastRestoreCarveY = getY();
        lastRestoreCarveZ = getZ();
        lastRestoreCarveHeading = heading;
        // Recorded after the removals, so an unchanged ship with its remaining in-hull entries
        // skips the next call.
        lastRestoreCarveSize = carvedWaterPositions.size();
    }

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
        boolean motionGate = Math.abs(currentSpeed) > LADDER_STATIONARY_SPEED_BPT
                             || Math.abs(verticalVelocity) > LADDER_STATIONARY_VY_BPT;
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
            if (s <= median + FLUID_SURFACE_OUTLIER_MARGIN && s > best) best = s;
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
            latestSyncedHeading = Mth.rotLerp(HEADING_SMOOTHING, latestSyncedHeading, syncedHeading);
        }
    }

    // Tick of the last collision report; starts far in the past.
    private long lastCollisionReportTick = -1000L;

    // --- Collision ---
    protected void reportCollision(ServerLevel world, CollisionHandler.CollisionInfo info) {
        // Only hard obstacles produce sound and messages.
        if (info.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) return;
        // At most one report every 10 game ticks; the initial -1000 lets the first one through.
        if (world.getGameTime() - lastCollisionReportTick < 10) return;
        lastCollisionReportTick = world.getGameTime();

        net.minecraft.core.BlockPos pos = info.hitPos();
        net.minecraft.world.level.block.state.BlockState state = info.hitState();
        if (pos == null || state == null) return;

        MagicDriveMod.LOGGER.debug(
                "[Bonk] ship={} hit {} at {} (canBreakIce={}, iceBreakingTicks={}, currentSpeed={}, waterLevel={})",
                getUUID(), state.getBlock().getDescriptionId(), pos.toShortString(),
                canBreakIce, iceBreakingTicks, String.format("%.3f", currentSpeed), String.format("%.2f", waterLevel));

        SoundEvent bump = state.getSoundType().getBreakSound();
        if (bump != null) {
            world.playSound(null, this, bump, SoundSource.BLOCKS, 3.0f, 0.6f);
        }

        String collisionKey;
        // Blimps use their own message whatever the ship mode.
        if (this instanceof BlimpEntity) collisionKey = "magicdrive.collision.airship";
        else if (shipMode == ShipMode.LAVA) collisionKey = "magicdrive.collision.lava_ship";
        else collisionKey = "magicdrive.collision.sailing_ship";
        Component msg = Component.translatable(collisionKey,
                state.getBlock().getName(), pos.getX(), pos.getY(), pos.getZ());
        for (Entity e : getPassengers()) {
            if (e instanceof ServerPlayer sp) {
                sp.sendSystemMessage(msg, true);
            }
        }
    }

    // --- Stopping ---

    public void beginStopping() {
        // A second call while already stopping would restart the timer and overwrite the start
        // values.
        if (stopping) return;
        stopping = true;
        thrustForward = false;
        stopStartSpeed = currentSpeed;
        verticalVelocity = 0.0;
        aimStopAtNearestQuarter();
        entityData.set(MOVING, false);
        // Transfer active dismount-grace entries to held — solid ship now carries them
        for (Map.Entry<Entity, Integer> entry : dismountGraceEntities.entrySet()) {
            Entity e = entry.getKey();
            if (e.isRemoved()) continue;
            heldEntities.put(e, worldToShipLocal(e.trackingPosition()));
        }
        dismountGraceEntities.clear();
        dismountGracePos.clear();
    }

    /** Restarts the stop timer and turns the stop from the current heading to its nearest quarter. */
    private void aimStopAtNearestQuarter() {
        stopTimer = 0;
        stopStartYaw = heading;
        // Pre-compute target yaw to nearest 90°
        stopTargetYaw = Math.round(heading / 90.0f) * 90.0f;
        stopTargetYaw = ((stopTargetYaw % 360.0f) + 360.0f) % 360.0f;
    }

    protected void tickStopping(ServerLevel world) {
        stopTimer++;

        if (stopTimer <= STOP_DECEL_TICKS) {
            // Phase 1 (ticks 1-10): Bleed off speed, moving forward along current heading
            float progress = stopTimer / (float) STOP_DECEL_TICKS;
            // Tick 1 gives 90% of the starting speed and tick 10 gives 0.
            currentSpeed = Mth.lerp(progress, stopStartSpeed, 0.0f);

            if (stoppedByBumper) {
                currentSpeed = 0.0f;
            } else if (Math.abs(currentSpeed) > 0.005f) {
                float headingRad = (float) Math.toRadians(heading);
                // Heading 0 moves towards +Z and heading 90 towards -X, by currentSpeed blocks per
                // tick.
                double dx = -Math.sin(headingRad) * currentSpeed;
                double dz = Math.cos(headingRad) * currentSpeed;

                Vec3 currentPos = trackingPosition();
                Vec3 nextPos = currentPos.add(dx, 0, dz);

                Set<net.minecraft.core.BlockPos> currentWP = computeCollisionPositions(currentPos);
                Set<net.minecraft.core.BlockPos> nextWP = computeCollisionPositions(nextPos);

                CollisionHandler.CollisionInfo r = CollisionHandler.checkMovement(world, currentWP, nextWP, getFluidBlock());
                if (r.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) {
                    Vec3 prevStopPos = trackingPosition();
                    setPos(nextPos);
                    syncPassengerPositions();
                    // Deck entities are carried by the displacement actually applied, not the
                    // planned one.
                    carryDeckEntities(trackingPosition().subtract(prevStopPos), 0.0f);
                    updateTowedMobPositionsForStopping(world);
                } else {
                    reportCollision(world, r);
                    currentSpeed = 0.0f;
                }
            }
        } else if (stopTimer <= STOP_DECEL_TICKS + STOP_ROTATE_TICKS) {
            // Phase 2 (ticks 11-20): Rotate to the target heading
            verticalVelocity = 0.0;
            float rotateProgress = (stopTimer - STOP_DECEL_TICKS) / (float) STOP_ROTATE_TICKS;
            rotateProgress = smoothStep(rotateProgress);
            // Turns the short way round, so a start of 350 with a target of 0 gives +10, not -350.
            float shortestAngle = shortestAngleDiff(stopStartYaw, stopTargetYaw);
            float newHeading = stopStartYaw + shortestAngle * rotateProgress;
            newHeading = ((newHeading % 360.0f) + 360.0f) % 360.0f;

            // Wrapped change from the previous tick's heading, so a step from 359 to 1 counts as
            // +2. It is what deck entities get rotated by.
            float rotateYawDelta = Mth.wrapDegrees(newHeading - heading);
            heading = newHeading;
            setYRot(heading);
            entityData.set(SYNCED_HEADING, heading);
            syncPassengerPositions();
            if (Math.abs(rotateYawDelta) > 0.001f) {
                carryDeckEntities(Vec3.ZERO, rotateYawDelta);
                updateTowedMobPositionsForStopping(world);
            }
        } else {
            // Phase 3: Snap to grid, nudge off dock if needed, disassemble
            snapToGrid();
            nudgeAwayFromObstacles(world);
            disassembleShip(world);
            // Flags are cleared only after disassembly, so ticks that run until then still go
            // through the stopping path.
            stopping = false;
            stoppedByBumper = false;
        }

        if (ShipTickLogger.isEnabled()) {
            // A null water status is recorded as -1.
            int waterStatusOrdinal = waterStatus == null ? -1 : waterStatus.ordinal();
            ShipTickLogger.record(
                    world.getGameTime(),
                    getX(), getY(), getZ(),
                    getYRot(),
                    currentSpeed, windVariation, 0.97f,
                    thrustForce, reverseThrust,
                    waterStatusOrdinal, waterLevel, draftDepth, false,
                    false, false,
                    false, stopping
            );
        }
    }

    /**
     * Teleports dismounted passengers to their fixed local-space positions.
     */
    private void holdDismountedEntities() {
        // Removed entities are pruned before any teleport.
        heldEntities.entrySet().removeIf(e -> e.getKey().isRemoved());

        ShipPose pose = currentPose();

        for (Map.Entry<Entity, Vec3> entry : heldEntities.entrySet()) {
            Entity entity = entry.getKey();
            Vec3 offset = entry.getValue();

            Vec3 w = pose.toWorld(offset);
            double targetX = w.x;
            // Lifted half a block above the stored local spot.
            double targetY = w.y + 0.5;
            double targetZ = w.z;

            entity.teleportTo(targetX, targetY, targetZ);
            entity.fallDistance = 0;
            // Gravity and physics are off because the position is set each tick.
            entity.setNoGravity(true);
            entity.noPhysics = true;

            // While moving, velocity follows the heading; otherwise it is zeroed.
            if (Math.abs(currentSpeed) > 0.005f) {
                // Match ship movement direction
                float shipYawRad = (float) Math.toRadians(heading);
                entity.setDeltaMovement(
                    -Math.sin(shipYawRad) * currentSpeed,
                    0.0,
                    Math.cos(shipYawRad) * currentSpeed);
                entity.needsSync = true;
                entity.setOnGround(true);
            } else {
                // Zero velocity so they don't drift
                entity.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /** Update towed mob positions during the stopping sequence so they follow the ship's pose. */
    private void updateTowedMobPositionsForStopping(ServerLevel world) {
        if (towedMobOffsets.isEmpty()) return;
        ShipPose pose = currentPose();
        for (Map.Entry<java.util.UUID, Vec3> entry : towedMobOffsets.entrySet()) {
            // Mobs leashed to a fence stay put and do not follow the ship.
            if (leashFenceByMobId.containsKey(entry.getKey())) continue;
            Entity mob = world.getEntity(entry.getKey());
            if (mob == null || mob.isRemoved()) continue;
            Vec3 localOff = entry.getValue();
            Vec3 w = pose.toWorld(localOff);
            mob.setPos(w.x, w.y, w.z);
            mob.needsSync = true;
            // Keep the mob's yaw relative to the ship's heading
            Float origYaw = towedMobOriginalYaw.get(entry.getKey());
            if (origYaw != null) {
                // Keeps the mob's yaw at its original value plus the ship's turn since its
                // original heading.
                float newYaw = origYaw + (getYRot() - getOriginalHeading());
                mob.setYRot(newYaw);
                if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
                    le.setYBodyRot(newYaw);
                    le.setYHeadRot(newYaw);
                }
            }
        }
    }

    /**
     * Snaps X/Z to grid center, Y to nearest integer and heading to nearest 90°.
     */
    private void snapToGrid() {
        double preY = getY();
        // Block centre on X and Z.
        double x = Math.floor(getX()) + 0.5;
        double yRound = Math.round(preY);
        double yFloor = Math.floor(preY);
        double z = Math.floor(getZ()) + 0.5;
        heading = Math.round(heading / 90.0f) * 90.0f;
        heading = ((heading % 360.0f) + 360.0f) % 360.0f;
        setYRot(heading);
        // Fall back to the floored Y if the rounded Y puts the hull inside a solid block.
        setPos(x, yRound, z);
        // The floored Y is only tried when it differs from the rounded one. At Y 64.6 this tries
        // 65, then 64; at 64.3 both are 64 and no check runs.
        if (yRound != yFloor && level() instanceof ServerLevel serverWorld
                && hullIntersectsSolid(serverWorld)) {
            setPos(x, yFloor, z);
        }
    }

    /** True iff any placed hull cell is inside a solid block (not fluid/light/bubble column/barrier). */
    private boolean hullIntersectsSolid(ServerLevel world) {
        // Air, the ship's fluid, light blocks, bubble columns and ship barrier blocks never count
        // as solid.
        for (net.minecraft.core.BlockPos cell : computeCollisionPositions(trackingPosition())) {
            net.minecraft.world.level.block.state.BlockState bs = world.getBlockState(cell);
            if (!bs.isAir()
                    && !bs.is(getFluidBlock())
                    && !bs.is(Blocks.LIGHT)
                    && !bs.is(Blocks.BUBBLE_COLUMN)
                    && !(bs.getBlock() instanceof ShipBarrierBlock)
                    && !(bs.getBlock() instanceof ShipLadderBarrierBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After snap-to-grid, checks if the ship is adjacent to any solid dock blocks.
     * If so, nudges the ship 1 block away from the side with the most contacts,
     * but only when that reduces the number of contacts.
     */
    private void nudgeAwayFromObstacles(ServerLevel world) {
        Set<net.minecraft.core.BlockPos> hullPositions = computeCollisionPositions(trackingPosition());
        // Count how many contacts exist on each side before nudging
        int[] votes = new int[4]; // NORTH(-Z), SOUTH(+Z), WEST(-X), EAST(+X)
        Direction[] cardinals = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
        boolean hasContact = false;

        for (net.minecraft.core.BlockPos hp : hullPositions) {
            for (int d = 0; d < 4; d++) {
                net.minecraft.core.BlockPos adj = hp.relative(cardinals[d]);
                // Neighbours that are themselves hull cells are not contacts.
                if (hullPositions.contains(adj)) continue;
                net.minecraft.world.level.block.state.BlockState adjState = world.getBlockState(adj);
                if (!adjState.isAir()
                        && !adjState.is(getFluidBlock())
                        && !adjState.is(Blocks.BUBBLE_COLUMN)
                        && !adjState.is(Blocks.LIGHT)
                        && !(adjState.getBlock() instanceof ShipBarrierBlock)
                        && !(adjState.getBlock() instanceof ShipLadderBarrierBlock)) {
                    votes[d]++;
                    hasContact = true;
                }
            }
        }

        if (!hasContact) return;

        // Find the side with the most contacts
        int totalContacts = votes[0] + votes[1] + votes[2] + votes[3];
        int maxIdx = 0;
        for (int i = 1; i < 4; i++) {
            // Ties keep the lower index, so NORTH wins a tie over SOUTH, WEST and EAST.
            if (votes[i] > votes[maxIdx]) maxIdx = i;
        }

        // Tentatively nudge and check if it actually reduces contacts
        Direction awayFrom = cardinals[maxIdx].getOpposite();
        Vec3 nudgedPos = trackingPosition().add(awayFrom.getStepX(), 0, awayFrom.getStepZ());
        Set<net.minecraft.core.BlockPos> nudgedHull = computeCollisionPositions(nudgedPos);

        int nudgedContacts = 0;
        for (net.minecraft.core.BlockPos hp : nudgedHull) {
            for (int d = 0; d < 4; d++) {
                net.minecraft.core.BlockPos adj = hp.relative(cardinals[d]);
                if (nudgedHull.contains(adj)) continue;
                net.minecraft.world.level.block.state.BlockState adjState = world.getBlockState(adj);
                if (!adjState.isAir()
                        && !adjState.is(getFluidBlock())
                        && !adjState.is(Blocks.BUBBLE_COLUMN)
                        && !adjState.is(Blocks.LIGHT)
                        && !(adjState.getBlock() instanceof ShipBarrierBlock)
                        && !(adjState.getBlock() instanceof ShipLadderBarrierBlock)) {
                    nudgedContacts++;
                }
            }
        }

        // Moves only on a strict reduction; 5 contacts before and 5 after leaves the ship where it
        // is.
        if (nudgedContacts >= totalContacts) {
            MagicDriveMod.LOGGER.info("Skipped nudge — {} contacts at current pos, {} after nudge {}", totalContacts, nudgedContacts, awayFrom);
            return;
        }

        setPos(nudgedPos.x, nudgedPos.y, nudgedPos.z);
        MagicDriveMod.LOGGER.info("Nudged ship 1 block {} to avoid dock contact ({} contacts on {} side)", awayFrom, votes[maxIdx], cardinals[maxIdx]);
    }

    /**
     * Fast-forwards furnaces, brewing stands and lit campfires of the placed
     * ship by {@code ticks} ticks.
     */
    private void catchupTimedBlockWork(ServerLevel world,
            net.minecraft.core.BlockPos placeOrigin, int quarterTurns, int ticks) {
        for (StoredBlock sb : shipBlocks) {
            net.minecraft.core.BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            net.minecraft.core.BlockPos worldPos = placeOrigin.offset(rel);
            net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(worldPos);
            if (be == null) continue;
            net.minecraft.world.level.block.state.BlockState bs = world.getBlockState(worldPos);
            if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity fbe) {
                // Run serverTick once per missed tick; stop if the block entity is replaced.
                net.minecraft.world.level.block.entity.BlockEntity orig = fbe;
                for (int i = 0; i < ticks; i++) {
                    net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.serverTick(world, worldPos, bs, fbe);
                    // Re-read each tick because serverTick may change the block state, for example
                    // its lit flag.
                    bs = world.getBlockState(worldPos);
                    if (world.getBlockEntity(worldPos) != orig) break;
                }
            } else if (be instanceof net.minecraft.world.level.block.entity.BrewingStandBlockEntity bbe) {
                net.minecraft.world.level.block.entity.BlockEntity orig = bbe;
                for (int i = 0; i < ticks; i++) {
                    net.minecraft.world.level.block.entity.BrewingStandBlockEntity.serverTick(world, worldPos, bs, bbe);
                    bs = world.getBlockState(worldPos);
                    if (world.getBlockEntity(worldPos) != orig) break;
                }
            } else if (be instanceof net.minecraft.world.level.block.entity.CampfireBlockEntity cbe) {
                // Advance cooking times of a lit campfire, stopping 5 ticks short of each total.
                if (!bs.hasProperty(BlockStateProperties.LIT) || !bs.getValue(BlockStateProperties.LIT)) continue;
                int[] times = ((CampfireBlockEntityAccessor) cbe).magicdrive$getCookingTimes();
                int[] totals = ((CampfireBlockEntityAccessor) cbe).magicdrive$getCookingTotalTimes();
                NonNullList<ItemStack> cooking = cbe.getItems();
                boolean changed = false;
                // Bounded by the shortest of the three arrays.
                int n = Math.min(times.length, Math.min(totals.length, cooking.size()));
                for (int i = 0; i < n; i++) {
                    // Empty slots and non-positive totals are left alone.
                    if (cooking.get(i).isEmpty() || totals[i] <= 0) continue;
                    // A total of 600 with a time of 100 and 1000 missed ticks ends at 595.
                    int cap = totals[i] - CAMPFIRE_CATCHUP_MARGIN;
                    if (times[i] < cap) {
                        times[i] = Math.min(times[i] + ticks, cap);
                        changed = true;
                    }
                }
                if (changed) cbe.setChanged();
            }
        }
    }

    private void disassembleShip(ServerLevel world) {
        try {
            disassembleShipInner(world);
        } finally {
            // Runs even if disassembly throws, so the entity is never left behind; the check
            // avoids discarding twice.
            if (!isRemoved()) discard();
        }
    }

    public void forceDisassembleForShutdown(ServerLevel world) {
        disassembleShip(world);
    }

    /**
     * Stops at speed 0 and, like beginStopping, turns to the nearest quarter of the heading; the
     * MOVING flag is left as it is.
     */
    public void stopImmediatelyForShutdown() {
        currentSpeed = 0;
        stopping = true;
        stopStartSpeed = 0;
        aimStopAtNearestQuarter();
    }

    // Set while the ship is being disassembled.
    // Set while the ship is being disassembled; entity collisions are ignored meanwhile.
    private boolean disassembling = false;

    /**
     * Order matters throughout: water and barriers are restored before blocks are placed, bodies
     * are spawned after placement, and the entity is discarded last.
     */
    private void disassembleShipInner(ServerLevel world) {
        // Set first, before any world change, so the flag is already up for every step below.
        disassembling = true;
        closeContainerScreensOfAboardPlayers(world);
        flushCachedBlockEntities(world);
        // Rotation since assembly in quarter turns, normalized to 0-3.
        int quarterTurns = Math.round((heading - originalHeading) / 90.0f);
        // Java's % can be negative. Example: -1 becomes ((-1 % 4) + 4) % 4 = 3, so a left turn
        // counts as three right turns.
        quarterTurns = ((quarterTurns % 4) + 4) % 4;
        // Place the blocks at the ship's current world position.
        BlockPos placeOrigin = BlockPos.containing(trackingPosition());
        DeckWalkerRejoinState.get(world).onShipDisassembled(getUUID(),
                new Vec3(placeOrigin.getX() + 0.5, placeOrigin.getY(), placeOrigin.getZ() + 0.5),
                l -> shipLocalToWorld(l));
        // Positions that the hull occupies again are not restored to water.
        for (StoredBlock sb : shipBlocks) {
            BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            carvedWaterPositions.remove(placeOrigin.offset(rel));
        }
        restoreBarriers(world);
        restoreCarvedWater(world);
        // Iterates a copy because stopRiding changes the passenger list during the loop.
        for (Entity p : new java.util.ArrayList<>(getPassengers()))
            p.stopRiding();
        discardGhastDriveBodies(world);
        ShipAssembler.disassemble(world, shipBlocks, placeOrigin, quarterTurns);
        // Ghast drive and flag blocks get their bodies spawned again after placement.
        for (StoredBlock sb : shipBlocks) {
            // Reads the placed state back from the world. The body is spawned only if that cell
            // still holds the drive block after placement.
            if (sb.blockState().getBlock() == MagicDriveMod.GHAST_DRIVE_BLOCK) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                BlockPos worldPos = placeOrigin.offset(rel);
                BlockState placed = world.getBlockState(worldPos);
                if (placed.getBlock() == MagicDriveMod.GHAST_DRIVE_BLOCK) {
                    GhastDriveBlock.spawnBodyIfMissing(world, worldPos, placed);
                }
            }
        }
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() == MagicDriveMod.FLAG_BLOCK) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                BlockPos worldPos = placeOrigin.offset(rel);
                BlockState placed = world.getBlockState(worldPos);
                if (placed.getBlock() == MagicDriveMod.FLAG_BLOCK) {
                    net.galbenix.mod.block.FlagBlock.spawnBodyIfMissing(world, worldPos);
                }
            }
        }
        // Clear leftover light and barrier blocks around the placed hull.
        AABB localBoxForSweep = this.localCollisionBox;
        // The fallback box uses the rotated positions. The +1 on each max makes every block's full
        // unit cell part of the box.
        if (localBoxForSweep == null && !shipBlocks.isEmpty()) {
            // Derive a sweep box from shipBlocks directly.
            int rMinX = Integer.MAX_VALUE, rMinY = Integer.MAX_VALUE, rMinZ = Integer.MAX_VALUE;
            int rMaxX = Integer.MIN_VALUE, rMaxY = Integer.MIN_VALUE, rMaxZ = Integer.MIN_VALUE;
            for (StoredBlock sb : shipBlocks) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                rMinX = Math.min(rMinX, rel.getX());
                rMaxX = Math.max(rMaxX, rel.getX());
                rMinY = Math.min(rMinY, rel.getY());
                rMaxY = Math.max(rMaxY, rel.getY());
                rMinZ = Math.min(rMinZ, rel.getZ());
                rMaxZ = Math.max(rMaxZ, rel.getZ());
            }
            // Example: blocks at x 0..2 give minX 0 and maxX 3.
            localBoxForSweep = new AABB(rMinX, rMinY, rMinZ, rMaxX + 1, rMaxY + 1, rMaxZ + 1);
            MagicDriveMod.LOGGER.warn(
                    "Disassembly LIGHT sweep: localCollisionBox was null; derived sweep box {} from {} ship blocks",
                    localBoxForSweep, shipBlocks.size());
        }
        if (localBoxForSweep != null) {
            AABB sweepBox = localBoxForSweep
                    .move(placeOrigin.getX(), placeOrigin.getY(), placeOrigin.getZ())
                    .inflate(2.0);
            // Floor of the max, with an inclusive loop. Example: local 0..3 moved to 10 and
            // inflated by 2 gives x 8..15.
            int minX = (int) Math.floor(sweepBox.minX);
            int minY = (int) Math.floor(sweepBox.minY);
            int minZ = (int) Math.floor(sweepBox.minZ);
            int maxX = (int) Math.floor(sweepBox.maxX);
            int maxY = (int) Math.floor(sweepBox.maxY);
            int maxZ = (int) Math.floor(sweepBox.maxZ);
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState bs = world.getBlockState(p);
                        if (bs.is(Blocks.LIGHT)
                                || bs.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock
                                || bs.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                            // Flag 3 is block update plus client sync.
                            world.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
        }
        flushPlacedLights(world);
        releaseForcedChunks(world);
        // Re-spawn captured entities at their ship-relative positions, rotated by the accumulated turns.
        if (!capturedAquatic.isEmpty()) {
            double cx = placeOrigin.getX() + 0.5;
            double cz = placeOrigin.getZ() + 0.5;
            // Same rotation as ShipPose.toWorld. Example: one quarter turn gives cos about 0 and
            // sin 1, so offset (1,0,0) becomes (0,0,1).
            double rotRad = Math.toRadians(quarterTurns * 90.0);
            double cos = Math.cos(rotRad), sin = Math.sin(rotRad);
            for (ShipAssembler.CapturedEntity captured : capturedAquatic) {
                Vec3 off = captured.relativeOffset();
                // Edits a copy so the stored capture tag is left as it was.
                CompoundTag nbt = captured.nbt().copy();
                if (quarterTurns != 0) {
                    if (nbt.getByte("Facing").isPresent()) {
                        // Hanging entities store a 3D direction under "Facing".
                        Direction dir = Direction.from3DDataValue(nbt.getByte("Facing").get());
                        if (dir != null) {
                            if (dir.getAxis().isHorizontal()) {
                                for (int i = 0; i < quarterTurns; i++)
                                    dir = dir.getClockWise();
                                nbt.putByte("Facing", (byte) dir.get3DDataValue());
                            } else {
                                // Floor/ceiling hangings: rotate the item rotation instead,
                                // two steps per quarter turn.
                                Optional<Byte> rotOpt = nbt.getByte("ItemRotation");
                                int rot = rotOpt.isPresent() ? rotOpt.get() : 0;
                                // ItemRotation has 8 steps per full turn, so each quarter turn is
                                // 2 steps. The & 7 wraps negatives. Example: 1 - 2 = -1, which
                                // becomes 7.
                                rot = (rot - quarterTurns * 2) & 7;
                                nbt.putByte("ItemRotation", (byte) rot);
                            }
                        }
                    } else if (nbt.getByte("facing").isPresent()) {
                        // Entities storing a 2D direction under "facing".
                        Direction dir = Direction.from2DDataValue(nbt.getByte("facing").get());
                        for (int i = 0; i < quarterTurns; i++)
                            dir = dir.getClockWise();
                        nbt.putByte("facing", (byte) dir.get2DDataValue());
                    }
                }
                // Block-anchored entities snap to their rotated anchor block; others spawn at their
                // rotated offset. MagicDriveAnchorRel holds the anchor block's ship-relative position.
                int[] anchorRel = nbt.getIntArray("MagicDriveAnchorRel").orElse(null);
                double spawnX, spawnY, spawnZ;
                if (anchorRel != null && anchorRel.length == 3 && nbt.contains("block_pos")) {
                    BlockPos anchor = placeOrigin.offset(
                            ShipAssembler.rotateRelativePos(new BlockPos(anchorRel[0], anchorRel[1], anchorRel[2]), quarterTurns));
                    // block_pos must point at the rotated anchor, or the entity loads attached to
                    // its old block.
                    nbt.putIntArray("block_pos", new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
                    spawnX = anchor.getX() + 0.5;
                    spawnY = anchor.getY() + 0.5;
                    spawnZ = anchor.getZ() + 0.5;
                } else {
                    double rx = off.x * cos - off.z * sin;
                    double rz = off.x * sin + off.z * cos;
                    spawnX = cx + rx;
                    // Y is never rotated, only shifted by the origin.
                    spawnY = placeOrigin.getY() + off.y;
                    spawnZ = cz + rz;
                    if (nbt.contains("block_pos")) {
                        // containing floors each coordinate, so block_pos is the cell holding the
                        // spawn point.
                        BlockPos anchor = BlockPos.containing(spawnX, spawnY, spawnZ);
                        nbt.putIntArray("block_pos", new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
                    }
                }
                // MagicDriveAnchorRel is internal to this mod.
                nbt.remove("MagicDriveAnchorRel");
                net.minecraft.nbt.ListTag posList = new net.minecraft.nbt.ListTag();
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnX));
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnY));
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnZ));
                // Overwrites any stored Pos, so the computed spot always wins.
                nbt.put("Pos", posList);
                // Also loads stacked passengers. A null result, such as an unknown type, is
                // skipped without spawning.
                Entity spawned = EntityType.loadEntityRecursive(nbt, world,
                        new EntitySpawnRequest(EntitySpawnReason.LOAD, false), e -> e);
                if (spawned != null)
                    world.addFreshEntity(spawned);
            }
            capturedAquatic.clear();
        }
        // Catch up timed block work for the ticks spent sailing, capped.
        int catchupTicks = Math.min(sailTicks, MAX_CATCHUP_TICKS);
        if (catchupTicks > 0) {
            catchupTimedBlockWork(world, placeOrigin, quarterTurns, catchupTicks);
        }
        sailTicks = 0;

        // Record moved beds and move player spawns that pointed at them.
        {
            BedSpawnMigrationState mig = BedSpawnMigrationState.get(world);
            Map<BlockPos, BlockPos> oldToNew = new HashMap<>();
            for (StoredBlock sb : shipBlocks) {
                if (!(sb.blockState().getBlock() instanceof BedBlock))
                    continue;
                BlockPos relPos = sb.relativePos();
                // The old position uses the assembly origin and the unrotated offset. The new one
                // uses the current origin and the rotated offset. If they are equal, nothing is
                // recorded.
                BlockPos oldPos = originPos.offset(relPos);
                BlockPos newPos = placeOrigin.offset(ShipAssembler.rotateRelativePos(relPos, quarterTurns));
                if (!oldPos.equals(newPos)) {
                    mig.record(oldPos, newPos);
                    // Immutable copies, because these are used as map keys.
                    oldToNew.put(oldPos.immutable(), newPos.immutable());
                }
            }
            if (!oldToNew.isEmpty()) {
                ResourceKey<Level> dim = world.dimension();
                for (ServerPlayer p : world.getServer().getPlayerList().getPlayers()) {
                    ServerPlayer.RespawnConfig respawn = p.getRespawnConfig();
                    if (respawn == null)
                        continue;
                    LevelData.RespawnData spawnData = respawn.respawnData();
                    if (spawnData == null)
                        continue;
                    if (!dim.equals(spawnData.dimension()))
                        continue; // different dimension
                    // Only a respawn point exactly on a moved bed's old position is migrated.
                    BlockPos newPos = oldToNew.get(spawnData.pos());
                    if (newPos == null)
                        continue; // spawn not at one of the moved beds
                    // Yaw and pitch are reset to 0 for the migrated spawn.
                    LevelData.RespawnData newSpawn = new LevelData.RespawnData(GlobalPos.of(dim, newPos), 0f, 0f);
                    p.setRespawnPosition(new ServerPlayer.RespawnConfig(newSpawn, true), false);
                }
            }
        }
        bedSpawnsByRelPos.clear();

        // Release towed mobs at their offsets, rotated by the accumulated turns.
        if (!towedMobOffsets.isEmpty()) {
            double rotRad = Math.toRadians(quarterTurns * 90.0);
            double cos = Math.cos(rotRad), sin = Math.sin(rotRad);
            // The placed hull's box and cells are only needed for towed happy ghasts and leashed mobs.
            boolean hasTowedGhast = false;
            for (Map.Entry<UUID, Vec3> e : towedMobOffsets.entrySet())
                if (world.getEntity(e.getKey()) instanceof HappyGhast) {
                    hasTowedGhast = true;
                    break;
                }
            // The hull box and cells are computed once and shared by the ghast and leash branches.
            boolean needHullBox = hasTowedGhast || !leashFenceByMobId.isEmpty();
            AABB placedHullBox = null;
            Set<BlockPos> placedHullCells = null;
            if (needHullBox) {
                placedHullBox = computePlacedHullBox(placeOrigin, quarterTurns);
                placedHullCells = computePlacedHullCells(placeOrigin, quarterTurns);
            }
            for (Map.Entry<UUID, Vec3> e : towedMobOffsets.entrySet()) {
                Entity mob = world.getEntity(e.getKey());
                if (mob == null)
                    continue; // not loaded
                Vec3 off = e.getValue();
                double rx = off.x * cos - off.z * sin;
                double rz = off.x * sin + off.z * cos;
                double finalX = placeOrigin.getX() + 0.5 + rx;
                // Towed mobs get +0.5 on Y, unlike captured entities, so they land above the deck
                // surface.
                double finalY = placeOrigin.getY() + off.y + 0.5;
                double finalZ = placeOrigin.getZ() + 0.5 + rz;
                if (mob instanceof HappyGhast) {
                    // Happy ghasts stay where they are, nudged clear of the hull if needed.
                    finalX = mob.getX();
                    finalY = mob.getY();
                    finalZ = mob.getZ();
                    if (placedHullBox != null
                            && shouldNudgeForLanding(mob, finalX, finalY, finalZ, placedHullCells)) {
                        Vec3 nudged = nudgeMobClearOfHull(mob, finalX, finalY, finalZ, placedHullBox);
                        finalX = nudged.x;
                        finalY = nudged.y;
                        finalZ = nudged.z;
                    }
                } else if (leashFenceByMobId.containsKey(e.getKey())) {
                    // Leashed mobs outside the hull keep their Y, get nudged clear of the hull and
                    // lifted clear of the ground.
                    boolean leashedWithinHull = localCollisionBox != null
                            && off.x + 0.5 >= localCollisionBox.minX && off.x + 0.5 <= localCollisionBox.maxX
                            && off.y >= localCollisionBox.minY && off.y <= localCollisionBox.maxY
                            && off.z + 0.5 >= localCollisionBox.minZ && off.z + 0.5 <= localCollisionBox.maxZ;
                    if (!leashedWithinHull) {
                        finalY = mob.getY();
                        if (placedHullBox != null
                                && shouldNudgeForLanding(mob, finalX, finalY, finalZ, placedHullCells)) {
                            Vec3 nudged = nudgeMobClearOfHull(mob, finalX, finalY, finalZ, placedHullBox);
                            finalX = nudged.x;
                            finalY = nudged.y;
                            finalZ = nudged.z;
                        }
                        // Lifting runs after the nudge so the final Y accounts for the nudged X
                        // and Z.
                        finalY = liftClearOfGround(world, mob, finalX, finalY, finalZ);
                    }
                }
                // Clears the towing flags. fallDistance 0 keeps the drop onto the deck from
                // causing damage.
                mob.noPhysics = false;
                mob.setNoGravity(false);
                mob.setPos(finalX, finalY, finalZ);
                mob.needsSync = true;
                mob.fallDistance = 0;
                // Turn the mob by the same quarter turns as the ship.
                Float origYaw = towedMobOriginalYaw.get(e.getKey());
                if (origYaw != null) {
                    // Not normalized, so the result may exceed 360. Example: 300 + 90 gives 390.
                    float finalYaw = origYaw + quarterTurns * 90.0f;
                    mob.setYRot(finalYaw);
                    if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
                        le.setYBodyRot(finalYaw);
                        le.setYHeadRot(finalYaw);
                    }
                }
            }
            // Both towing maps are cleared together once all mobs are handled.
            towedMobOffsets.clear();
            towedMobOriginalYaw.clear();
        }
        // Restore physics on boat passengers that are still loaded.
        if (!boatPassengerUuids.isEmpty()) {
            for (UUID uuid : boatPassengerUuids) {
                Entity p = world.getEntity(uuid);
                if (p != null && !p.isRemoved()) {
                    p.noPhysics = false;
                    p.setNoGravity(false);
                    p.fallDistance = 0;
                }
            }
            boatPassengerUuids.clear();
        }
        // Re-attach leashes to fences at their rotated positions; defer when the mob isn't loaded,
        // drop the lead when the fence is gone.
        if (!leashFenceByMobId.isEmpty()) {
            for (Map.Entry<UUID, BlockPos> e : leashFenceByMobId.entrySet()) {
                BlockPos newFencePos = placeOrigin.offset(
                        ShipAssembler.rotateRelativePos(e.getValue(), quarterTurns));
                Entity mob = world.getEntity(e.getKey());
                // The fence is checked at its rotated position after placement.
                boolean fenceOk = world.getBlockState(newFencePos).is(BlockTags.FENCES);
                if (fenceOk && mob instanceof Leashable leashable) {
                    net.minecraft.world.entity.decoration.LeashFenceKnotEntity knot =
                            net.minecraft.world.entity.decoration.LeashFenceKnotEntity
                                    .getOrCreateKnot(world, newFencePos);
                    leashable.setLeashedTo(knot, true);
                } else if (fenceOk) {
                    // The fence is in place but the mob isn't available yet: retry later.
                    MagicDriveMod.LOGGER.info("Leash restore deferred: mob {} unresolvable at disassembly, fence at {}",
                            e.getKey(), newFencePos);
                    DeferredLeashRestore.queue(world, e.getKey(), newFencePos);
                } else {
                    MagicDriveMod.LOGGER.info("Leash restore: fence missing at {} \u2014 dropping lead item", newFencePos);
                    // The lead item is dropped at the expected fence cell.
                    Block.popResource(world, newFencePos, new ItemStack(Items.LEAD));
                }
            }
            leashFenceByMobId.clear();
        }
        // Release held entities at their world positions.
        ShipPose releasePose = currentPose();
        for (Map.Entry<Entity, Vec3> e : heldEntities.entrySet()) {
            Entity entity = e.getKey();
            if (entity.isRemoved())
                continue;
            Vec3 off = e.getValue();

            Vec3 w = releasePose.toWorld(off);
            double targetX = w.x, targetY = w.y, targetZ = w.z;
            targetY += 0.5; // small hop above deck so the entity clears the block surface
            entity.teleportTo(targetX, targetY, targetZ);
            // Zeroes velocity so the teleported entity doesn't carry ship motion.
            freezeEntityVelocity(entity);
            entity.setNoGravity(false);
            entity.noPhysics = false;
        }
        heldEntities.clear();

        // Dismount remaining passengers at their stored offsets, or where they are if none is stored.
        for (Entity passenger : new java.util.ArrayList<>(getPassengers())) {
            // Passengers with no stored offset stay where they are, with only the 0.5 hop applied.
            Vec3 stored = passengerOffsets.get(passenger.getId());
            double rx = passenger.getX(), ry = passenger.getY(), rz = passenger.getZ();
            if (stored != null) {
                Vec3 w = shipLocalToWorld(stored);
                rx = w.x; ry = w.y; rz = w.z;
            }
            passenger.stopRiding();
            passenger.teleportTo(rx, ry + 0.5, rz);
            passenger.fallDistance = 0;
        }

        // Last step. discard calls remove, which flushes world state on the server.
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // On the server, dismount passengers and flush world state before removal.
        if (!level().isClientSide()) {
            // Iterates a copy because stopRiding changes the passenger list. Passengers that are
            // already removed are skipped.
            for (Entity p : new java.util.ArrayList<>(getPassengers()))
                if (!p.isRemoved()) p.stopRiding();
            // Runs on every server-side removal, including the discard at the end of disassembly.
            flushWorldState((ServerLevel) level());
        }
        // Called last so the dismount and flush run while the entity is still live.
        super.remove(reason);
    }

    /** Undoes every change the ship made to the world and releases all entities it
     *  was holding: cached block entities, barriers, carved water, lights, forced
     *  chunks, ghast drive bodies, deck walkers, dismounting riders, towed mobs and
     *  boat passengers. */
    private void flushWorldState(ServerLevel sw) {
        // Container screens of aboard players are closed before the cached block entities are
        // written back, so no open menu is left on one while it is flushed.
        if (!serverBlockEntityCache.isEmpty()) {
            closeContainerScreensOfAboardPlayers(sw);
            flushCachedBlockEntities(sw);
        }
        if (!barrierPositions.isEmpty()) {
            restoreBarriers(sw);
        }
        if (!ladderBarrierPositions.isEmpty()) {
            restoreLadderBarriers(sw);
        }
        if (!carvedWaterPositions.isEmpty()) {
            restoreCarvedWater(sw, true);
        }
        // Runs on every flush, even when all the tracking maps above are empty.
        sweepLoadTimeOrphans(sw);
        flushPlacedLights(sw);
        if (!forcedChunks.isEmpty()) {
            releaseForcedChunks(sw);
        }
        if (!ghastBodyByRel.isEmpty()) {
            discardGhastDriveBodies(sw);
        }
        // Removed entities are skipped, but every entry is dropped by the clear below.
        for (Entity e : heldEntities.keySet()) {
            if (!e.isRemoved()) {
                e.noPhysics = false;
                e.setNoGravity(false);
            }
        }
        heldEntities.clear();
        if (!deckWalkerLocal.isEmpty()) {
            for (UUID uuid : deckWalkerLocal.keySet()) {
                Entity e = sw.getEntity(uuid);
                if (e instanceof ServerPlayer sp && sp.isNoGravity()) {
                    sp.setNoGravity(false);
                    // Resetting fall distance keeps a player released mid-air from taking fall
                    // damage for the distance covered while weightless.
                    sp.fallDistance = 0.0;
                }
            }
            deckWalkerLocal.clear();
            deckWalkerLastServerY.clear();
            deckWalkerLastBarrierTick.clear();
            deckWalkerBackwardWalkState.clear();
        }
        for (Entity e : dismountGraceEntities.keySet()) {
            if (!e.isRemoved()) {
                e.noPhysics = false;
                e.setNoGravity(false);
            }
        }
        dismountGraceEntities.clear();
        dismountGracePos.clear();
        for (Map.Entry<UUID, Vec3> entry : towedMobOffsets.entrySet()) {
            // The mob may be unloaded or gone, so the lookup can return null.
            Entity mob = sw.getEntity(entry.getKey());
            if (mob != null && !mob.isRemoved()) {
                mob.noPhysics = false;
                mob.setNoGravity(false);
            }
        }
        towedMobOffsets.clear();
        towedMobOriginalYaw.clear();
        for (UUID uuid : boatPassengerUuids) {
            Entity passenger = sw.getEntity(uuid);
            if (passenger != null && !passenger.isRemoved()) {
                passenger.noPhysics = false;
                passenger.setNoGravity(false);
            }
        }
        boatPassengerUuids.clear();
    }

    /** Stores the heading on the server and in the synced entity data. */
    public void setOriginalHeading(float deg) {
        this.originalHeading = deg;
        this.entityData.set(ORIGINAL_HEADING, deg);
    }
    public float getOriginalHeading() {
        // Clients only see the synced value, while the server reads its own field;
        // setOriginalHeading writes both.
        if (this.level().isClientSide()) return this.entityData.get(ORIGINAL_HEADING);
        return originalHeading;
    }

    /** Ships ignore all damage. */
    public boolean hurtServer(ServerLevel world,
                              DamageSource source,
                              float amount) {
        return false;
    }
    /** Layers above the fluid surface that still count as lava collision. */
    private static final int LAVA_OBSTACLE_MARGIN = 2;

    public boolean canBeCollidedWith(Entity other) {
        if (disassembling) return false;
        // Players never collide with the ship entity itself; during disassembly nothing does.
        return !(other instanceof Player);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
        return super.interact(player, hand, hitPos);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        // Use the ship's own collision box instead of the default size-based box.
        AABB box = this.localCollisionBox;
        if (box == null) return super.makeBoundingBox(pos);
        return box.move(pos.x, pos.y, pos.z);
    }

    protected Integer lavaCollisionAboveY() {
        // Example: a fluid surface of 62.4 floors to 62, so lava collision counts from Y 64.
        return (int) Math.floor(getFluidSurfaceY()) + LAVA_OBSTACLE_MARGIN;
    }

    // Lava contact damage: when sustained lava touches the carved interior, the ship
    // drops out of sail mode.
    private int lavaContactTicks = 0;
    // Minimum number of flammable cells in lava at once that counts as contact.
    private static final int LAVA_DROP_CELL_THRESHOLD = 4;
    // Sustained contact before the ship gives up and drops. 5 seconds = 100 ticks.
    private static final int LAVA_DROP_TICKS = 100;
    // Tick cadence for the lava-contact scan.
    private static final int LAVA_CHECK_INTERVAL = 4;

    // How many layers above the lowest carve-scan layer are checked for lava contact.
    private static final int LAVA_CONTACT_BAND = 3;
    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    private static final int PASSENGER_OFFSET_REBROADCAST_INTERVAL = 40; // 2 seconds

    /** Runs the lava contact scan and reports no fluid contact. */
    protected boolean updateFluidInteraction() {
        checkLavaContact();
        return false;
    }

    private void checkLavaContact() {
        if (this.level().isClientSide()) return;
        if (isStopping() || isRemoved() || carveScanByY.isEmpty()) return;
        // The scan runs every 4th tick, and each hit adds 4 to the counter, so it tracks real
        // ticks. 25 scans with contact in a row reach LAVA_DROP_TICKS.
        if (this.tickCount % LAVA_CHECK_INTERVAL != 0) return;
        ServerLevel world = (ServerLevel) this.level();
        // Respect the ship lava damage gamerule. When disabled, also reset the counter
        // so re-enabling mid-flight doesn't immediately drop the ship.
        if (MagicDriveMod.SHIP_LAVA_DAMAGE != null
                && !world.getGameRules().get(MagicDriveMod.SHIP_LAVA_DAMAGE)) {
            lavaContactTicks = 0;
            return;
        }
        // Only count cells near the bottom of the hull: from the lowest carve-scan
        // layer up to LAVA_CONTACT_BAND layers above it.
        int bandFloor = carveScanByY.get(0).getY();
        int bandCeil = bandFloor + LAVA_CONTACT_BAND;
        double cos = rotationCos();
        double sin = rotationSin();
        int flammableSubmerged = 0;
        for (BlockPos rel : carveScanByY) {
            if (rel.getY() > bandCeil) break; // sorted ascending — no more candidates
            // Rotates the ship-local offset by the ship's rotation to get the world offset; Y is
            // not rotated.
            double rotX = rel.getX() * cos - rel.getZ() * sin;
            double rotZ = rel.getX() * sin + rel.getZ() * cos;
            int wx = (int) Math.floor(this.getX() + rotX);
            int wy = (int) Math.floor(this.getY() + rel.getY());
            int wz = (int) Math.floor(this.getZ() + rotZ);
            // A cell is "touching lava" when:
            //  (a) it is a lava block, or
            //  (b) in Lava mode, it's at or below the stored fluid surface Y.
            boolean inLava = world.getBlockState(new BlockPos(wx, wy, wz)).is(Blocks.LAVA)
                    || (getShipMode() == ShipMode.LAVA && fluidSurfaceY != Integer.MIN_VALUE && wy <= fluidSurfaceY);
            if (!inLava) continue;
            // Only count ship blocks that lava can ignite.
            Integer blkIdx = relPosToBlockIndex.get(rel);
            // Carved cells with no stored block are not counted.
            if (blkIdx == null) continue;
            StoredBlock sb = shipBlocks.get(blkIdx);
            if (!sb.blockState().ignitedByLava()) continue;
            if (++flammableSubmerged >= LAVA_DROP_CELL_THRESHOLD) break; // early-out
        }
        if (flammableSubmerged >= LAVA_DROP_CELL_THRESHOLD) {
            lavaContactTicks += LAVA_CHECK_INTERVAL;
            if (lavaContactTicks >= LAVA_DROP_TICKS) {
                MagicDriveMod.LOGGER.debug(
                        "Ship {} sustained lava contact — dropping out of sail mode", this.getUUID());
                beginStopping();
            }
        } else {
            // Decay slowly when no contact so intermittent splashes don't accumulate.
            lavaContactTicks = Math.max(0, lavaContactTicks - LAVA_CHECK_INTERVAL);
        }
    }

    /** Watch for players standing on or close to the deck. Each newly found player
     *  who is on a ship barrier or in the dismount grace window gets their position
     *  stored in ship-local coordinates. */
    protected void detectDeckWalkers() {
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel world)) return;
        if (localCollisionBox == null) return;
        net.minecraft.world.phys.AABB hullWorld = localCollisionBox.move(this.trackingPosition());
        // Horizontal pad around the hull, relative to its larger horizontal extent.
        double horizPad = 0.21 * Math.max(hullWorld.maxX - hullWorld.minX,
                                           hullWorld.maxZ - hullWorld.minZ);
        // Extends 2 blocks above the hull so players standing on top are included.
        net.minecraft.world.phys.AABB carryBox = new net.minecraft.world.phys.AABB(
                hullWorld.minX - horizPad, hullWorld.minY,        hullWorld.minZ - horizPad,
                hullWorld.maxX + horizPad, hullWorld.maxY + 2.0,  hullWorld.maxZ + horizPad);
        for (Entity e : world.getEntities(this, carryBox,
                x -> x instanceof Player && !x.isPassenger() && !heldEntities.containsKey(x))) {
            UUID id = e.getUUID();
            // An existing entry keeps its stored local position; only new players are added.
            if (deckWalkerLocal.containsKey(id)) continue;
            // Players in the dismount grace window are taken regardless of what's under them.
            boolean inGrace = dismountGraceEntities.containsKey(e);
            // Otherwise the player has to actually stand on a ship barrier block.
            boolean onBarrier = isPlayerOnShipBarrier(world, e);
            if (!inGrace && !onBarrier) continue;
            double dx = e.getX() - this.getX();
            double dy = e.getY() - this.getY();
            double dz = e.getZ() - this.getZ();
            // Rotates the world offset into the ship frame using the ship's yaw. The vertical
            // offset is kept as is.
            double yawRad = Math.toRadians(this.getYRot());
            double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
            double lx = dx * cos + dz * sin;
            double lz = -dx * sin + dz * cos;
            deckWalkerLocal.put(id, new Vec3(lx, dy, lz));
            // Stamp on engagement so pruneDeckWalkers' idle timeout starts now.
            deckWalkerLastBarrierTick.put(id, world.getGameTime());
        }
    }

    /** Drop tracked deck-walkers whose players are gone, removed, riding something,
     *  or have been off the ship's barriers (and out of dismount grace) for more
     *  than 40 ticks. Their no-gravity flag is cleared on removal. */
    protected void pruneDeckWalkers() {
        if (deckWalkerLocal.isEmpty()) return;
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel world)) return;
        long now = world.getGameTime();
        deckWalkerLocal.keySet().removeIf(playerId -> {
            Entity e = world.getEntity(playerId);
            boolean gone = e == null || e.isRemoved() || e.isPassenger();
            if (!gone) {
                // Still on the deck if inside the dismount grace window or standing on a
                // barrier block; either one refreshes the idle-timeout stamp.
                boolean inGrace = dismountGraceEntities.containsKey(e);
                boolean onBarrier = isPlayerOnShipBarrier(world, e);
                if (inGrace || onBarrier) {
                    deckWalkerLastBarrierTick.put(playerId, now);
                } else {
                    Long lastTick = deckWalkerLastBarrierTick.get(playerId);
                    // A player with no stamp starts the timeout now instead of being dropped at
                    // once.
                    if (lastTick == null) {
                        deckWalkerLastBarrierTick.put(playerId, now);
                    } else if (now - lastTick > LANDING_GRACE_TICKS) {
                        gone = true;
                    }
                }
            }
            if (gone) {
                if (e instanceof net.minecraft.server.level.ServerPlayer sp && sp.isNoGravity()) {
                    sp.setNoGravity(false);
                    sp.fallDistance = 0f;
                }
                // The deckWalkerLocal entry is removed by removeIf itself, and the companion maps
                // are cleaned here so no entry outlives it.
                deckWalkerLastServerY.remove(playerId);
                deckWalkerLastBarrierTick.remove(playerId);
                deckWalkerBackwardWalkState.remove(playerId);
            }
            return gone;
        });
    }

    /** Lifts a walking deck-walker onto the next barrier step when the step is
     *  higher than the normal step height (more than 0.6, up to 1 block) and the
     *  two cells above it are free. */
    protected void assistStairWalk(ServerLevel world) {
        if (deckWalkerLocal.isEmpty()) return;
        for (UUID id : deckWalkerLocal.keySet()) {
            Entity e = world.getEntity(id);
            // Sneaking players are never lifted.
            if (!(e instanceof ServerPlayer sp) || sp.isRemoved() || sp.isPassenger() || sp.isShiftKeyDown()) continue;
            Vec3 v = sp.getDeltaMovement();
            // Players who are rising or jumping are left alone.
            if (v.y > 0.01) continue;
            double speedSq = v.x * v.x + v.z * v.z;
            // Below 0.0025 squared, horizontal speed is under 0.05 blocks per tick and the player
            // counts as standing.
            if (speedSq < 0.0025) continue;
            BlockPos feetCell = BlockPos.containing(sp.getX(), sp.getY() - 0.01, sp.getZ());
            BlockState feetState = world.getBlockState(feetCell);
            if (!(feetState.getBlock() instanceof ShipBarrierBlock)) continue;
            int feetShape = feetState.getValue(ShipBarrierBlock.Y_SHAPE);
            // Y_SHAPE is in eighths of a block. Only partial heights 1 to 7 take part; other
            // shapes are skipped.
            if (feetShape < 1 || feetShape > 7) continue;
            // Example: shape 4 on a cell at Y 64 gives a top of 64.5.
            double feetTopY = feetCell.getY() + feetShape / 8.0;
            // The player must be standing within 0.175 of that top, not falling past it.
            if (Math.abs(sp.getY() - feetTopY) > 0.175) continue;
            // Probe the cell one block up in the walking direction.
            double speed = Math.sqrt(speedSq);
            double fx = v.x / speed, fz = v.z / speed;
            // The probe point is 0.6 blocks ahead in the walking direction.
            int probeX = (int) Math.floor(sp.getX() + fx * 0.6);
            int probeZ = (int) Math.floor(sp.getZ() + fz * 0.6);
            int probeY = feetCell.getY() + 1;
            // A probe that lands in the player's own column means no step ahead.
            if (probeX == feetCell.getX() && probeZ == feetCell.getZ()) continue;
            BlockState nextState = world.getBlockState(new BlockPos(probeX, probeY, probeZ));
            if (!(nextState.getBlock() instanceof ShipBarrierBlock)) continue;
            int nextShape = nextState.getValue(ShipBarrierBlock.Y_SHAPE);
            if (nextShape < 1 || nextShape > 7) continue;
            double nextTopY = probeY + nextShape / 8.0;
            double rise = nextTopY - feetTopY;
            // Rises up to 0.6 are left to the normal step height. Example: from a top of 64.5 to
            // shape 2 at Y 65 (65.25) is 0.75, which gets lifted.
            if (rise <= 0.6 || rise > 1.0) continue;
            // The two cells above the step must both fit, since a player is two blocks tall.
            if (!isCellPassableForPlayer(world, new BlockPos(probeX, probeY + 1, probeZ), nextTopY)
                    || !isCellPassableForPlayer(world, new BlockPos(probeX, probeY + 2, probeZ), nextTopY)) continue;
            sp.setPos(sp.getX(), sp.getY() + rise, sp.getZ());
            // The client is sent the same rise so its position matches the server's move.
            ServerPlayNetworking.send(sp, new DeckWalkerNudgePayload(0.0, rise, 0.0, 0.0F, false));
            // Keep the tracked local position and last server Y in step with the lift.
            Vec3 local = deckWalkerLocal.get(id);
            if (local != null) {
                deckWalkerLocal.put(id, new Vec3(local.x, local.y + rise, local.z));
            }
            Double lastY = deckWalkerLastServerY.get(id);
            if (lastY != null) {
                deckWalkerLastServerY.put(id, lastY + rise);
            }
        }
    }

    /** Whether a player whose feet are at {@code feetTopY} fits into the given cell. */
    private boolean isCellPassableForPlayer(ServerLevel world, BlockPos cell, double feetTopY) {
        BlockState s = world.getBlockState(cell);
        if (s.isAir()) return true;
        // Light blocks, fluids and ladder barriers have no solid collision for a player here.
        if (s.is(Blocks.LIGHT)) return true;
        if (s.is(Blocks.WATER) || s.is(Blocks.LAVA) || s.is(Blocks.BUBBLE_COLUMN)) return true;
        if (s.getBlock() instanceof ShipLadderBarrierBlock) return true;
        if (s.getBlock() instanceof ShipBarrierBlock) {
            int shape = s.getValue(ShipBarrierBlock.Y_SHAPE);
            if (shape == 0) return true;
            if (shape >= 1 && shape <= 7) {
                // A partial barrier is passable if its top doesn't rise above the feet.
                return cell.getY() + shape / 8.0 <= feetTopY + 0.001;
            }
            // Full-height or other barrier shapes block the player.
            return false;
        }
        return s.getCollisionShape(world, cell).isEmpty();
    }

    /** Samples the corners, edge midpoints and centre of the entity's footprint just
     *  below its feet for a ship barrier block. */
    private boolean isPlayerOnShipBarrier(ServerLevel world, Entity e) {
        AABB bb = e.getBoundingBox();
        // Sampling 0.01 below the feet hits the block being stood on, not the empty cell at foot
        // level.
        double feetY = e.getY() - 0.01;
        double cx = (bb.minX + bb.maxX) * 0.5;
        double cz = (bb.minZ + bb.maxZ) * 0.5;
        // Corners, edge midpoints and centre give 9 sample points, so a player standing near a
        // barrier edge still counts.
        double[] xs = {bb.minX, cx, bb.maxX};
        double[] zs = {bb.minZ, cz, bb.maxZ};
        for (double x : xs) {
            for (double z : zs) {
                BlockPos pos = BlockPos.containing(x, feetY, z);
                if (world.getBlockState(pos).getBlock() instanceof ShipBarrierBlock) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Facing of a ship ladder at the feet or body cell of the given ship-local
     *  position, or null if there is none. */
    private Direction climbingLadderFacing(double localX, double localY, double localZ) {
        int rx = (int) Math.floor(localX);
        int rz = (int) Math.floor(localZ);
        int feetY = (int) Math.floor(localY);
        // Checks the feet cell and the cell above it, so a ladder at body height is also found.
        for (int ry = feetY; ry <= feetY + 1; ry++) {
            Integer idx = relPosToBlockIndex.get(new BlockPos(rx, ry, rz));
            if (idx != null) {
                BlockState bs = shipBlocks.get(idx).blockState();
                if (bs.is(Blocks.LADDER)) {
                    return bs.getValue(BlockStateProperties.HORIZONTAL_FACING);
                }
            }
        }
        return null;
    }

    /**
     * Moves entities on the deck along with the ship's translation and yaw change.
     * Mobs standing on ship blocks are registered as towed mobs; players are tracked as deck
     * walkers and nudged toward their deck anchor; other entities are moved directly.
     */
    protected void carryDeckEntities(Vec3 delta, float yawDeltaDeg) {
        // Below 0.001 blocks of translation (squared length under 1e-6) and 0.001° of turn,
        // nothing is carried, so deck-walker anchors and backward-walk counters are not advanced
        // on such ticks.
        if (delta.lengthSqr() < 1e-6 && Math.abs(yawDeltaDeg) < 0.001f) return;
        AABB hullWorld = localCollisionBox.move(trackingPosition());
        // Search box: hull widened by 21% of its long horizontal axis, floored at the hull bottom
        // or just above the water, and reaching 2 blocks above the hull top.
        double towFloorY = Math.max(hullWorld.minY, waterLevel + 0.01);
        // The pad scales with the longer horizontal side: a hull 10 long and 4 wide gets 2.1 added
        // on every horizontal side.
        double horizPad = 0.21 * Math.max(hullWorld.maxX - hullWorld.minX, hullWorld.maxZ - hullWorld.minZ);
        AABB carryBox = new AABB(
            hullWorld.minX - horizPad, towFloorY,        hullWorld.minZ - horizPad,
            hullWorld.maxX + horizPad, hullWorld.maxY + 2.0, hullWorld.maxZ + horizPad
        );
        // Passengers, other ships, vehicles and held entities are left out because they are
        // positioned elsewhere; moving them here too would move them twice.
        List<Entity> onDeck = level().getEntities(this, carryBox, e ->
            !e.isPassenger() && !(e instanceof ShipEntity) && !(e instanceof VehicleEntity)
            && !heldEntities.containsKey(e)
        );
        double yawRad = Math.toRadians(yawDeltaDeg);
        double cosY = Math.cos(yawRad), sinY = Math.sin(yawRad);
        // shipRelativePositions and ladder checks use the original-heading frame.
        double origHeadRad = Math.toRadians(getOriginalHeading());
        double cosOH = Math.cos(origHeadRad), sinOH = Math.sin(origHeadRad);
        // Ship position before this tick's translation; rotation happens about it in the XZ plane.
        double pivotX = getX() - delta.x;
        double pivotZ = getZ() - delta.z;

        for (Entity e : onDeck) {
            // Untracked mobs inside the hull that stand on a ship block become towed mobs.
            if (e instanceof LivingEntity && !(e instanceof Player) && !towedMobOffsets.containsKey(e.getUUID())) {
                // A mob is only picked up when its feet are inside the hull's XZ footprint; on a
                // blimp it must also stand no more than 0.1 below the hull top.
                if (e.getX() < hullWorld.minX || e.getX() > hullWorld.maxX
                 || e.getZ() < hullWorld.minZ || e.getZ() > hullWorld.maxZ
                 || (this instanceof BlimpEntity && e.getY() < hullWorld.maxY - 0.1)) continue;
                // Sampling 0.05 below the feet lands inside the block the mob stands on, not the
                // air cell its feet occupy.
                Vec3 localUnder = worldToShipLocal(new Vec3(e.getX(), e.getY() - 0.05, e.getZ()));
                BlockPos relUnder = new BlockPos((int)Math.floor(localUnder.x),
                                                (int)Math.floor(localUnder.y),
                                                (int)Math.floor(localUnder.z));
                if (!shipRelativePositions.contains(relUnder)) continue;
                // The offset between tracking positions is added to the ship position before
                // converting, so the stored local offset is relative to the same origin
                // currentPose uses.
                Vec3 worldOff = e.trackingPosition().subtract(this.trackingPosition());
                Vec3 localOffset = currentPose()
                        .toLocal(new Vec3(getX() + worldOff.x, getY() + worldOff.y, getZ() + worldOff.z));
                addTowedMob(e, localOffset);
                continue;
            }

            // Already towed mobs are not carried here.
            if (e instanceof LivingEntity && !(e instanceof Player)) continue;

            double newX = e.getX() + delta.x;
            double newY = e.getY() + delta.y;
            double newZ = e.getZ() + delta.z;

            // Rotate about the ship position by the yaw change.
            if (Math.abs(yawDeltaDeg) > 0.001f) {
                // This is a plain 2D rotation about the ship's post-translation position. At a 90°
                // turn, dx = 1, dz = 0 becomes rotX = 0, rotZ = 1.
                double dx = newX - (pivotX + delta.x);
                double dz = newZ - (pivotZ + delta.z);
                double rotX = dx * cosY - dz * sinY;
                double rotZ = dx * sinY + dz * cosY;
                newX = pivotX + delta.x + rotX;
                newZ = pivotZ + delta.z + rotZ;
            }

            if (e instanceof Player p) {
                // First contact requires the player to be on the ground above a ship block.
                boolean hasAnchor = deckWalkerLocal.containsKey(p.getUUID());
                if (!hasAnchor && !p.onGround()) continue;
                if (!hasAnchor) {
                    Vec3 local = worldToShipLocal(new Vec3(p.getX(), p.getY() - 0.05, p.getZ()));
                    BlockPos relUnder = new BlockPos((int)Math.floor(local.x), (int)Math.floor(local.y), (int)Math.floor(local.z));
                    if (!shipRelativePositions.contains(relUnder)) continue;
                }

                // Player's local position, computed with the yaw from before this tick's rotation.
                float alphaBefore = (float)Math.toRadians(getYRot() - yawDeltaDeg);
                double cosB = Math.cos(alphaBefore), sinB = Math.sin(alphaBefore);
                double wx = e.getX() - pivotX, wz = e.getZ() - pivotZ;
                // This is the inverse of the rotation used for worldX/worldZ below, so an
                // unchanged local anchor maps back to the same deck spot.
                double localXActual = wx * cosB + wz * sinB;
                double localZActual = -wx * sinB + wz * cosB;
                // The player's height is measured against the ship's Y before this tick's rise or
                // fall, matching where the player stood relative to the deck.
                double preShipY = getY() - delta.y;
                double localYFromPlayer = e.getY() - preShipY;

                double localX, localZ;
                Vec3 storedXZ = deckWalkerLocal.get(p.getUUID());
                if (storedXZ == null) {
                    // First contact: accept actuals.
                    localX = localXActual;
                    localZ = localZActual;
                } else {
                    // Both components are the player's own walking since the last stored anchor.
                    // Movement below 0.005 per tick counts as standing still.
                    double walkDX = localXActual - storedXZ.x;  // per-tick player displacement
                    double walkDZ = localZActual - storedXZ.z;
                    // Positive local Z counts as forward. Any X movement counts as sideways, and
                    // those are always accepted.
                    boolean isForwardOrSideways = walkDZ > DECK_WALKER_WALK_FORWARD_NOISE || Math.abs(walkDX) > DECK_WALKER_WALK_FORWARD_NOISE;
                    boolean isBackward          = walkDZ < -DECK_WALKER_WALK_FORWARD_NOISE;
                    BackwardWalkState bws = deckWalkerBackwardWalkState.computeIfAbsent(
                            p.getUUID(), uuid -> new BackwardWalkState());
                    if (isBackward) {
                        bws.consecutiveBackwardTicks++;
                        bws.consecutiveNonBackwardTicks = 0;
                        // Two backward ticks are needed, so a single backward jitter is ignored
                        // and the player keeps the stored position.
                        if (!bws.walkingActive && bws.consecutiveBackwardTicks >= DECK_WALKER_BACKWARD_PRESS_TICKS) {
                            bws.walkingActive = true;
                            bws.budget = DECK_WALKER_BACKWARD_BUDGET_MAX;
                        }
                    } else {
                        bws.consecutiveNonBackwardTicks++;
                        bws.consecutiveBackwardTicks = 0;
                        if (bws.walkingActive && bws.consecutiveNonBackwardTicks >= 2) {
                            bws.walkingActive = false;
                        }
                    }

                    if (isForwardOrSideways) {
                        localX = localXActual;
                        localZ = localZActual;
                    } else if (isBackward && bws.walkingActive && bws.budget > 0.0) {
                        // Backward walk in progress with budget left.
                        localX = localXActual;
                        localZ = localZActual;
                        // The budget drops by the backward distance each tick. At 0.3 per tick,
                        // 1.0 lasts four ticks, after which the player is held until the walk ends
                        // and a new one starts.
                        bws.budget = Math.max(0.0, bws.budget - Math.abs(walkDZ));
                    } else {
                        // Stationary, not yet gated, or budget exhausted: keep the previous position.
                        localX = storedXZ.x;
                        localZ = storedXZ.z;
                    }
                }

                // On a ladder, snap to the block center along the ladder's axis.
                Direction ladderFacing = climbingLadderFacing(
                    localXActual*cosOH - localZActual*sinOH,
                    localYFromPlayer,
                    localXActual*sinOH + localZActual*cosOH
                );
                if (ladderFacing != null) {
                    Direction.Axis pinAxis = ladderFacing.getAxis();
                    // Ladder facing is in the original-heading frame; swap axes when that frame
                    // is turned sideways.
                    if (Math.abs(sinOH) > 0.5) {
                        pinAxis = pinAxis == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
                    }
                    if (pinAxis == Direction.Axis.Z) {
                        // The coordinate snaps to the centre of its block: 2.7 becomes 2.5, and
                        // -0.3 becomes -0.5.
                        localZ = Math.floor(localZActual) + 0.5;
                    } else if (pinAxis == Direction.Axis.X) {
                        localX = Math.floor(localXActual) + 0.5;
                    }
                }

                // Rescan for the deck surface on first contact or when the player's Y has moved
                // more than 0.4 up or 0.6 down from the stored deck Y.
                Vec3 stored = storedXZ;
                // On first contact dy stays 0.0, but needsScan is already true.
                double dy = localYFromPlayer - (stored == null ? 0.0 : stored.y);
                boolean needsScan = stored == null || dy > 0.4 || dy < -0.6;
                double storedLocalY;
                if (needsScan) {
                    // Search in the original-heading frame, where shipRelativePositions are stored.
                    int relXSearch = (int)Math.floor(localX*cosOH - localZ*sinOH);
                    int relZSearch = (int)Math.floor(localX*sinOH + localZ*cosOH);
                    // The scan covers 11 layers, from 0.5 above the feet rounded down to 10 below
                    // that.
                    int searchYStart = (int)Math.floor(localYFromPlayer + 0.5);
                    int searchYEnd = searchYStart - 10;

                    int foundDeckRelY = Integer.MIN_VALUE;
                    BlockState foundDeckState = null;
                    // Highest block downward whose walkable top is no more than 0.5 above the feet.
                    for (int sy = searchYStart; sy >= searchYEnd; sy--) {
                        BlockPos rel = new BlockPos(relXSearch, sy, relZSearch);
                        Integer idx = relPosToBlockIndex.get(rel);
                        if (idx == null) continue;
                        BlockState bs = shipBlocks.get(idx).blockState();
                        // Only blocks that qualify for a barrier count as deck surface; other
                        // non-air blocks are passed over.
                        if (bs.isAir() || !ShipEntity.needsBarrier(bs)) continue;
                        double blockTop = sy + ShipEntity.walkableTopOffset(bs);
                        // With the feet at local Y 1.0, a block at sy = 1 with a walkable top
                        // offset of 0.5 reaches 1.5 and is accepted; anything higher is stepped
                        // over.
                        if (blockTop > localYFromPlayer + 0.5) continue;
                        foundDeckRelY = sy;
                        foundDeckState = bs;
                        break;
                    }
                    if (foundDeckRelY != Integer.MIN_VALUE) {
                        storedLocalY = foundDeckRelY + ShipEntity.walkableTopOffset(foundDeckState);
                    } else if (stored != null) {
                        storedLocalY = stored.y;  // no deck found — hold last Y
                    } else if (p.onGround()) {
                        // With no deck found and the player on the ground, the deck height snaps
                        // to the nearest whole block.
                        storedLocalY = Math.round(localYFromPlayer);
                    } else {
                        storedLocalY = localYFromPlayer;
                    }
                } else {
                    storedLocalY = stored.y;
                }
                deckWalkerLocal.put(p.getUUID(), new Vec3(localX, storedLocalY, localZ));

                float alphaAfter = (float)Math.toRadians(getYRot());
                double cosA = Math.cos(alphaAfter), sinA = Math.sin(alphaAfter);
                double worldX = getX() + localX*cosA - localZ*sinA;
                double worldZ = getZ() + localX*sinA + localZ*cosA;
                // The target stands 0.125 above the deck top. Only the first-contact Y nudge aims
                // at this height; later Y nudges aim at the deck top itself.
                double worldY = getY() + storedLocalY + DECK_WALKER_LIFT;
                float playerTargetYaw = p.getYRot();

                if (Math.abs(yawDeltaDeg) > 0.001f) {
                    playerTargetYaw += yawDeltaDeg;
                    p.setYHeadRot(p.getYHeadRot() + yawDeltaDeg);
                    p.setYBodyRot(p.getVisualRotationYInDegrees() + yawDeltaDeg);
                }

                // Move the server player toward the target and send the same nudge to the client.
                if (p instanceof ServerPlayer spe && tickCount % DECK_WALKER_TELEPORT_PERIOD == 0) {
                    double dx = worldX - e.getX();
                    double dz = worldZ - e.getZ();
                    // Adding 15% of the ship's own translation leads the player slightly in the
                    // direction of travel.
                    dx += delta.x * DECK_WALKER_FORWARD_BIAS;
                    dz += delta.z * DECK_WALKER_FORWARD_BIAS;
                    // The per-axis step is capped at twice the ship's movement on that axis, but
                    // never below 0.5: delta.x 0.4 gives a cap of 0.8, delta.x 0.1 gives 0.5.
                    double dxCap = Math.max(0.5, Math.abs(delta.x) * 2.0 * 1.0);
                    double dzCap = Math.max(0.5, Math.abs(delta.z) * 2.0 * 1.0);
                    dx = Math.max(-dxCap, Math.min(dxCap, dx));
                    dz = Math.max(-dzCap, Math.min(dzCap, dz));

                    // Vertical nudge is never negative.
                    Double prevServerY = deckWalkerLastServerY.get(p.getUUID());
                    double dyPacket;
                    if (prevServerY == null) {
                        // First contact: close the full gap to the target Y.
                        double ySinkDelta = worldY - e.getY();
                        // Negative gaps are clamped to zero, so the player is only ever lifted;
                        // the nudge never lowers them.
                        dyPacket = Math.max(0.0, ySinkDelta);
                    } else {
                        // Afterwards: move up to the deck top, capped at max(0.5, 4×|delta.y|).
                        double deckTopY = getY() + storedLocalY;
                        // If the ship rises 0.2 in a tick, the player may be lifted up to 0.8 that
                        // tick.
                        double dyCap = Math.max(0.5, Math.abs(delta.y) * 4.0);
                        dyPacket = Math.max(0.0, Math.min(deckTopY - e.getY(), dyCap));
                    }
                    // The value stored includes the 0.125 lift. Only its presence is checked
                    // above, which separates first contact from later ticks.
                    deckWalkerLastServerY.put(p.getUUID(), worldY);
                    // Yaw is only sent when the ship's yaw actually changed.
                    float yawNudge = Math.abs(yawDeltaDeg) > 0.001f ? yawDeltaDeg : 0.0f;
                    boolean deckDebug = level() instanceof ServerLevel ddsw
                        && ((MagicDriveMod.DEBUG_DECK_WALKER != null && ddsw.getGameRules().get(MagicDriveMod.DEBUG_DECK_WALKER))
                         || (MagicDriveMod.DEBUG_BUOYANCY != null && ddsw.getGameRules().get(MagicDriveMod.DEBUG_BUOYANCY)));
                    // Send only when some channel is nonzero.
                    if (Math.abs(dx) > 0.0001 || Math.abs(dyPacket) > 0.0001 || Math.abs(dz) > 0.0001 || Math.abs(yawNudge) > 0.001f) {
                        // The server position is moved by exactly the amounts sent in the payload,
                        // so server and client receive the same step.
                        spe.setPos(spe.getX() + dx, spe.getY() + dyPacket, spe.getZ() + dz);
                        ServerPlayNetworking.send(spe,
                            new DeckWalkerNudgePayload(dx, dyPacket, dz, yawNudge, deckDebug));
                    }

                    if (deckDebug && level() instanceof ServerLevel dsw) {
                        MagicDriveMod.LOGGER.info("[DeckWalkerY] shipY={} preShipY={} "
                                + "deltaY={} playerY_after={} storedLocalY={} localYFromPlayer={} "
                                + "worldY={} prevServerY={} dyPacket={} onGround={} noGravity={}",
                                String.format("%.4f", getY()), String.format("%.4f", preShipY),
                                String.format("%.4f", delta.y), String.format("%.4f", e.getY()),
                                String.format("%.4f", storedLocalY),
                                String.format("%.4f", localYFromPlayer),
                                String.format("%.4f", worldY),
                                prevServerY == null ? "null" : String.format("%.4f", prevServerY),
                                String.format("%.4f", dyPacket),
                                e.onGround(), spe.isNoGravity());
                        MagicDriveMod.LOGGER.info("[DeckWalkerX] svrTick={} wallMs={} deltaX={} deltaZ={} "
                                + "eGetX={} dx={} dz={} spePostX={} spePostZ={} shipX={}",
                                dsw.getGameTime(), System.currentTimeMillis(),
                                String.format("%.4f", delta.x), String.format("%.4f", delta.z),
                                String.format("%.4f", e.getX()), String.format("%.4f", dx),
                                String.format("%.4f", dz),
                                String.format("%.4f", spe.getX()), String.format("%.4f", spe.getZ()),
                                String.format("%.4f", getX()));
                    }
                }
                continue;
            }

            // Non-living entities, such as dropped items, are moved straight to the translated and
            // rotated position. needsSync marks the change for sending to clients.
            e.setPos(newX, newY, newZ);
            e.setDeltaMovement(e.getDeltaMovement());
            e.needsSync = true;
        }
    }

    /** Any entity may mount. */
    protected boolean canAddPassenger(Entity passenger) { return true; }

    /**
     * Records the passenger's seat as a ship-local offset on the server and sends it to every
     * player tracking the ship.
     */
    @Override
    protected void addPassenger(Entity passenger) {
        // This is captured before super.addPassenger, so it reflects where the passenger stood
        // when mounting.
        Vec3 worldOffset = passenger.trackingPosition().subtract(this.trackingPosition());
        super.addPassenger(passenger);
        if (level().isClientSide()) return;

        Vec3 localOffset;
        // A passenger more than 100 blocks away gets a default offset above the ship center.
        if (worldOffset.lengthSqr() > 10000.0) {
            localOffset = new Vec3(0, 1, 0);
        } else {
            localOffset = worldToShipLocal(passenger.trackingPosition());
        }
        passengerOffsets.put(passenger.getId(), localOffset);
        // Clients only know the seat from this payload. Until it arrives, positionRider uses the
        // (0, 1, 0) fallback.
        broadcastPassengerOffset(passenger.getId(), localOffset);
        MagicDriveMod.LOGGER.debug("[Passenger] Mount passenger {} (id={}) on ship {} at offset {}",
                passenger.getName().getString(), passenger.getId(), getId(), localOffset);
    }

    /**
     * Sends the seat offset to each player tracking this ship. It does nothing on the client.
     */
    private void broadcastPassengerOffset(int passengerId, Vec3 localOffset) {
        if (level().isClientSide()) return;
        var payload = new PassengerOffsetPayload(getId(), passengerId, localOffset.x, localOffset.y, localOffset.z);
        for (ServerPlayer p : PlayerLookup.tracking(this)) {
            ServerPlayNetworking.send(p, payload);
        }
    }

    /**
     * Client-side handler for PassengerOffsetPayload — stores the seat offset
     * so positionRider uses it instead of the fallback.
     */
    public void setPassengerOffsetClient(int passengerEntityId, Vec3 offset) {
        passengerOffsets.put(passengerEntityId, offset);
        MagicDriveMod.LOGGER.debug("[Passenger/client] Received offset for passenger id={}: {}", passengerEntityId, offset);
    }

    // Dismounts at the stored seat offset, 0.5 above it in world Y.
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 mountOffset = passengerOffsets.get(passenger.getId());
        // A client that has not yet received the offset falls back to the default dismount
        // location.
        if (mountOffset != null) {
            Vec3 w = shipLocalToWorld(mountOffset);
            return new Vec3(w.x, w.y + 0.5, w.z);
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /**
     * Restores barriers around the seat, clears per-passenger state and, on the server outside
     * portal transit, places the passenger on deck at the seat.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        // Read the seat offset before the passenger's entries are cleared below.
        Vec3 mountOffset = passengerOffsets.get(passenger.getId());
        // Each barrier entry in range is removed from the map even when its block is no longer a
        // ShipBarrierBlock; such a block is left as it is.
        if (!level().isClientSide() && mountOffset != null && !barrierPositions.isEmpty()) {
            // Restore barriers placed around the seat: 3×3 horizontally, from 1 below to 3 above.
            Vec3 w = shipLocalToWorld(mountOffset);
            BlockPos dismountBlock = BlockPos.containing(w.x, w.y, w.z);
            ServerLevel world = (ServerLevel) level();
            for (int dy = -1; dy <= 3; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos bp = dismountBlock.offset(dx, dy, dz);
                        BlockState orig = barrierPositions.remove(bp);
                        if (orig == null) continue;  // not a barrier we placed
                        // Only restore while our barrier block is still there.
                        if (world.getBlockState(bp).getBlock() instanceof ShipBarrierBlock) {
                            // Flag 2 sends the change to clients without notifying neighbouring
                            // blocks.
                            world.setBlock(bp, orig, 2);
                        }
                    }
                }
            }
        }

        super.removePassenger(passenger);

        if (!level().isClientSide()) {
            // Clearing the deck-walker entries makes the next deck contact a first contact again,
            // with a fresh deck scan and full Y catch-up.
            passengerOffsets.remove(passenger.getId());
            passengerLookAroundTick.remove(passenger.getId());
            deckWalkerLocal.remove(passenger.getUUID());
            deckWalkerLastServerY.remove(passenger.getUUID());
            deckWalkerLastBarrierTick.remove(passenger.getUUID());
            deckWalkerBackwardWalkState.remove(passenger.getUUID());
        }

        if (level().isClientSide() || isRemoved()) {
            return;
        }
        // During portal transit, driver handling and deck placement are both skipped.
        if (inPortalTransit) {
            return;
        }
        if (passenger instanceof Player && passenger.getUUID().equals(driverUuid)) {
            onDriverDismounted();
        }

        if (mountOffset != null) {
            // Place the passenger on the deck at the seat.
            Vec3 w = shipLocalToWorld(mountOffset);
            double deckX = w.x, deckY = w.y + 0.5, deckZ = w.z;
            passenger.setPos(deckX, deckY, deckZ);
            if (passenger instanceof ServerPlayer spe) {
                spe.teleportTo(deckX, deckY, deckZ);
            }
            // Give the passenger the ship's forward velocity.
            double vx = -Math.sin(Math.toRadians(heading)) * currentSpeed;
            double vz =  Math.cos(Math.toRadians(heading)) * currentSpeed;
            passenger.setDeltaMovement(vx, 0, vz);
            passenger.needsSync = true;
            passenger.fallDistance = 0;
            passenger.setOnGround(true);
            // Gravity and physics stay off after this. Held and grace entries keep tracking the
            // entity from here on.
            passenger.setNoGravity(true);
            passenger.noPhysics = true;

            if (stopping) {
                heldEntities.put(passenger, mountOffset);
            } else if (isRemoved()) {
                // Ship is gone: restore physics and gravity right away.
                passenger.noPhysics = false;
                passenger.setNoGravity(false);
            } else {
                // Normal dismount: start a 3-tick grace period.
                dismountGraceEntities.put(passenger, DISMOUNT_GRACE_TICKS);
                dismountGracePos.put(passenger, mountOffset);
            }
        }
    }

    // Passengers are positioned by positionRider instead.
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scaleFactor) {
        // Returning zero keeps the base attachment point from adding its own offset; positionRider
        // places riders.
        return Vec3.ZERO;
    }

    /**
     * Positions each rider at its stored local-space seat offset transformed through the
     * ship's current pose, 0.5 below the seat in world Y. Falls back to (0, 1, 0) when no
     * offset is stored.
     */
    protected void positionRider(Entity passenger, Entity.MoveFunction positionUpdater) {
        if (!this.hasPassenger(passenger)) {
            if (level().isClientSide() && tickCount % 40 == 0) {
                MagicDriveMod.LOGGER.debug("[Passenger/client] updatePassengerPosition called for non-passenger {} on ship {}",
                        passenger.getId(), getId());
            }
            return;
        }
        // The fallback puts a rider 1 above the ship origin, before the 0.5 drop below.
        Vec3 offset = passengerOffsets.getOrDefault(passenger.getId(), new Vec3(0, 1.0, 0));
        if (level().isClientSide() && tickCount % 40 == 0) {
            MagicDriveMod.LOGGER.debug("[Passenger/client] update {} on ship {} at shipPos=({},{},{}) offset={}",
                    passenger.getId(), getId(), getX(), getY(), getZ(), offset);
        }
        Vec3 w = shipLocalToWorld(offset);
        // Riders sit 0.5 below the seat point, while dismounting places them 0.5 above it, a rise
        // of 1.0.
        positionUpdater.accept(passenger, w.x, w.y - 0.5, w.z);
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    /** Overload without ascend/descend state. */
    public void setInput(boolean forward, boolean back, boolean left, boolean right) {
        setInput(forward, back, left, right, false, false);
    }

    /**
     * Each call replaces all six held controls at once, so any control passed as false is
     * released.
     */
    public void setInput(boolean forward, boolean back,
                         boolean left, boolean right,
                         boolean ascend, boolean descend) {
        this.inputForward = forward;
        this.inputBack = back;
        this.inputLeft = left;
        this.inputRight = right;
        this.inputAscend = ascend;
        this.inputDescend = descend;
    }

    // ---- Save / Load ----

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        // passengerOffsets is never saved, so it starts empty after every load.
        passengerOffsets.clear();
        heading = view.getFloatOr("Heading", 0f);
        originalHeading = view.getFloatOr("OriginalHeading", 0f);
        // Only the server writes the synced heading values. Clients receive them through entity
        // data and do not set them from their own copy of the save.
        if (!level().isClientSide()) {
            entityData.set(ORIGINAL_HEADING, originalHeading);
            entityData.set(SYNCED_HEADING, heading);
        }
        currentSpeed = view.getFloatOr("CurrentSpeed", 0f);
        verticalVelocity = view.getDoubleOr("VerticalVelocity", 0.0);
        draftDepth = view.getDoubleOr("DraftDepth", 1.0);
        // Zero or negative saved drafts reset to 1.0, the same value a save without the key gets.
        if (draftDepth <= 0) draftDepth = 1.0; // Non-positive drafts fall back to 1
        // Unknown values fall back to WATER.
        shipMode = ShipMode.fromName(view.getStringOr("ShipMode", "WATER"), ShipMode.WATER);
        fluidSurfaceY = view.getIntOr("FluidSurfaceY", Integer.MIN_VALUE);
        // A stop in progress at save time is cancelled on load.
        boolean wasStopping = view.getBooleanOr("Stopping", false);
        // Always false after load, whatever was saved, so a stop that was under way when the game
        // quit does not resume.
        stopping = false;
        if (wasStopping) {
            MagicDriveMod.LOGGER.debug(
                "Ship loaded mid-stop; aborting the stop (quit = cancel)");
        }
        sailTicks = view.getIntOr("SailTicks", 0);
        view.getIntArray("DriverUuid").ifPresent(a -> driverUuid = UUIDUtil.uuidFromIntArray(a));
        // Schedule the orphan-block sweep for once the level is fully up.
        needsLoadTimeOrphanSweep = true;

        // Long.MIN_VALUE marks a missing key. In that case originPos keeps its current value,
        // which is BlockPos.ZERO on a fresh entity.
        long originLong = view.getLongOr("OriginPos", Long.MIN_VALUE);
        if (originLong != Long.MIN_VALUE) {
            originPos = BlockPos.of(originLong);
        }
        // If there is no CollisionBox child, the previous box (the unit box by default) is kept.
        // Any missing coordinate inside it reads as 0.
        view.child("CollisionBox").ifPresent(box -> {
            localCollisionBox = new AABB(
                box.getDoubleOr("MinX", 0.0),
                box.getDoubleOr("MinY", 0.0),
                box.getDoubleOr("MinZ", 0.0),
                box.getDoubleOr("MaxX", 0.0),
                box.getDoubleOr("MaxY", 0.0),
                box.getDoubleOr("MaxZ", 0.0)
            );
        });
        // The block list is replaced before the four recompute calls below, so they run against
        // the loaded blocks and not the previous ones.
        shipBlocks.clear();
        view.childrenListOrEmpty("ShipBlocks").stream().map(StoredBlock::readFrom)
                .forEach(shipBlocks::add);
        rebuildPositionSet();
        recomputeHullFlags();
        computeSailThrust();
        recomputeIcebreaker();

        bedSpawnsByRelPos.clear();
        // Entries without a UUID are skipped. A missing Rel gives BlockPos.of(0L), which is 0,0,0
        // in ship-relative terms.
        view.childrenListOrEmpty("BedSpawns").forEach(e -> e.getIntArray("UUID").ifPresent(a ->
            bedSpawnsByRelPos.put(UUIDUtil.uuidFromIntArray(a),
                BlockPos.of(e.getLongOr("Rel", 0L)))));

        leashFenceByMobId.clear();
        view.childrenListOrEmpty("LeashedMobs").forEach(e -> e.getIntArray("UUID").ifPresent(a ->
            leashFenceByMobId.put(UUIDUtil.uuidFromIntArray(a),
                BlockPos.of(e.getLongOr("Rel", 0L)))));

        towedMobOffsets.clear();
        towedMobOriginalYaw.clear();
        view.childrenListOrEmpty("TowedMobs").forEach(e -> e.getIntArray("UUID").ifPresent(a -> {
            UUID id = UUIDUtil.uuidFromIntArray(a);
            towedMobOffsets.put(id, new Vec3(
                e.getDoubleOr("X", 0.0), e.getDoubleOr("Y", 0.0), e.getDoubleOr("Z", 0.0)));
            // A missing OrigYaw reads as 0. The save only writes it when a yaw was recorded for
            // that mob.
            towedMobOriginalYaw.put(id, e.getFloatOr("OrigYaw", 0f));
        }));
        boatPassengerUuids.clear();
        view.childrenListOrEmpty("BoatPassengers").forEach(e -> e.getIntArray("UUID").ifPresent(a ->
            boatPassengerUuids.add(UUIDUtil.uuidFromIntArray(a))));
        // Flag the tow state for restoring once the level is up.
        if (!towedMobOffsets.isEmpty() || !boatPassengerUuids.isEmpty()) {
            // This flag is only ever set here, never cleared, so a later load without tow data
            // leaves it as it was.
            needsTowFlagRestore = true;
        }
        capturedAquatic.clear();
        view.childrenListOrEmpty("CapturedAquatic").forEach(e -> {
            Vec3 off = new Vec3(e.getDoubleOr("RelX", 0.0), e.getDoubleOr("RelY", 0.0),
                e.getDoubleOr("RelZ", 0.0));
            // Captured entities with no Nbt tag are dropped, along with their offset.
            e.read("Nbt", CompoundTag.CODEC).ifPresent(tag ->
                capturedAquatic.add(new ShipAssembler.CapturedEntity(off, tag)));
        });
        capturedPaintings.clear();
        view.childrenListOrEmpty("Paintings").forEach(e ->
            e.read("Data", CompoundTag.CODEC).ifPresent(tag ->
                capturedPaintings.add(CapturedPainting.fromNbt(tag))));
        capturedItemFrames.clear();
        // Item frames need the registry access to decode their stored data. Paintings are decoded
        // without it.
        RegistryAccess registries = level().registryAccess();
        view.childrenListOrEmpty("ItemFrames").forEach(e ->
            e.read("Data", CompoundTag.CODEC).ifPresent(tag ->
                capturedItemFrames.add(CapturedItemFrame.fromNbt(tag, registries))));
        // Re-apply the towing speed penalty for the loaded state.
        applyLeashTowSpeedPenalty();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        // Cached block entities are flushed only on a server level, before the block list below is
        // written.
        ServerLevel sw = level() instanceof ServerLevel s ? s : null;
        if (sw != null) flushCachedBlockEntities(sw);

        view.putFloat("Heading", heading);
        view.putFloat("OriginalHeading", originalHeading);
        view.putFloat("CurrentSpeed", currentSpeed);
        view.putDouble("VerticalVelocity", verticalVelocity);
        view.putDouble("DraftDepth", draftDepth);
        view.putString("ShipMode", shipMode.name());
        // An unknown surface is written as Integer.MIN_VALUE, and reading it back restores the
        // same sentinel.
        view.putInt("FluidSurfaceY", fluidSurfaceY);
        // Written for completeness only. Loading always discards it and clears stopping.
        view.putBoolean("Stopping", stopping);
        view.putInt("SailTicks", sailTicks);
        // With no driver the key is omitted. On load, a missing key leaves driverUuid unchanged.
        if (driverUuid != null) view.putIntArray("DriverUuid", UUIDUtil.uuidToIntArray(driverUuid));
        view.putLong("OriginPos", originPos.asLong());
        ValueOutput box = view.child("CollisionBox");
        box.putDouble("MinX", localCollisionBox.minX);
        box.putDouble("MinY", localCollisionBox.minY);
        box.putDouble("MinZ", localCollisionBox.minZ);
        box.putDouble("MaxX", localCollisionBox.maxX);
        box.putDouble("MaxY", localCollisionBox.maxY);
        box.putDouble("MaxZ", localCollisionBox.maxZ);

        // ShipBlocks is always written, even when empty. The lists below are written only when
        // non-empty, and loading treats a missing list as empty.
        ValueOutput.ValueOutputList blockList = view.childrenList("ShipBlocks");
        for (StoredBlock block : shipBlocks) block.writeTo(blockList.addChild());

        if (!bedSpawnsByRelPos.isEmpty()) {
            ValueOutput.ValueOutputList bedList = view.childrenList("BedSpawns");
            for (Map.Entry<UUID, BlockPos> e : bedSpawnsByRelPos.entrySet()) {
                ValueOutput entry = bedList.addChild();
                entry.putIntArray("UUID", UUIDUtil.uuidToIntArray(e.getKey()));
                entry.putLong("Rel", e.getValue().asLong());
            }
        }

        if (!leashFenceByMobId.isEmpty()) {
            ValueOutput.ValueOutputList leashList = view.childrenList("LeashedMobs");
            for (Map.Entry<UUID, BlockPos> e : leashFenceByMobId.entrySet()) {
                ValueOutput entry = leashList.addChild();
                entry.putIntArray("UUID", UUIDUtil.uuidToIntArray(e.getKey()));
                entry.putLong("Rel", e.getValue().asLong());
            }
        }
        if (!towedMobOffsets.isEmpty()) {
            ValueOutput.ValueOutputList towList = view.childrenList("TowedMobs");
            for (Map.Entry<UUID, Vec3> e : towedMobOffsets.entrySet()) {
                ValueOutput entry = towList.addChild();
                entry.putIntArray("UUID", UUIDUtil.uuidToIntArray(e.getKey()));
                entry.putDouble("X", e.getValue().x);
                entry.putDouble("Y", e.getValue().y);
                entry.putDouble("Z", e.getValue().z);
                // OrigYaw is written only when this mob has an entry in towedMobOriginalYaw.
                Float orig = towedMobOriginalYaw.get(e.getKey());
                if (orig != null) entry.putFloat("OrigYaw", orig);
            }
        }
        if (!boatPassengerUuids.isEmpty()) {
            ValueOutput.ValueOutputList boatList = view.childrenList("BoatPassengers");
            for (UUID id : boatPassengerUuids) {
                ValueOutput entry = boatList.addChild();
                entry.putIntArray("UUID", UUIDUtil.uuidToIntArray(id));
            }
        }
        if (!capturedAquatic.isEmpty()) {
            ValueOutput.ValueOutputList aquaList = view.childrenList("CapturedAquatic");
            for (ShipAssembler.CapturedEntity c : capturedAquatic) {
                ValueOutput entry = aquaList.addChild();
                entry.putDouble("RelX", c.relativeOffset().x);
                entry.putDouble("RelY", c.relativeOffset().y);
                entry.putDouble("RelZ", c.relativeOffset().z);
                entry.store("Nbt", CompoundTag.CODEC, c.nbt());
            }
        }
        if (!capturedPaintings.isEmpty()) {
            ValueOutput.ValueOutputList paintList = view.childrenList("Paintings");
            for (CapturedPainting p : capturedPaintings) {
                ValueOutput entry = paintList.addChild();
                entry.store("Data", CompoundTag.CODEC, p.toNbt());
            }
        }
        if (!capturedItemFrames.isEmpty()) {
            ValueOutput.ValueOutputList frameList = view.childrenList("ItemFrames");
            RegistryAccess registries = level().registryAccess();
            for (CapturedItemFrame f : capturedItemFrames) {
                ValueOutput entry = frameList.addChild();
                entry.store("Data", CompoundTag.CODEC, f.toNbt(registries));
            }
        }
    }

    // ---- Helpers ----

    /** Shortest signed angle in degrees from {@code from} to {@code to}, wrapped to [-180, 180]. */
    private static float shortestAngleDiff(float from, float to) {
        // For example, from 350 to 10 gives 20, and from 10 to 350 gives -20, rather than 340.
        return Mth.wrapDegrees(to - from);
    }

    /** Smoothstep (t*t*(3-2t)), continuous first derivative at endpoints. */
    private static float smoothStep(float t) {
        // Expects t in [0, 1] and does not clamp it. For example, 0.25 gives 0.15625 and 0.5 gives
        // 0.5.
        return t * t * (3f - 2f * t);
    }

    public static float directionToYaw(Direction dir) {
        // Yaw in degrees for a horizontal facing. UP and DOWN fall through to 0, the same as
        // SOUTH.
        return switch (dir) {
            case SOUTH -> 0f;     // +Z forward
            case WEST -> 90f;     // -X forward
            case NORTH -> 180f;   // -Z forward
            case EAST -> 270f;    // +X forward
            default -> 0f;
        };
    }
}
