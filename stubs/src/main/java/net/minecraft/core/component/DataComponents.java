// Stand-in for Minecraft's DataComponents (net.minecraft.core.component), written from the mod's callers.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The component kinds the mod uses, registered in BuiltInRegistries.DATA_COMPONENT_TYPE (codecs are the item side's). */
public final class DataComponents {
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");
    public static final DataComponentType<MapId> MAP_ID = register("map_id");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content");
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display");
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns");

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
            DataComponentType.<T>builder().build());
    }
}
