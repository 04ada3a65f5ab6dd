/*
 * Slab block that stores a dye color in its block state next to the usual slab properties, with
 * white as the default. Both pick-block and broken-block drops pass through applyDyedColor with
 * that color, so the item you get back carries the slab's color. The class only stores and reads
 * the color; the default state is the only place it sets one.
 */
package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Colored wool slab with no sail/envelope semantics. */
public class WoolSlabBlock extends SlabBlock {
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

	public static final MapCodec<WoolSlabBlock> CODEC = simpleCodec(WoolSlabBlock::new);

	public WoolSlabBlock(BlockBehaviour.Properties settings) {
		super(settings);
		this.registerDefaultState(this.defaultBlockState().setValue(COLOR, DyeColor.WHITE));
	}

	@Override
	public MapCodec<? extends SlabBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The parent call has to run so the slab's own properties stay registered next to COLOR;
		// without it, states would lose their slab type.
		super.createBlockStateDefinition(builder);
		builder.add(COLOR);
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader world, net.minecraft.core.BlockPos pos, BlockState state, boolean includeData) {
		return withColor(super.getCloneItemStack(world, pos, state, includeData), state.getValue(COLOR));
	}

	@Override
	protected java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder builder) {
		java.util.List<ItemStack> drops = super.getDrops(state, builder);
		DyeColor color = state.getValue(COLOR);
		// A white slab returns the loot-table drops unchanged. For any other color, each stack in
		// the list is mapped through withColor and the result is collected into a new list.
		if (color == DyeColor.WHITE) return drops;
		return drops.stream().map(s -> withColor(s, color)).toList();
	}

	/**
	 * Callers use the stack that applyDyedColor returns rather than counting on the argument being
	 * changed in place.
	 */
	private static ItemStack withColor(ItemStack stack, DyeColor color) {
		return net.galbenix.mod.item.WoolBlockItem.applyDyedColor(stack, color);
	}
}
