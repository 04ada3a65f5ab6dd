/*
 * Block that takes its outline and collision shapes straight from the shared constants on
 * BalloonFootBlock instead of building its own, so both blocks always report the same shapes. It
 * adds no state properties of its own.
 */
package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Vine balloon foot. Uses the same outline and collision shapes as
 * {@link BalloonFootBlock}.
 */
public class VineBalloonFootBlock extends Block implements BalloonFoot {

	/**
	 * Rebuilds the block from its Properties alone, which is enough because the constructor keeps
	 * nothing beyond the settings it passes to the parent.
	 */
	public static final MapCodec<VineBalloonFootBlock> CODEC = simpleCodec(VineBalloonFootBlock::new);

	public VineBalloonFootBlock(BlockBehaviour.Properties settings) {
		super(settings);
	}

	@Override
	protected MapCodec<? extends VineBalloonFootBlock> codec() {
		return CODEC;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
		return BalloonFootBlock.OUTLINE_SHAPE;
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
		return BalloonFootBlock.COLLISION_SHAPE;
	}
}
