package net.galbenix.mod.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * The mobile MagicDrive ship. Stores its own block data and collision box locally and tracks
 * its speed and heading.
 */
public class ShipEntity extends Entity {

    /** The ship's original heading, synced to clients. */
    private static final EntityDataAccessor<Float> ORIGINAL_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    /** The server-simulated heading, synced to clients. */
    protected static final EntityDataAccessor<Float> SYNCED_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    /**
     * A unit box until a save with a CollisionBox child is loaded.
     */
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    /** Origin block position of the ship. */
    private BlockPos originPos = BlockPos.ZERO;

    /** The server-simulated heading. */
    protected float heading;
    /** The heading the ship started with. */
    private float originalHeading = 0f;
    /** Current forward speed. */
    protected float currentSpeed = 0f;

    /** Surface behaviour mode of the ship. */
    private ShipMode shipMode = ShipMode.WATER;

    /** Vertical velocity of the ship. */
    protected double verticalVelocity = 0.0;
    /** The ship's current draft (blocks of hull under water). */
    protected double draftDepth = 1.0;
    /** Y level of the fluid surface under the hull; {@code Integer.MIN_VALUE} when unknown. */
    private int fluidSurfaceY = Integer.MIN_VALUE;
    /** True while the ship is coasting to a stop; saved, but cleared again on load. */
    protected boolean stopping = false;
    /** UUID of the player driving the ship, if any. */
    private UUID driverUuid;
    /** Held movement controls (forward/back/left/right/ascend/descend), set by {@link #setInput}. */
    protected boolean inputForward = false, inputBack = false, inputLeft = false, inputRight = false;
    protected boolean inputAscend = false, inputDescend = false;

    /**
     * Not saved. It is cleared at the start of every load.
     */
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();
    /** Saved tick counter used for the sails. */
    private int sailTicks = 0;
    /** Set on load so a one-time orphan-block sweep runs once the level is up. */
    private boolean needsLoadTimeOrphanSweep = false;
    /** Set on load when the save held towed mobs or boat passengers whose state must be restored. */
    private boolean needsTowFlagRestore = false;
    /** Bed spawn positions per player UUID, in ship-relative coordinates. */
    private final Map<UUID, BlockPos> bedSpawnsByRelPos = new HashMap<>();
    /** Leashed mobs keyed by their UUID, mapped to the ship-relative position of their fence. */
    private final Map<UUID, BlockPos> leashFenceByMobId = new HashMap<>();
    /** Captured aquatic entities, stored as ship-relative offsets with their NBT. */
    private final List<ShipAssembler.CapturedEntity> capturedAquatic = new ArrayList<>();
    /** Paintings and item frames captured with the ship. */
    private List<CapturedPainting> capturedPaintings = new ArrayList<>();
    /**
     * Neither list is final, but loading clears and refills them in place rather than replacing
     * them.
     */
    private List<CapturedItemFrame> capturedItemFrames = new ArrayList<>();
    /** Mobs towed by this ship, mapped to their ship-local offsets. */
    private final Map<UUID, Vec3> towedMobOffsets = new HashMap<>();
    /** Yaw each towed mob had when it was captured. */
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();
    /** Boats carried by the ship as passengers. */
    private final Set<UUID> boatPassengerUuids = new HashSet<>();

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
