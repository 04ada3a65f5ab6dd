package net.galbenix.mod.ship;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.entity.GhastDriveBodyEntity;
import net.galbenix.mod.entity.ShipEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Tests a ship's next hull cells against the world and pushes other entities out of them.
 */
public final class CollisionHandler {

    private CollisionHandler() {
    }

    public enum CollisionResult {
        /** Every new cell is free. */
        CLEAR,
        /** A new cell holds something the hull cannot enter. */
        HARD_OBSTACLE
    }

    /** Outcome of a movement check; {@code hitPos} and {@code hitState} are null when clear. */
    public record CollisionInfo(CollisionResult result, @Nullable BlockPos hitPos, @Nullable BlockState hitState) {
    }

    private static final CollisionInfo CLEAR_INFO = new CollisionInfo(CollisionResult.CLEAR, null, null);

    /** {@link #checkMovement(ServerLevel, Set, Set, Block, Map, Integer)} with no state cache and no lava limit. */
    public static CollisionInfo checkMovement(ServerLevel world, Set<BlockPos> current, Set<BlockPos> next,
                                              Block fluidBlock) {
        return checkMovement(world, current, next, fluidBlock, null, null);
    }

    /**
     * Checks the cells the hull enters: those in {@code next} but not in {@code current}. Air,
     * the ship's fluid, light blocks, bubble columns and the two barrier blocks are free; any
     * other block is a hard obstacle, and is reported with its position and state (the callers
     * break ice and start portal transit from it). Lava at or above {@code lavaCollisionAboveY}
     * is hard even when it is the ship's fluid; null leaves this check out, and the blimp passes
     * {@link Integer#MIN_VALUE} to turn it off (lava is never its fluid, so lava is hard to it as
     * any other block). When several cells are hard, a nether portal is the one reported.
     *
     * @param stateCache block states read so far this tick, filled as cells are read; may be null
     */
    public static CollisionInfo checkMovement(ServerLevel world, Set<BlockPos> current, Set<BlockPos> next,
                                              Block fluidBlock, @Nullable Map<BlockPos, BlockState> stateCache,
                                              @Nullable Integer lavaCollisionAboveY) {
        CollisionInfo hit = CLEAR_INFO;
        for (BlockPos pos : next) {
            if (current.contains(pos)) continue;
            BlockState state = stateCache != null
                    ? stateCache.computeIfAbsent(pos, world::getBlockState)
                    : world.getBlockState(pos);
            boolean hardLava = lavaCollisionAboveY != null && state.is(Blocks.LAVA)
                    && pos.getY() >= lavaCollisionAboveY;
            if (!hardLava && isPassable(state, fluidBlock)) continue;
            if (PortalTransitGateway.isNetherPortal(state)) {
                return new CollisionInfo(CollisionResult.HARD_OBSTACLE, pos, state);
            }
            if (hit == CLEAR_INFO) {
                hit = new CollisionInfo(CollisionResult.HARD_OBSTACLE, pos, state);
            }
        }
        return hit;
    }

    /** The test the ship makes where it sweeps its cells: what a hull may share a cell with. */
    private static boolean isPassable(BlockState state, Block fluidBlock) {
        return state.isAir()
                || state.is(fluidBlock)
                || state.is(Blocks.LIGHT)
                || state.is(Blocks.BUBBLE_COLUMN)
                || state.getBlock() instanceof ShipBarrierBlock
                || state.getBlock() instanceof ShipLadderBarrierBlock;
    }

    /**
     * Moves every entity whose box reaches into one of {@code nextPositions} along by
     * {@code movement}, so the hull does not swallow it. Passengers go with their vehicles; the
     * ship's towed mobs, its deck walkers and its drives' ghast bodies are left alone, as they move
     * with the ship.
     * Entities whose feet are below {@code waterLevel} are only pushed sideways, so they keep
     * floating at their height. The cells already place the hull, so {@code nextPos} is not read.
     */
    public static void pushEntities(ServerLevel world, ShipEntity ship, Set<BlockPos> nextPositions,
                                    Vec3 nextPos, Vec3 movement, double waterLevel) {
        if (nextPositions.isEmpty()) return;
        // Box around all the new cells, to find the candidates.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : nextPositions) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        AABB cellsBox = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // Other hulls are left to the ships' own overlap rules; the ghast bodies of this ship's
        // drives are placed by the ship.
        // Passengers go with their vehicles, so only the vehicle is pushed.
        List<Entity> candidates = world.getEntities(ship, cellsBox, e ->
                !e.isPassenger()
                && !(e instanceof ShipEntity)
                && !(e instanceof GhastDriveBodyEntity body && body.isAttachedToShip())
                && !ship.isTowedMob(e.getUUID())
                && !ship.isDeckWalker(e.getUUID()));
        for (Entity e : candidates) {
            if (!touchesAnyCell(e.getBoundingBox(), nextPositions)) continue;
            Vec3 push = e.getY() < waterLevel ? new Vec3(movement.x, 0, movement.z) : movement;
            e.teleportTo(e.getX() + push.x, e.getY() + push.y, e.getZ() + push.z);
        }
    }

    private static boolean touchesAnyCell(AABB box, Set<BlockPos> cells) {
        // Boxes that only touch a cell's face, like feet resting on the deck, do not count.
        for (BlockPos cell : cells) {
            if (box.intersects(new AABB(cell))) return true;
        }
        return false;
    }
}
