// Stand-in for Minecraft's ItemStackRenderState (net.minecraft.client.renderer.item), written from the mod's callers.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The resolved look of one item stack; empty until a resolver fills it. */
public class ItemStackRenderState {
    ItemStack stack;
    ItemDisplayContext displayContext;

    public void clear() {
        stack = null;
        displayContext = null;
    }

    public boolean isEmpty() {
        return stack == null;
    }

    public ItemStack stack() { return stack; }

    /** Item models are not loaded here, so nothing is drawn. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}
}
