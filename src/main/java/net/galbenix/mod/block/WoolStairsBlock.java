/*
 * Stair block whose block state carries a dye color, white by default. Pick-block and block drops
 * both pass through withColor, so the item a player gets back carries the placed block's color.
 * The stair model is based on white wool's default state for every color.
 */
package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.galbenix.mod.item.WoolBlockItem;

public class WoolStairsBlock extends StairBlock {
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);
    public static final MapCodec<WoolStairsBlock> CODEC = simpleCodec(WoolStairsBlock::new);

    public WoolStairsBlock(BlockBehaviour.Properties settings) {
        // The base state passed to StairBlock is always white wool. The color exists only in the
        // COLOR property.
        super(Blocks.WOOL.pick(DyeColor.WHITE).defaultBlockState(), settings);
        registerDefaultState(defaultBlockState().setValue(COLOR, DyeColor.WHITE));
    }

    @Override
    public MapCodec<? extends StairBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The super call keeps the stair's own properties. Without adding COLOR here, the setValue
        // in the constructor and every getValue(COLOR) would fail.
        builder.add(COLOR);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state, boolean includeData) {
        return withColor(super.getCloneItemStack(world, pos, state, includeData), state.getValue(COLOR));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = super.getDrops(state, builder);
        DyeColor color = state.getValue(COLOR);
        // Drops from white stairs are returned untouched. For any other color, each stack is
        // remapped into an unmodifiable list.
        if (color == DyeColor.WHITE) {
            return drops;
        }
        return drops.stream().map(stack -> withColor(stack, color)).toList();
    }

    private static ItemStack withColor(ItemStack stack, DyeColor color) {
        return WoolBlockItem.applyDyedColor(stack, color);
    }
}
