// Stand-in for Minecraft's HangingEntity (net.minecraft.world.entity.decoration), written from the mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A block-attached entity that faces away from the block it hangs on. */
public abstract class HangingEntity extends BlockAttachedEntity {
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.pos = pos;
    }

    @Override
    public Direction getDirection() { return direction; }

    protected void setDirection(Direction direction) {
        this.direction = direction;
        // Accepts up and down as well, where Minecraft's HangingEntity rejects non-horizontal
        // facings.
        if (direction.getAxis().isHorizontal()) {
            setYRot(direction.get2DDataValue() * 90.0f);
            setXRot(0.0f);
        } else {
            setXRot(-90.0f * direction.getAxisDirection().getStep());
            setYRot(0.0f);
        }
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        recalculateBoundingBox();
    }

    @Override
    protected void recalculateBoundingBox() {
        double x = pos.getX() + 0.5 - direction.getStepX() * 0.46875;
        double y = pos.getY() + 0.5 - direction.getStepY() * 0.46875;
        double z = pos.getZ() + 0.5 - direction.getStepZ() * 0.46875;
        setPosRaw(x, y, z);
        // Every hanging entity gets the same half-block cube, while Minecraft sizes it per
        // subclass.
        setBoundingBox(new net.minecraft.world.phys.AABB(x - 0.25, y - 0.25, z - 0.25, x + 0.25, y + 0.25, z + 0.25));
    }
}
