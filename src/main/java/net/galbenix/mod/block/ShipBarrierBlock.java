package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible barrier block whose collision height is set by {@link #Y_SHAPE}.
 * {@link AbstractBoat} entities pass through it; everything else collides.
 *
 * <p>Y_SHAPE values:
 *   <ul>
 *     <li>0: no collision</li>
 *     <li>1..8: anchored at the bottom, {@code Y_SHAPE/8} tall</li>
 *     <li>9..15: anchored at the top, {@code (Y_SHAPE-8)/8} tall</li>
 *     <li>16: full cube</li>
 *   </ul>
 *
 * <p>Always renders invisible and has no outline shape.
 */
public class ShipBarrierBlock extends Block {

	/**
	 * The range 0..16 gives 17 values, each one an index into CACHED_SHAPES.
	 */
	public static final IntegerProperty Y_SHAPE = IntegerProperty.create("y_shape", 0, 16);

	public static final int SHAPE_EMPTY = 0;
	public static final int SHAPE_FULL = 16;

	public static final MapCodec<ShipBarrierBlock> CODEC = simpleCodec(ShipBarrierBlock::new);

	// Pre-built voxel shapes indexed by Y_SHAPE value. VoxelShape is
	// immutable; shared instances are safe.
	private static final VoxelShape[] CACHED_SHAPES;

	static {
		// The size must stay equal to the number of Y_SHAPE values, or a lookup in
		// getCollisionShape goes out of bounds.
		CACHED_SHAPES = new VoxelShape[17];
		for (int s = 0; s <= 16; s++) {
			final double yLo;
			final double yHi;
			if (s == 0) {
				// Empty.
				yLo = 0;
				yHi = 0;
			} else if (s <= 8) {
				// Anchored at bottom: from 0 up to s/8.
				yLo = 0;
				yHi = s / 8.0;
			} else if (s <= 15) {
				// Anchored at top: from 1 - (s-8)/8 up to 1.
				yLo = 1.0 - (s - 8) / 8.0;
				yHi = 1.0;
			} else {
				// 16: full cube.
				yLo = 0;
				yHi = 1.0;
			}
			// Only build a box when it has volume.
			CACHED_SHAPES[s] = (yHi > yLo)
					? Shapes.box(0, yLo, 0, 1, yHi, 1)
					: Shapes.empty();
		}
	}

	public ShipBarrierBlock(BlockBehaviour.Properties settings) {
		super(settings);
		// A bare default state blocks the whole cell.
		this.registerDefaultState(this.defaultBlockState().setValue(Y_SHAPE, SHAPE_FULL));
	}

	/** Barrier state anchored at the bottom of the cell, {@code eighths}/8
	 *  tall; {@code eighths} is clamped to 1..8. */
	public static BlockState stateBottomAnchored(ShipBarrierBlock block, int eighths) {
		// An input of 0 becomes 1 and 12 becomes 8, so the result is never empty.
		int clamped = Math.max(1, Math.min(8, eighths));
		return block.defaultBlockState().setValue(Y_SHAPE, clamped);
	}

	/** Barrier state anchored at the top of the cell, {@code eighths}/8 tall;
	 *  {@code eighths} is clamped to 1..7 and stored as {@code 8 + eighths}. */
	public static BlockState stateTopAnchored(ShipBarrierBlock block, int eighths) {
		// This stops at 7 because 8/8 anchored at the top would equal the full cube; 3 is stored
		// as 11.
		int clamped = Math.max(1, Math.min(7, eighths));
		return block.defaultBlockState().setValue(Y_SHAPE, 8 + clamped);
	}

	/** Barrier state filling the whole cell. */
	public static BlockState stateFull(ShipBarrierBlock block) {
		return block.defaultBlockState().setValue(Y_SHAPE, SHAPE_FULL);
	}

	@Override
	public MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(Y_SHAPE);
	}

	/**
	 * Boats get {@code Shapes.empty()} and pass through; every other context
	 * gets the cached shape for this state's Y_SHAPE.
	 */
	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// Contexts with no boat entity, including those with no entity at all, get the stored
		// shape.
		if (context instanceof EntityCollisionContext esc && esc.getEntity() instanceof AbstractBoat) {
			return Shapes.empty();
		}
		return CACHED_SHAPES[state.getValue(Y_SHAPE)];
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// No outline — barrier is not interactable / not visible to the player.
		return Shapes.empty();
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}
}
