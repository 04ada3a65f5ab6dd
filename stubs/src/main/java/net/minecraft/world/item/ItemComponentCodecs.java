// Stand-in helper for Minecraft's item component saving (net.minecraft.world.item): component ids and codecs.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.saveddata.maps.MapId;

/** How ItemStack.CODEC names and writes each component kind. */
final class ItemComponentCodecs {
    private static final Map<DataComponentType<?>, Codec<?>> CODECS = new IdentityHashMap<>();

    static {
        CODECS.put(DataComponents.DYED_COLOR, DyedItemColor.CODEC);
        CODECS.put(DataComponents.BASE_COLOR, DyeColor.CODEC);
        CODECS.put(DataComponents.BANNER_PATTERNS, BannerPatternLayers.CODEC);
        CODECS.put(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.CODEC);
        CODECS.put(DataComponents.WRITTEN_BOOK_CONTENT, WrittenBookContent.CODEC);
        CODECS.put(DataComponents.MAP_ID, MapId.CODEC);
    }

    private ItemComponentCodecs() {}

    static String name(DataComponentType<?> type) {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        return id == null ? null : id.toString();
    }

    static DataComponentType<?> byName(String name) {
        Identifier id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id)) return null;
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
    }

    @SuppressWarnings("unchecked")
    static <T> Codec<T> codec(DataComponentType<T> type) {
        Codec<T> own = type.codec();
        return own != null ? own : (Codec<T>) CODECS.get(type);
    }
}
