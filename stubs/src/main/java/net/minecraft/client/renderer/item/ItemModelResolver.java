// Stand-in for Minecraft's ItemModelResolver (net.minecraft.client.renderer.item), written from the mod's callers.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    /** Fills the state for a stack shown by a non-living holder (an item frame, say). */
    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity holder) {
        state.clear();
        if (stack == null || stack.isEmpty()) return;
        state.stack = stack.copy();
        state.displayContext = context;
    }
}
