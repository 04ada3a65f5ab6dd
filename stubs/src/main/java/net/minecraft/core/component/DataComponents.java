// Stand-in for Minecraft's DataComponents (net.minecraft.core.component), written from the mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The component kinds the mod uses, registered in BuiltInRegistries.DATA_COMPONENT_TYPE with their codecs. */
public final class DataComponents {
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", DyedItemColor.CODEC);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", WrittenBookContent.CODEC);
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display", TooltipDisplay.CODEC);
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color", DyeColor.CODEC);
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", BannerPatternLayers.CODEC);

    private DataComponents() {}

    /**
     * Each type gets only a persistent codec, while the game's component types also carry a
     * network stream codec.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
            DataComponentType.<T>builder().persistent(codec).build());
    }
}
