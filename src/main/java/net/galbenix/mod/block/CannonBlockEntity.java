package net.galbenix.mod.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.cannon.CannonBallistics;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.screen.CannonScreenHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Stores a cannon's loaded gunpowder and cannonball and fires them.
 *
 * <p>Charge = stack of gunpowder in the gunpowder slot; a cannonball is needed in the second slot.
 * Firing consumes both. 4s cooldown between shots. In outpost mode the cannon also fires on its own
 * at nearby players while a Pillager operator is present.
 */
public class CannonBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    // Each gunpowder = 1 charge.
    public static final int MAX_GUNPOWDER = 10;
    public static final int MIN_CHARGE = 1;
    public static final int COOLDOWN_TICKS = 80; // 4 seconds @ 20 tps

    public static final int SLOT_GUNPOWDER = 0;
    public static final int SLOT_CANNONBALL = 1;
    private static final int[] ALL_SLOTS = { SLOT_GUNPOWDER, SLOT_CANNONBALL };

    // Muzzle-boom tunables.
    private static final double FIRE_BOOM_AUDIBLE_BLOCKS = 100.0;
    public static final float FIRE_BOOM_VOLUME = 6.25f;

    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
    /**
     * Long.MIN_VALUE means never fired; isOnCooldown tests for it before subtracting.
     */
    private long lastFireTime = Long.MIN_VALUE;
    private boolean powered = false;
    // ticks remaining until fire; 0 = not pending.
    private int pendingFireDelay = 0;

    // Auto-fire turret state. When enabled, the cannon fires at the closest active player inside
    // its firing arc and range, as long as a Pillager operator is nearby.
    public static final int OUTPOST_COOLDOWN_TICKS = 160;  // 8s nominal cycle
    /** Max ticks of random variation, either way, added to each cooldown after a shot. */
    private static final int OUTPOST_COOLDOWN_JITTER = 60;
    private static final int OUTPOST_SCAN_INTERVAL = 5;    // scan every 5 ticks
    // AFK gating: a target only counts if it's moved within the last N ticks.
    private static final double OUTPOST_AFK_EPSILON = 0.1;  // blocks: >0.1 block movement = active
    private static final long OUTPOST_AFK_TIMEOUT = 2400L;  // 2 min = treat as AFK and ignore
    // Extra horizontal range (blocks) beyond the ballistic max range within which targets still count.
    private static final double OUTPOST_BLAST_SLACK = 2.0;
    /**
     * Per-shot horizontal-aim variance (degrees). Each shot adds a uniform spread in either direction
     * to the computed lead-heading so consecutive shots don't land on the same point.
     */
    private static final double OUTPOST_HEADING_VARIANCE_DEG = 6.0;
    /**
     * Per-shot charge variance (in charge units, 1..{@link #MAX_GUNPOWDER}). The fire-charge is
     * modulated around the computed-best so shots get a range spread along the downtrack axis.
     * The result stays within 1..{@link #MAX_GUNPOWDER}.
     */
    private static final double OUTPOST_RANGE_JITTER_STEPS = 0.5;
    /**
     * Lead-target aim factor: 0.0 fires at the current position, 1.0 fires where the target will
     * be after the charge-computed flight time at current velocity (naive constant-velocity lead).
     */
    private static final double OUTPOST_LEAD_FACTOR = 0.3;
    /** Outpost traverse half-arc (degrees) either side of the block's facing. */
    private static final double OUTPOST_ARC_DEG = 36.0;
    /**
     * Squared so the arc test needs no square root: cos(36°) ≈ 0.809, squared ≈ 0.655. Squaring
     * drops the sign, so this is only valid after the forward > 0 check.
     */
    private static final double OUTPOST_ARC_COS_SQ = Math.cos(Math.toRadians(OUTPOST_ARC_DEG)) * Math.cos(Math.toRadians(OUTPOST_ARC_DEG));
    /** Max horizontal target-detection radius: full-charge flight + aim slack. */
    private static final double OUTPOST_SEARCH_RADIUS = CannonBallistics.maxRange(0) + 16.0;

    private boolean outpost = false;
    @Nullable
    private AABB operatorBox = null;
    /**
     * Sentinel for unscheduled. It is only set back to that by construction or load.
     */
    private long nextOutpostFire = Long.MIN_VALUE; // lazily initialized when a target is first found

    /** Per-player last-seen position + time. Lives only on the server. */
    private final Map<UUID, AfkRec> afkTracking = new HashMap<>();

    private static final class AfkRec {
        Vec3 pos;
        long lastMoveTime;
        AfkRec(Vec3 pos, long now) { this.pos = pos; this.lastMoveTime = now; }
    }

    public boolean isOutpost() {
        return outpost;
    }

    public void setOutpost(boolean value, @Nullable AABB operatorBox) {
        this.outpost = value;
        this.operatorBox = operatorBox;
        this.setChanged();
    }

    public CannonBlockEntity(BlockPos pos, BlockState state) {
        super(MagicDriveMod.CANNON_BLOCK_ENTITY, pos, state);
    }

    /** Schedules a fire attempt to happen after {@code delayTicks} ticks (via {@link #tick()}). */
    public void scheduleFire(int delayTicks) {
        // Overwrites any pending delay rather than queueing a second shot.
        this.pendingFireDelay = delayTicks;
    }

    /**
     * Per-tick hook. Also drives the outpost-turret auto-fire when {@link #outpost} is active.
     */
    public void tick() {
        // Counts down once per tick and fires exactly when it reaches 0. A delay of 0 or less
        // never fires.
        if (pendingFireDelay > 0) {
            pendingFireDelay--;
            if (pendingFireDelay == 0 && level != null) {
                MagicDriveMod.LOGGER.debug("Cannon pendingFire triggered");
                tryFire(level, worldPosition, getBlockState(), null);
            }
        }
        if (outpost && level instanceof ServerLevel serverLevel) {
            tickOutpost(serverLevel);
        }
    }

    private void tickOutpost(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        // Game-time modulo means every outpost cannon scans on the same ticks. The AFK timer
        // therefore advances in 5-tick steps.
        if (now % OUTPOST_SCAN_INTERVAL != 0) return;
        if (!serverLevel.getGameRules().get(MagicDriveMod.ENABLE_CANNONS)) return;

        double mountY = worldPosition.getY() + 0.5;
        double cx = worldPosition.getX() + 0.5;
        double cz = worldPosition.getZ() + 0.5;
        // Facing direction (unit horizontal vec) — used to gate targets to this cannon's firing arc.
        Direction facing = getBlockState().getValue(CannonBlock.FACING);
        double faceX = facing.getStepX(), faceZ = facing.getStepZ();
        // A zero-size box at the cannon centre, widened to the search radius horizontally and ±32
        // blocks vertically.
        AABB searchBox = new AABB(cx, mountY, cz, cx, mountY, cz)
                .inflate(OUTPOST_SEARCH_RADIUS, 32, OUTPOST_SEARCH_RADIUS);
        List<ServerPlayer> players = serverLevel.getEntitiesOfClass(
                ServerPlayer.class, searchBox,
                p -> p.isAlive() && !p.isSpectator());

        // Filter: arc + horizontal range + recent movement (AFK detector). Pick the CLOSEST survivor.
        Set<UUID> live = new HashSet<>();
        ServerPlayer best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double dx = p.getX() - cx;
            double dz = p.getZ() - cz;
            double horizSq = dx * dx + dz * dz;
            // Narrow-beam gate: target's forward component must stay inside the cannon's arc.
            double forward = dx * faceX + dz * faceZ;
            if (forward <= 0.0) continue;                // behind the cannon
            // Keeps targets whose angle from the facing is at most 36°: forward² ≥
            // cos²·horizontal², with both sides non-negative.
            if (forward * forward < OUTPOST_ARC_COS_SQ * horizSq) continue; // outside the arc cone
            // Horizontal range gate: too far out to hit at any charge.
            double drop = mountY - p.getY();
            double maxR = CannonBallistics.maxRange(drop);
            // A negative max range is treated as unreachable at any charge.
            if (maxR < 0) continue;
            // Compared in squared form; with maxR 40 the cutoff is 42² = 1764.
            if (horizSq > (maxR + OUTPOST_BLAST_SLACK) * (maxR + OUTPOST_BLAST_SLACK)) continue;
            // Added before the AFK check so idle players keep their record. If it were dropped and
            // recreated, their idle timer would restart.
            live.add(p.getUUID());
            // Movement tracking — ignore players who haven't moved within the AFK timeout.
            AfkRec rec = afkTracking.get(p.getUUID());
            // A first sighting counts as movement, so a new player is targetable for up to
            // OUTPOST_AFK_TIMEOUT ticks before being ignored.
            if (rec == null) {
                afkTracking.put(p.getUUID(), new AfkRec(p.position(), now));
            } else if (rec.pos.distanceToSqr(p.position()) > OUTPOST_AFK_EPSILON * OUTPOST_AFK_EPSILON) {
                rec.pos = p.position();
                rec.lastMoveTime = now;
            } else if (now - rec.lastMoveTime > OUTPOST_AFK_TIMEOUT) {
                continue; // inactive — not a target
            }
            if (horizSq < bestDistSq) {
                bestDistSq = horizSq;
                best = p;
            }
        }
        // Drop players no longer in range from the AFK map so it doesn't grow unbounded.
        afkTracking.keySet().retainAll(live);

        if (best == null) {
            return;
        }
        if (nextOutpostFire == Long.MIN_VALUE) {
            // First detected target after a cold state — jitter this cannon's first shot so
            // multiple cannons loaded together don't fire in lockstep.
            nextOutpostFire = now + serverLevel.getRandom().nextInt(OUTPOST_COOLDOWN_TICKS);
        }
        // With no operator present the schedule is left unchanged, so the cannon fires on the
        // first scan tick an operator appears.
        if (now < nextOutpostFire) return;
        if (!hasOperator(serverLevel)) {
            return;
        }

        // Outpost shots never read or consume the slots. They also skip isOnCooldown, but still
        // restart the 80-tick player cooldown through markFired.
        fireOutpostShot(serverLevel, best, now, facing);
        // Random ±60 ticks so the next cannon's cycle drifts out of sync with this one.
        int jitter = serverLevel.getRandom().nextInt(OUTPOST_COOLDOWN_JITTER * 2 + 1) - OUTPOST_COOLDOWN_JITTER;
        nextOutpostFire = now + OUTPOST_COOLDOWN_TICKS + jitter;
    }

    /**
     * True if a living Pillager exists within the operator AABB, or within 8 blocks horizontally
     * and 4 vertically of the cannon if no operator box is set.
     */
    private boolean hasOperator(ServerLevel serverLevel) {
        // The block's 1×1×1 box grown by 8/4/8 gives a 17×9×17 region.
        AABB box = operatorBox != null ? operatorBox : new AABB(worldPosition).inflate(8, 4, 8);
        return !serverLevel.getEntitiesOfClass(Pillager.class,
                box, LivingEntity::isAlive).isEmpty();
    }

    private void fireOutpostShot(ServerLevel serverLevel, ServerPlayer target, long now, Direction facing) {
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.5;
        double cz = worldPosition.getZ() + 0.5;

        // Lead the target: first estimate flight time to the *current* target position, then
        // project the player forward by that much in their current velocity, scaled by
        // OUTPOST_LEAD_FACTOR. Vertical lead is ignored.
        var targetPos = target.position();
        var targetVel = target.getDeltaMovement();
        double initDist = Math.hypot(targetPos.x - cx, targetPos.z - cz);
        double initDrop = cy - targetPos.y;
        double initCharge = CannonBallistics.bestChargeForDistance(initDist, initDrop);
        double initSpeed = CannonBallistics.speedForCharge(initCharge);
        // The first estimate aims at the current position, and only its flight time is used, to
        // size the lead.
        int leadFlightTicks = CannonBallistics.flightTicksForSpeed(initSpeed, initDrop);
        Vec3 led = targetPos.add(
                targetVel.x * leadFlightTicks * OUTPOST_LEAD_FACTOR,
                0,
                targetVel.z * leadFlightTicks * OUTPOST_LEAD_FACTOR);

        // Final range + charge computed against the led-target position.
        double dist = Math.hypot(led.x - cx, led.z - cz);
        double drop = cy - led.y;
        double bestCharge = CannonBallistics.bestChargeForDistance(dist, drop);
        // Per-shot range jitter — pick a charge in `[bestCharge - j, bestCharge + j]` clamped to
        // 1..MAX_GUNPOWDER. Widens the landing cloud along the downtrack axis.
        RandomSource rng = serverLevel.getRandom();
        double jitter = (rng.nextDouble() * 2.0 - 1.0) * OUTPOST_RANGE_JITTER_STEPS;
        // Clamped to 1..MAX_GUNPOWDER. For example, 9.8 + 0.4 = 10.2 becomes 10.
        double charge = Math.max(1.0, Math.min(MAX_GUNPOWDER, bestCharge + jitter));
        double speed = CannonBallistics.speedForCharge(charge);
        // Horizontal heading at the led position plus per-shot variance. Clamp the final
        // yaw to the cannon's ±OUTPOST_ARC_DEG cone around the placed-block facing so a lead-target
        // that briefly lies off-axis doesn't produce a shot the cannon can't traverse to.
        double ledDx = led.x - cx, ledDz = led.z - cz;
        double yaw = Math.atan2(ledDz, ledDx) + Math.toRadians((rng.nextDouble() * 2.0 - 1.0) * OUTPOST_HEADING_VARIANCE_DEG);
        // Same atan2(z, x) convention as yaw, so the two angles can be subtracted directly.
        double facingYaw = Math.atan2(facing.getStepZ(), facing.getStepX());
        double arcHalf = Math.toRadians(OUTPOST_ARC_DEG);
        // Wrap the difference into [-π, π] before clamping. Facing west gives π, and a yaw of
        // -170° gives a raw delta of about -346°. That wraps to +14°; unwrapped it would clamp to
        // the wrong edge of the arc.
        double delta = yaw - facingYaw;
        while (delta >  Math.PI) delta -= 2 * Math.PI;
        while (delta < -Math.PI) delta += 2 * Math.PI;
        delta = Math.max(-arcHalf, Math.min(arcHalf, delta));
        yaw = facingYaw + delta;
        double dirX = Math.cos(yaw);
        double dirZ = Math.sin(yaw);

        double hSpeed = speed * Math.cos(CannonBallistics.LAUNCH_ANGLE_RAD);
        double vSpeed = speed * Math.sin(CannonBallistics.LAUNCH_ANGLE_RAD);

        // Spawn 0.8 blocks out along the heading, 0.5 above the cannon center.
        Vec3 muzzle = new Vec3(cx + dirX * 0.8, cy + 0.5, cz + dirZ * 0.8);
        // Rounded to a whole charge for the entity. For example, 7.6 becomes 8, while the velocity
        // still uses the unrounded charge.
        int ballCharge = (int) Math.max(1, Math.min(MAX_GUNPOWDER, Math.round(charge)));
        CannonballEntity ball = new CannonballEntity(serverLevel, muzzle.x, muzzle.y, muzzle.z);
        ball.setCharge(ballCharge);
        ball.setDeltaMovement(dirX * hSpeed, vSpeed, dirZ * hSpeed);
        serverLevel.addFreshEntity(ball);

        // Same muzzle boom as player-fired, sans shooter.
        playFireBoom(serverLevel, muzzle, null);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 6, 0.3, 0.3, 0.3, 0.02);

        markFired(now);
    }

    public boolean isOnCooldown(long worldTime) {
        if (lastFireTime == Long.MIN_VALUE) return false;
        long elapsed = worldTime - lastFireTime;
        // A negative elapsed time, such as a saved fire time ahead of the current game time,
        // counts as not cooling down.
        return elapsed >= 0 && elapsed < COOLDOWN_TICKS;
    }

    public void markFired(long worldTime) {
        this.lastFireTime = worldTime;
        this.setChanged();
    }

    /**
     * Plays the loud muzzle-boom at {@code pos} in {@link SoundSource#BLOCKS} so the server
     * distributes it to nearby clients. When {@code shooter} is a {@link ServerPlayer},
     * also direct-sends a {@link ClientboundSoundPacket} at the shooter's position so the shooter
     * hears their own shot.
     */
    public static void playFireBoom(ServerLevel level, Vec3 pos, @Nullable Player shooter) {
        SoundEvent boom = SoundEvents.GENERIC_EXPLODE.value();
        // Primary: world broadcast, excluding the shooter.
        level.playSound(shooter, BlockPos.containing(pos), boom, SoundSource.BLOCKS, FIRE_BOOM_VOLUME, 0.9f);
        // Direct packet to the shooter, who is excluded from the broadcast above.
        if (shooter instanceof ServerPlayer sp) {
            // Played at the shooter's own position at volume 0.5, not at the muzzle.
            sp.connection.send(new ClientboundSoundPacket(
                    SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS,
                    sp.getX(), sp.getY(), sp.getZ(),
                    0.5f, 0.9f, sp.getRandom().nextLong()));
        }
    }

    /**
     * Attempts to fire the cannon. Returns true on successful fire (consumed charge + spawned ball).
     * Server-side only; always returns false on the client.
     */
    public boolean tryFire(Level world, BlockPos pos, BlockState state, @Nullable Player shooter) {
        if (world.isClientSide()) return false;
        // Cooldown is checked before the gamerule, and the ServerLevel cast is only reached after
        // the client check.
        if (isOnCooldown(world.getGameTime())) return false;
        // Respect the server-wide cannon gamerule.
        ServerLevel serverWorld = (ServerLevel) world;
        if (!serverWorld.getGameRules().get(MagicDriveMod.ENABLE_CANNONS)) return false;

        // The whole gunpowder stack is the charge and is all spent in one shot. For example, 7
        // gunpowder gives charge 7.
        int charge = getGunpowderCount();
        if (charge < MIN_CHARGE) return false;
        if (!hasCannonball()) return false;

        // Consume both slots before spawning the projectile.
        items.set(SLOT_GUNPOWDER, ItemStack.EMPTY);
        items.set(SLOT_CANNONBALL, ItemStack.EMPTY);
        setChanged();
        updateLoadedBlockState();

        Direction facing = state.getValue(CannonBlock.FACING);
        // Spawn the ball 1.0 block out / 0.5 up from the cannon center to clear its own hitbox.
        Vec3 muzzlePos = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(1.0)).add(0, 0.5, 0);

        double angleRad = Math.toRadians(22.5);
        double speed = CannonBallistics.jitteredSpeedForCharge(charge, serverWorld.getRandom());
        double horizontalSpeed = speed * Math.cos(angleRad);
        double verticalSpeed = speed * Math.sin(angleRad);
        double vx = facing.getStepX() * horizontalSpeed;
        double vz = facing.getStepZ() * horizontalSpeed;
        double vy = verticalSpeed;
        CannonballEntity ball = new CannonballEntity(world, muzzlePos.x, muzzlePos.y, muzzlePos.z);
        ball.setCharge(charge);
        ball.setDeltaMovement(vx, vy, vz);
        serverWorld.addFreshEntity(ball);

        playFireBoom(serverWorld, muzzlePos, shooter);
        serverWorld.sendParticles(ParticleTypes.EXPLOSION, muzzlePos.x, muzzlePos.y, muzzlePos.z, 1, 0, 0, 0, 0);
        serverWorld.sendParticles(ParticleTypes.LARGE_SMOKE, muzzlePos.x, muzzlePos.y, muzzlePos.z, 6, 0.3, 0.3, 0.3, 0.02);

        markFired(world.getGameTime());
        return true;
    }

    /** Current charge level (= gunpowder stack size). */
    public int getGunpowderCount() {
        ItemStack stack = items.get(SLOT_GUNPOWDER);
        // A non-gunpowder item in the slot counts as no charge.
        return stack.is(Items.GUNPOWDER) ? stack.getCount() : 0;
    }

    /** Add {@code amount} to the gunpowder stack, capped at {@link #MAX_GUNPOWDER}. */
    public void addGunpowder(int amount) {
        ItemStack stack = items.get(SLOT_GUNPOWDER);
        if (stack.isEmpty()) {
            items.set(SLOT_GUNPOWDER, new ItemStack(Items.GUNPOWDER, Math.min(amount, MAX_GUNPOWDER)));
        } else {
            // Any excess is discarded, not returned. For example, 8 + 5 leaves 10 and loses 3.
            stack.setCount(Math.min(stack.getCount() + amount, MAX_GUNPOWDER));
        }
        setChanged();
        updateLoadedBlockState();
    }

    /** Convenience: does the cannonball slot contain a cannonball? */
    public boolean hasCannonball() {
        return items.get(SLOT_CANNONBALL).is(MagicDriveMod.CANNONBALL_ITEM);
    }

    public void setCannonball(boolean present) {
        if (present) {
            items.set(SLOT_CANNONBALL, new ItemStack(MagicDriveMod.CANNONBALL_ITEM, 1));
        } else {
            items.set(SLOT_CANNONBALL, ItemStack.EMPTY);
        }
        setChanged();
        updateLoadedBlockState();
    }

    public boolean wasPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    // --- WorldlyContainer ---

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face exposes both slots; canPlaceItemThroughFace decides which slot accepts an
        // item.
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
        if (!canPlaceItem(slot, stack)) return false;
        if (slot == SLOT_GUNPOWDER) {
            // Hopper-safe accept gate: only accept another gunpowder if the existing stack has room.
            return getGunpowderCount() < MAX_GUNPOWDER;
        }
        if (slot == SLOT_CANNONBALL) {
            // Only an empty cannonball slot accepts an insert, which keeps it at one ball.
            return items.get(SLOT_CANNONBALL).isEmpty();
        }
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
        // Extraction is allowed from any face and any slot.
        return true;
    }

    // --- Container ---

    @Override
    public int getContainerSize() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
            updateLoadedBlockState();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(items, slot);
        updateLoadedBlockState();
        setChanged();
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored first and trimmed in place, so the trim applies to the stored
        // instance. Trimmed items are lost.
        items.set(slot, stack);
        // Enforce per-slot caps.
        if (slot == SLOT_GUNPOWDER && stack.getCount() > MAX_GUNPOWDER) {
            stack.setCount(MAX_GUNPOWDER);
        }
        if (slot == SLOT_CANNONBALL && stack.getCount() > 1) {
            stack.setCount(1);
        }
        updateLoadedBlockState();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_GUNPOWDER) return stack.is(Items.GUNPOWDER);
        if (slot == SLOT_CANNONBALL) return stack.is(MagicDriveMod.CANNONBALL_ITEM);
        return false;
    }

    @Override
    public int getMaxStackSize() {
        // Gunpowder stacks cap at MAX_GUNPOWDER; cannonball slot caps at 1 via the explicit check in setItem.
        return MAX_GUNPOWDER;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    private void updateLoadedBlockState() {
        // The level can still be null during load, before the block entity is placed.
        if (level == null || worldPosition == null) return;
        BlockState state = getBlockState();
        // Counts as loaded only with a cannonball and at least MIN_CHARGE gunpowder.
        CannonBlock.updateLoadedState(level, worldPosition, state, hasCannonball() && getGunpowderCount() >= MIN_CHARGE);
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.magicdrive.cannon");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInv, Player player) {
        return new CannonScreenHandler(syncId, playerInv, this);
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        ContainerHelper.saveAllItems(view, items);
        view.putLong("LastFireTime", lastFireTime);
        view.putBoolean("Powered", powered);
        view.putBoolean("Outpost", outpost);
        if (operatorBox != null) {
            view.putBoolean("HasOpBox", true);
            // Bounds are saved as ints: mins are floored and maxes ceiled, so a fractional box
            // only grows. For example, 3.2..7.5 is saved as 3..8.
            view.putInt("OpMinX", (int) Math.floor(operatorBox.minX));
            view.putInt("OpMinY", (int) Math.floor(operatorBox.minY));
            view.putInt("OpMinZ", (int) Math.floor(operatorBox.minZ));
            view.putInt("OpMaxX", (int) Math.ceil(operatorBox.maxX));
            view.putInt("OpMaxY", (int) Math.ceil(operatorBox.maxY));
            view.putInt("OpMaxZ", (int) Math.ceil(operatorBox.maxZ));
        }
        // nextOutpostFire and afkTracking are not persisted; they rebuild after load.
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        // Cleared first so slots missing from the save end up empty.
        items.clear();
        ContainerHelper.loadAllItems(view, items);
        lastFireTime = view.getLongOr("LastFireTime", Long.MIN_VALUE);
        powered = view.getBooleanOr("Powered", false);
        outpost = view.getBooleanOr("Outpost", false);
        if (view.getBooleanOr("HasOpBox", false)) {
            operatorBox = new AABB(
                    view.getIntOr("OpMinX", worldPosition.getX()),
                    view.getIntOr("OpMinY", worldPosition.getY()),
                    view.getIntOr("OpMinZ", worldPosition.getZ()),
                    view.getIntOr("OpMaxX", worldPosition.getX() + 1),
                    view.getIntOr("OpMaxY", worldPosition.getY() + 1),
                    view.getIntOr("OpMaxZ", worldPosition.getZ() + 1));
        } else {
            operatorBox = null;
        }
    }
}
