// Stand-in for Minecraft's Entity (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    private final EntityType<?> type;
    private Level level;
    private boolean wasTouchingWater;
    private boolean wasEyeInWater;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean needsSync;
    public double fallDistance;
    public int tickCount;
    private boolean noGravity;
    private boolean invulnerable;
    private int remainingFireTicks;
    private int portalCooldown;
    private int airSupply = 300;
    private boolean shiftKeyDown;
    private Component customName;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = new AABB(0, 0, 0, 0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public SynchedEntityData getEntityData() { return entityData; }

    public UUID getUUID() { return uuid; }

    /**
     * The entity's level. Generic so that, as with the game's ServerPlayer, {@code ServerLevel l = player.level()}
     * compiles while {@code player.level() instanceof ServerLevel l} stays legal under Java 17.
     */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() { return (L) level; }

    public void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    /**
     * A literal of the type's short id. The game returns the type's translatable description
     * instead.
     */
    public Component getTypeName() { return Component.literal(type == null ? "entity" : type.toShortString()); }

    /**
     * Returns the bare name. The game adds team formatting and a hover event.
     */
    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    // ---- position ----

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public Vec3 position() { return position; }

    public Vec3 trackingPosition() { return position; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
                zo + (position.z - zo) * partialTick);
    }

    public BlockPos blockPosition() { return blockPosition; }

    public Vec3 getEyePosition() { return new Vec3(position.x, position.y + getEyeHeight(), position.z); }

    /**
     * partialTick is ignored. The game interpolates between the previous and current position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.setBoundingBox(this.makeBoundingBox(this.position));
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public final void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return getDimensions().makeBoundingBox(pos);
    }

    public EntityDimensions getDimensions() {
        return type != null ? type.getDimensions() : EntityDimensions.fixed(0.6f, 1.8f);
    }

    public float getBbWidth() { return getDimensions().width(); }

    public float getBbHeight() { return getDimensions().height(); }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { this.bb = box; }

    public void setOldPosAndRot() {
        this.xo = this.xOld = position.x;
        this.yo = this.yOld = position.y;
        this.zo = this.zOld = position.z;
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }

    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    /**
     * relatives and resetCamera are ignored, so every value is absolute. In the game, each listed
     * Relative turns that value into an offset from the current one.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        if (level != this.level) {
            changeLevel(level, new Vec3(x, y, z), deltaMovement, yRot, xRot);
            return true;
        }
        setYRot(yRot);
        setXRot(xRot);
        teleportTo(x, y, z);
        return true;
    }

    /**
     * Moves the entity to the transition's level and position; returns the entity now there. Into another level its
     * riders go along: they leave it, go to the same spot and mount it again there.
     */
    public Entity teleport(TeleportTransition transition) {
        boolean otherLevel = transition.newLevel() != null && transition.newLevel() != this.level;
        List<Entity> riders = otherLevel ? getPassengers() : List.of();
        for (Entity rider : riders) rider.stopRiding();
        changeLevel(transition.newLevel(), transition.position(), transition.deltaMovement(), transition.yRot(),
                transition.xRot());
        for (Entity rider : riders) rider.teleport(transition).startRiding(this, true, false);
        // Returns this same object. In the game, a non-player entity sent to another level is
        // replaced by a new copy and the old one is removed.
        return this;
    }

    private void changeLevel(Level dest, Vec3 pos, Vec3 motion, float yRot, float xRot) {
        if (dest != null && dest != this.level) {
            if (this.level != null) this.level.removeEntityForTransfer(this);
            this.level = dest;
            snapTo(pos.x, pos.y, pos.z, yRot, xRot);
            setDeltaMovement(motion);
            dest.addFreshEntity(this);
        } else {
            snapTo(pos.x, pos.y, pos.z, yRot, xRot);
            setDeltaMovement(motion);
        }
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ---- rotation ----

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0f, Math.min(90.0f, xRot));
    }

    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float rot) { }

    public void setYBodyRot(float rot) { }

    public float getVisualRotationYInDegrees() { return yRot; }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Direction getHorizontalDirection() { return getDirection(); }

    /**
     * partialTick is ignored. The game interpolates pitch and yaw from their previous values.
     */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180f);
        float yaw = -yRot * ((float) Math.PI / 180f);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    public void addDeltaMovement(Vec3 v) { this.deltaMovement = deltaMovement.add(v); }

    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }

    /**
     * Moves by {@code movement}. With noPhysics (or no level) the motion is applied as is; otherwise the box is
     * stopped by block collision shapes, Y first, then X, then Z. A blocked axis zeroes that part of the motion;
     * being stopped while moving down sets onGround.
     */
    public void move(MoverType type, Vec3 movement) {
        if (movement.x == 0 && movement.y == 0 && movement.z == 0) return;
        if (noPhysics || level == null) {
            setPos(position.x + movement.x, position.y + movement.y, position.z + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> obstacles = blockCollisions(box.expandTowards(movement));
        double dy = clipAxis(obstacles, box, movement.y, 1);
        box = box.move(0, dy, 0);
        // X always goes before Z. The game clips the larger horizontal part first and also handles
        // step-up, entity and world-border collisions.
        double dx = clipAxis(obstacles, box, movement.x, 0);
        box = box.move(dx, 0, 0);
        double dz = clipAxis(obstacles, box, movement.z, 2);
        setPos(position.x + dx, position.y + dy, position.z + dz);
        boolean xHit = dx != movement.x, yHit = dy != movement.y, zHit = dz != movement.z;
        this.horizontalCollision = xHit || zHit;
        this.verticalCollision = yHit;
        this.onGround = yHit && movement.y < 0;
        if (xHit || yHit || zHit) {
            setDeltaMovement(xHit ? 0 : deltaMovement.x, yHit ? 0 : deltaMovement.y, zHit ? 0 : deltaMovement.z);
        }
        // Fall distance is only tracked. On landing, the game first hands it to the block below
        // through fallOn, which is where fall damage is dealt.
        if (onGround) this.fallDistance = 0;
        else if (dy < 0) this.fallDistance -= dy;
    }

    private List<AABB> blockCollisions(AABB area) {
        List<AABB> out = new ArrayList<>();
        net.minecraft.world.phys.shapes.CollisionContext ctx = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        int x0 = (int) Math.floor(area.minX) - 1, x1 = (int) Math.floor(area.maxX) + 1;
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY) + 1;
        int z0 = (int) Math.floor(area.minZ) - 1, z1 = (int) Math.floor(area.maxZ) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    var state = level.getBlockState(p);
                    if (state.isAir()) continue;
                    for (AABB b : state.getCollisionShape(level, p, ctx).toAabbs()) out.add(b.move(x, y, z));
                }
            }
        }
        return out;
    }

    /** How far the box may go along one axis (0 x, 1 y, 2 z) before touching an obstacle. */
    private static double clipAxis(List<AABB> obstacles, AABB box, double d, int axis) {
        if (d == 0) return 0;
        for (AABB o : obstacles) {
            boolean overlap = switch (axis) {
                case 0 -> o.maxY > box.minY && o.minY < box.maxY && o.maxZ > box.minZ && o.minZ < box.maxZ;
                case 1 -> o.maxX > box.minX && o.minX < box.maxX && o.maxZ > box.minZ && o.minZ < box.maxZ;
                default -> o.maxX > box.minX && o.minX < box.maxX && o.maxY > box.minY && o.minY < box.maxY;
            };
            if (!overlap) continue;
            double bMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double bMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ;
            double oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            if (d > 0 && oMin >= bMax - 1.0E-7) d = Math.min(d, oMin - bMax);
            else if (d < 0 && oMax <= bMin + 1.0E-7) d = Math.max(d, oMax - bMin);
        }
        return d;
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /**
     * Only counts down timers and refreshes the water flags. The game's baseTick also handles
     * portals, lava, fire damage, freezing and more.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level == null) return;
        wasTouchingWater = updateFluidInteraction();
        wasEyeInWater = level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(FluidTags.WATER);
    }

    /** The per-tick fluid hook: whether the entity's box touches water. */
    protected boolean updateFluidInteraction() {
        // Any water block the box reaches counts, whatever the fluid's height. The game measures
        // against the surface and also pushes the entity with the current.
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getFluidState(p).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /** Ticks a passenger: its own tick, then its vehicle places it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ---- vehicles and passengers ----

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public boolean startRiding(Entity target) { return startRiding(target, false, true); }

    public boolean startRiding(Entity target, boolean force) { return startRiding(target, force, true); }

    public boolean startRiding(Entity target, boolean force, boolean sendEvent) {
        // force and sendEvent are ignored, and canAddPassenger is never asked. The game refuses,
        // unless forced, when canAddPassenger or canRide says no.
        if (target == this || target == vehicle) return false;
        for (Entity e = target; e != null; e = e.vehicle) {
            if (e == this) return false;
        }
        if (vehicle != null) stopRiding();
        this.vehicle = target;
        target.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        Entity old = this.vehicle;
        if (old != null) {
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) return;
        Vec3 p = getPassengerRidingPosition(passenger);
        // Unlike the game, the rider's own vehicle attachment point is not subtracted, so its feet
        // land exactly on the vehicle's attachment point.
        moveFunction.accept(passenger, p.x, p.y, p.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position.add(getPassengerAttachmentPoint(passenger, getDimensions(), 1.0f));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Points straight up at full height, unrotated. The game reads the type's passenger
        // attachment points and rotates them by the vehicle's yaw.
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- removal ----

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void setRemoved(RemovalReason reason) {
        // The entity stays in its level's lists. The game's setRemoved also reports the removal to
        // the level callback.
        if (this.removalReason == null) this.removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean shouldBeSaved() {
        // Passengers and vehicles are not excluded here. The game does not save a passenger on its
        // own and skips a vehicle carrying exactly one player.
        return !isRemoved() || (removalReason != null && removalReason.shouldSave());
    }

    // ---- flags and misc ----

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean v) { this.invulnerable = v; }

    public boolean isAttackable() { return true; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith(Entity other) { return false; }

    public boolean isSpectator() { return false; }

    /**
     * No setter exists here, so this is always false. The game reads a synced flag.
     */
    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isUnderWater() { return wasEyeInWater && wasTouchingWater; }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void setPortalCooldown(int ticks) { this.portalCooldown = ticks; }

    public void setPortalCooldown() { this.portalCooldown = 300; }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    /**
     * Always refuses the damage. In the game this method is abstract and each entity type
     * implements it.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InterpolationHandler getInterpolation() { return null; }

    public void sendSystemMessage(Component message) { }

    // ---- saving ----

    /** Writes the type id and the entity's data; false if the entity is not to be saved. */
    public boolean saveAsPassenger(ValueOutput output) {
        if (isRemoved() && !shouldBeSaved()) return false;
        if (type == null || !type.canSerialize()) return false;
        String id = EntityType.getKey(type) == null ? null : EntityType.getKey(type).toString();
        if (id == null) return false;
        output.putString("id", id);
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", com.mojang.serialization.Codec.DOUBLE.listOf(), List.of(position.x, position.y, position.z));
        output.store("Motion", com.mojang.serialization.Codec.DOUBLE.listOf(),
                List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", com.mojang.serialization.Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.putDouble("fall_distance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putShort("Air", (short) airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putInt("PortalCooldown", portalCooldown);
        output.putIntArray("UUID", uuidToIntArray(uuid));
        if (noGravity) output.putBoolean("NoGravity", true);
        // customName is neither saved nor loaded here, unlike the game, which stores it as
        // CustomName along with Silent, Glowing and Tags.
        addAdditionalSaveData(output);
        if (!passengers.isEmpty()) {
            ValueOutput.ValueOutputList list = output.childrenList("Passengers");
            for (Entity p : passengers) {
                ValueOutput child = list.addChild();
                if (!p.saveAsPassenger(child)) list.discardLast();
            }
            if (list.isEmpty()) output.discard("Passengers");
        }
    }

    public void load(ValueInput input) {
        List<Double> pos = input.read("Pos", com.mojang.serialization.Codec.DOUBLE.listOf()).orElse(null);
        List<Double> motion = input.read("Motion", com.mojang.serialization.Codec.DOUBLE.listOf()).orElse(null);
        List<Float> rot = input.read("Rotation", com.mojang.serialization.Codec.FLOAT.listOf()).orElse(null);
        if (motion != null && motion.size() == 3) {
            // Stored motion is taken as is. The game zeroes any component larger than 10 in size.
            setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
        }
        if (rot != null && rot.size() == 2) {
            setYRot(rot.get(0));
            setXRot(rot.get(1));
        }
        if (pos != null && pos.size() == 3) {
            snapTo(pos.get(0), pos.get(1), pos.get(2), yRot, xRot);
        }
        this.fallDistance = input.getDoubleOr("fall_distance", 0.0);
        this.remainingFireTicks = input.getShortOr("Fire", (short) 0);
        this.airSupply = input.getShortOr("Air", (short) getMaxAirSupply());
        this.onGround = input.getBooleanOr("OnGround", false);
        this.invulnerable = input.getBooleanOr("Invulnerable", false);
        this.portalCooldown = input.getIntOr("PortalCooldown", 0);
        input.getIntArray("UUID").ifPresent(a -> {
            if (a.length == 4) this.uuid = uuidFromIntArray(a);
        });
        this.noGravity = input.getBooleanOr("NoGravity", false);
        readAdditionalSaveData(input);
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    static UUID uuidFromIntArray(int[] a) {
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }
}
