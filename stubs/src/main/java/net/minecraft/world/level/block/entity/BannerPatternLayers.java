// Stand-in for Minecraft's BannerPatternLayers (net.minecraft.world.level.block.entity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/** The pattern layers of a banner or flag, bottom first. */
public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public static final Codec<BannerPatternLayers> CODEC =
            Layer.CODEC.listOf().xmap(BannerPatternLayers::new, BannerPatternLayers::layers);

    public BannerPatternLayers {
        layers = List.copyOf(layers);
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
        /**
         * Any id decodes to a new direct holder here; Minecraft resolves it in the pattern
         * registry.
         */
        private static final Codec<Holder<BannerPattern>> PATTERN_CODEC = Identifier.CODEC.xmap(
                id -> Holder.direct(new BannerPattern(id, "block.minecraft.banner." + id.getPath())),
                h -> h.value().assetId());
        /**
         * Unknown color names become WHITE here; Minecraft's codec rejects them.
         */
        private static final Codec<DyeColor> COLOR_CODEC =
                Codec.STRING.xmap(s -> DyeColor.byName(s, DyeColor.WHITE), DyeColor::getSerializedName);

        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                PATTERN_CODEC.fieldOf("pattern").forGetter(Layer::pattern),
                COLOR_CODEC.fieldOf("color").forGetter(Layer::color)
        ).apply(i, Layer::new));
    }
}
