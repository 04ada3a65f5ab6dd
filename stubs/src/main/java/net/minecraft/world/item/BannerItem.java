// Stand-in for Minecraft's BannerItem (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

public class BannerItem extends Item {
    private final DyeColor color;

    public BannerItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor getColor() { return color; }
}
