package net.galbenix.mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.galbenix.mod.MagicDriveMod;

/**
 * Holds the drive's engaged flag and facing, and defines the area searched for ship blocks.
 */
public class MagicDriveBlockEntity extends BlockEntity {

    // Extents of the capture area around the drive block
    public static final int SHIP_HALF_WIDTH = 36;
    /**
     * Forward and backward run along the facing, and half width runs to each side. The area is 73
     * wide, 129 long and 73 tall including the drive block.
     */
    public static final int SHIP_FORWARD = 64;
    public static final int SHIP_BACKWARD = 64;
    public static final int SHIP_UP = 48;
    public static final int SHIP_DOWN = 24;

    private boolean active = false;
    /** Stored facing, used when the block state has no facing property. */
    private Direction facing = Direction.NORTH;

    public MagicDriveBlockEntity(BlockPos pos, BlockState state) {
        super(MagicDriveMod.MAGIC_DRIVE_BLOCK_ENTITY, pos, state);
    }

    public void setActive(boolean active) {
        this.active = active;
        setChanged();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The block-state facing wins. The stored field is only a fallback.
     */
    public Direction getFacing() {
        BlockState state = this.getBlockState();
        if (state.hasProperty(MagicDriveBlock.FACING)) {
            return state.getValue(MagicDriveBlock.FACING);
        }
        return facing;
    }

    public void setFacing(Direction facing) {
        // Vertical directions are ignored, so the stored facing stays horizontal.
        if (facing.getAxis().isHorizontal()) {
            this.facing = facing;
            setChanged();
        }
    }

    // World-aligned corners of the capture area, computed from the block position and facing.
    public BlockPos getBoundingBoxMin() {
        return computeCornerMin(getBlockPos());
    }

    public BlockPos getBoundingBoxMax() {
        return computeCornerMax(getBlockPos());
    }

    /**
     * This uses getFacing(). For a drive at (0,64,0) facing north, the
     * corners are (−36,40,−64) and (36,112,64).
     */
    private BlockPos computeCornerMin(BlockPos drivePos) {
        Direction facing = getFacing();
        // Compute a world-aligned AABB by transforming each of the 4 rectangle corners
        // Forward/right vectors based on current facing direction
        int fwdX = facing.getStepX();
        int fwdZ = facing.getStepZ();
        Direction right = facing.getClockWise();
        int rightX = right.getStepX();
        int rightZ = right.getStepZ();

        // Four rectangle corners in local space, then transform to world
        int[] xCoords = {
            drivePos.getX() + fwdX * SHIP_FORWARD + rightX * SHIP_HALF_WIDTH,
            drivePos.getX() + fwdX * SHIP_FORWARD - rightX * SHIP_HALF_WIDTH,
            drivePos.getX() - fwdX * SHIP_BACKWARD + rightX * SHIP_HALF_WIDTH,
            drivePos.getX() - fwdX * SHIP_BACKWARD - rightX * SHIP_HALF_WIDTH,
        };
        int[] zCoords = {
            drivePos.getZ() + fwdZ * SHIP_FORWARD + rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() + fwdZ * SHIP_FORWARD - rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() - fwdZ * SHIP_BACKWARD + rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() - fwdZ * SHIP_BACKWARD - rightZ * SHIP_HALF_WIDTH,
        };

        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (int x : xCoords) minX = Math.min(minX, x);
        for (int z : zCoords) minZ = Math.min(minZ, z);

        // The vertical range does not depend on facing.
        return new BlockPos(minX, drivePos.getY() - SHIP_DOWN, minZ);
    }

    private BlockPos computeCornerMax(BlockPos drivePos) {
        Direction facing = getFacing();
        // Compute a world-aligned AABB by transforming each of the 4 rectangle corners
        // Forward/right vectors based on current facing direction
        int fwdX = facing.getStepX();
        int fwdZ = facing.getStepZ();
        Direction right = facing.getClockWise();
        int rightX = right.getStepX();
        int rightZ = right.getStepZ();

        // Four rectangle corners in local space, then transform to world
        int[] xCoords = {
            drivePos.getX() + fwdX * SHIP_FORWARD + rightX * SHIP_HALF_WIDTH,
            drivePos.getX() + fwdX * SHIP_FORWARD - rightX * SHIP_HALF_WIDTH,
            drivePos.getX() - fwdX * SHIP_BACKWARD + rightX * SHIP_HALF_WIDTH,
            drivePos.getX() - fwdX * SHIP_BACKWARD - rightX * SHIP_HALF_WIDTH,
        };
        int[] zCoords = {
            drivePos.getZ() + fwdZ * SHIP_FORWARD + rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() + fwdZ * SHIP_FORWARD - rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() - fwdZ * SHIP_BACKWARD + rightZ * SHIP_HALF_WIDTH,
            drivePos.getZ() - fwdZ * SHIP_BACKWARD - rightZ * SHIP_HALF_WIDTH,
        };

        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int x : xCoords) maxX = Math.max(maxX, x);
        for (int z : zCoords) maxZ = Math.max(maxZ, z);

        return new BlockPos(maxX, drivePos.getY() + SHIP_UP, maxZ);
    }

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        view.putBoolean("Active", active);
        view.putString("Facing", facing.getName());
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        // A missing or vertical facing name keeps the current value, which is north by default.
        active = view.getBooleanOr("Active", false);
        String facingName = view.getStringOr("Facing", "north");
        Direction dir = Direction.byName(facingName);
        if (dir != null && dir.getAxis().isHorizontal()) {
            facing = dir;
        }
    }
}
