/*
 * A block whose state holds a dye color, starting white. It shows a stepped, rounded base with a
 * narrow post as its outline, but collides as a full cube. The chosen color is written onto both
 * the pick-block item and the dropped items through WoolBlockItem.applyDyedColor.
 */
package net.galbenix.mod.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.galbenix.mod.item.WoolBlockItem;

public class BalloonFootBlock extends Block implements BalloonFoot {
	/**
	 * The color lives in the block state, so each color is a distinct state of one block.
	 */
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

	/**
	 * Coordinates are in sixteenths of a block: five slabs in the lower half, widest at z 6 to 10
	 * (x 2 to 14), and a 6-wide post in the upper half.
	 */
	static final VoxelShape OUTLINE_SHAPE = Shapes.or(
			box(4.0, 0.0, 2.0, 12.0, 8.0, 4.0),
			box(3.0, 0.0, 4.0, 13.0, 8.0, 6.0),
			box(2.0, 0.0, 6.0, 14.0, 8.0, 10.0),
			box(3.0, 0.0, 10.0, 13.0, 8.0, 12.0),
			box(4.0, 0.0, 12.0, 12.0, 8.0, 14.0),
			box(5.0, 8.0, 5.0, 11.0, 16.0, 11.0));
	/**
	 * Entities are stopped by the whole cell, even where the outline leaves gaps.
	 */
	static final VoxelShape COLLISION_SHAPE = Shapes.block();

	public BalloonFootBlock(BlockBehaviour.Properties settings) {
		super(settings);
		this.registerDefaultState(this.defaultBlockState().setValue(COLOR, DyeColor.WHITE));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(COLOR);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
		return OUTLINE_SHAPE;
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
		return COLLISION_SHAPE;
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state, boolean includeData) {
		// Unlike drops, the pick-block stack gets a color applied even when the state is white.
		return withColor(super.getCloneItemStack(world, pos, state, includeData), state.getValue(COLOR));
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		List<ItemStack> drops = super.getDrops(state, builder);
		DyeColor color = state.getValue(COLOR);
		// White drops are returned as they are, without applying a color.
		if (color == DyeColor.WHITE) {
			return drops;
		}
		// Every drop stack is recolored, not just the block's own item.
		return drops.stream().map(s -> withColor(s, color)).toList();
	}

	private static ItemStack withColor(ItemStack stack, DyeColor color) {
		return WoolBlockItem.applyDyedColor(stack, color);
	}
}
