package net.galbenix.mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.MagicDriveMod;

/**
 * Block entity of the binnacle. It holds no saved data; it only carries the heading change the
 * client's ship renderer hands to the needle renderer.
 */
public class BinnacleBlockEntity extends BlockEntity {
    /**
     * Client only: the ship's heading change in degrees, set by the ship renderer each frame
     * before the needle is drawn. Never saved; 0 on a binnacle standing in the world.
     */
    public float clientShipHeadingDelta = 0f;

    public BinnacleBlockEntity(BlockPos pos, BlockState state) {
        super(MagicDriveMod.BINNACLE_BLOCK_ENTITY, pos, state);
    }
}
