/*
 * Gives a dyeable block item that places its block with a color property read from the stack's
 * dyed-color component. readColor turns a stored RGB value back into a dye color. applyDyedColor
 * and stackOf go the other way and write a dye color onto a stack, so a value written by one reads
 * back as the same color in the other.
 */
package net.galbenix.mod.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Block item whose placed state takes its color from the stack's dyed-color component.
 * Non-white stacks carry that component with its tooltip line hidden.
 */
public class WoolBlockItem extends BlockItem {
    private final EnumProperty<DyeColor> colorProperty;

    public WoolBlockItem(Block block, Item.Properties settings, EnumProperty<DyeColor> colorProperty) {
        super(block, settings);
        this.colorProperty = colorProperty;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        BlockState state = super.getPlacementState(ctx);
        if (state == null) {
            // Passes through a null state, meaning placement is not possible, without touching the
            // color.
            return null;
        }
        DyeColor color = readColor(ctx.getItemInHand());
        return state.setValue(this.colorProperty, color);
    }

    public static DyeColor readColor(ItemStack stack) {
        DyedItemColor dyedComp = stack.get(DataComponents.DYED_COLOR);
        if (dyedComp == null) {
            return DyeColor.WHITE;
        }
        // Only an exact match on the low 24 bits gives a dye. Any other RGB value, like a missing
        // component, falls back to WHITE.
        int rgb = dyedComp.rgb() & 0xFFFFFF;
        for (DyeColor dc : DyeColor.values()) {
            if ((dc.getTextureDiffuseColor() & 0xFFFFFF) == rgb) {
                return dc;
            }
        }
        return DyeColor.WHITE;
    }

    public static ItemStack stackOf(Item item, DyeColor color) {
        return applyDyedColor(new ItemStack(item), color);
    }

    public static ItemStack applyDyedColor(ItemStack stack, DyeColor color) {
        // White stacks and empty stacks are left without the component, so they read back as WHITE
        // through the missing-component path. The stack is changed in place and returned.
        if (color != DyeColor.WHITE && !stack.isEmpty()) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color.getTextureDiffuseColor() & 0xFFFFFF));
            // Hides the dyed-color tooltip line while keeping the component.
            stack.set(
                    DataComponents.TOOLTIP_DISPLAY,
                    TooltipDisplay.DEFAULT.withHidden(DataComponents.DYED_COLOR, true));
        }
        return stack;
    }
}
