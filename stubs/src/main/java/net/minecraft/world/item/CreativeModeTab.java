// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

/** A creative inventory tab; its entries are added through an Output. */
public class CreativeModeTab {
    public interface Output {
        void accept(ItemStack stack);

        default void accept(Item item) { accept(new ItemStack(item)); }
    }
}
