// Stand-in for Minecraft's HappyGhastRenderState (net.minecraft.client.renderer.entity.state), written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HappyGhastRenderState extends LivingEntityRenderState {
    public boolean isRidden;
    public boolean isLeashHolder;
    public ItemStack bodyItem = ItemStack.EMPTY;
}
