package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.FlagBlock;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.network.ShipBlockStateUpdatePayload;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Entity carrying a ship made of stored blocks.
 */
public class ShipEntity extends Entity {

    // ── Block data ───────────────────────────────────────────────────────

    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

    /** Fast lookup: ship-local relative position → index in {@link #shipBlocks}. */
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

    /** Heading the ship was built at; snapped to a cardinal to find its fore-aft axis. */
    private float originalHeading = 0.0f;

    /** Horizontal forward thrust per tick, computed from the sail-limited forward speed. */
    private float thrustForce = 0.0f;

    /** Horizontal reverse thrust per tick, from the forward speed capped at 1 block/s. */
    private float reverseThrust = 0.0f;

    /** Per-tick yaw rate. Shrinks as the hull length grows from 20 to 80 blocks,
     *  so longer hulls turn slower. Default = the 1.8 baseline. */
    private float effectiveTurnRate = 1.8f;

    /** Lowest ship-local rel-Y that holds a sail.
     *  {@link Integer#MAX_VALUE} when the ship has no sails. */
    private int lowestSailRelY = Integer.MAX_VALUE;

    /** Number of sails with no wind-blocking block within 3 blocks in front of or
     *  behind them. */
    private int effectiveSailCount = 0;

    // ── Ship mode ────────────────────────────────────────────────────────
    private ShipMode shipMode = ShipMode.WATER;
    protected double draftDepth = 1.0;

    /** Server-side cache of live BlockEntity instances keyed by ship-local rel-pos.
     *  Created lazily from a StoredBlock's NBT and written back to {@link #shipBlocks}
     *  by {@link #flushCachedBlockEntities}. */
    private final Map<BlockPos, BlockEntity> serverBlockEntityCache = new HashMap<>();

    /** True if the ship has any ghast drive blocks. */
    private boolean hasAnyGhastDrive = false;

    /** True when the hull has a valid iron bow and may break ice. */
    private boolean canBreakIce = false;

    /** Forward axis of the icebreaker. {@code true} = Z axis, {@code false} = X axis.
     * The perpendicular axis is the other one. */
    private boolean iceForwardAxisIsZ = true;

    /** Forward direction along {@link #iceForwardAxisIsZ}: +1 (positive) or -1 (negative). */
    private int iceForwardSign = 1;

    /** Ship-local Y of the submerged iron row. */
    private int iceWaterlineLocalY = 0;

    /** Raw forward-axis coord of the submerged bow row. */
    private int iceBowCoord = 0;

    /** Inclusive perpendicular-axis bounds of the submerged row (raw coords). */
    private int icePerpMin = 0;
    private int icePerpMax = 0;

    /** Per-column front reach. Indexed [perpRaw - icePerpMin], value is the
     * <b>signed</b> forward coord (raw × sign) of the column's foremost block in the
     * submerged row. {@link Integer#MIN_VALUE} = no block in that column. */
    private int[] iceBowFrontByPerp = new int[0];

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

    private record GhastDriveCacheEntry(BlockPos rel, Direction facing) {}

    /** Cached ghast-drive positions + facing, rebuilt by recomputeHullFlags(). */
    private final List<GhastDriveCacheEntry> ghastDriveCache = new ArrayList<>();
    /** True if any stored block emits light above level 1. */
    private boolean hasLuminantBlocks = false;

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
        double sailSpeed = 23.0 * sailRatio;
        double modeCap = shipMode.maxForwardBps();
        if (level() instanceof ServerLevel sl) {
            int rule = sl.getGameRules().get(MagicDriveMod.MAX_SHIP_SPEED);
            // The rule is divided by 14.0, not 14, to avoid integer division. A rule of 14 leaves
            // the mode cap as is and 28 doubles it. Off the server the cap stays unscaled.
            modeCap = shipMode.maxForwardBps() * (rule / 14.0);
        }
        // Forward speed is the smallest of hull length, mode cap and sail speed. For example, 10
        // clear sails on displacement 100 give a ratio of 0.1 and 23 × 0.1 = 2.3 blocks/s. That is
        // below a 30-block hull and a cap of 8, so the result is 0.115 blocks/tick.
        double forwardBps = Math.min(hullLength, Math.min(modeCap, sailSpeed));
        double forwardBpt = forwardBps / 20.0;
        // Reverse is capped at 1 block/s and never exceeds forward speed.
        double reverseBps = Math.min(1.0, forwardBps);
        double reverseBpt = reverseBps / 20.0;
        // Both thrusts use the same factor, so reverse/forward thrust equals
        // reverseBps/forwardBps.
        thrustForce = (float) (forwardBpt * 0.029999971389770508);
        reverseThrust = (float) (reverseBpt * 0.029999971389770508);

        // Turn rate falls linearly from the full rate at 20 blocks to about 20% at 80 blocks.
        double turnLength = Math.max(20.0, Math.min(80.0, hullLength));
        double turnRamp = (turnLength - 20.0) / 60.0;
        double turnFactor = 1.0 - turnRamp * 0.7999999970197678;
        effectiveTurnRate = (float) (1.8F * turnFactor);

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
}
