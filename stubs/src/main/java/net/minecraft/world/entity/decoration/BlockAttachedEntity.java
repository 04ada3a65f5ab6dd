// Stand-in for Minecraft's BlockAttachedEntity (net.minecraft.world.entity.decoration), written from the mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity fixed to a block (frames, paintings, lead knots); saves that block as "block_pos". */
public abstract class BlockAttachedEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() { return pos; }

    protected void setBlockPos(BlockPos pos) {
        this.pos = pos;
        recalculateBoundingBox();
    }

    protected void recalculateBoundingBox() {
        // Only centres the entity on its block; in Minecraft this method is abstract and each
        // subclass sets its box.
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putIntArray("block_pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getIntArray("block_pos").ifPresent(a -> {
            if (a.length == 3) this.pos = new BlockPos(a[0], a[1], a[2]);
        });
    }
}
