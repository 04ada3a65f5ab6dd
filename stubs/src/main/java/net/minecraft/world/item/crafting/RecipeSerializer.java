// Stand-in for Minecraft's RecipeSerializer (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/** How a recipe type is read from data files and sent over the network. */
public class RecipeSerializer<T extends Recipe<?>> {
    /** The vanilla data recipe types; registered when the serializer registry is first asked. */
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.RECIPE_SERIALIZER,
            net.minecraft.resources.Identifier.withDefaultNamespace("crafting_shapeless"),
            new RecipeSerializer<>(ShapelessRecipe.MAP_CODEC, null));

    private final MapCodec<T> codec;
    private final StreamCodec<ByteBuf, T> streamCodec;

    public RecipeSerializer(MapCodec<T> codec, StreamCodec<ByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public MapCodec<T> codec() { return codec; }

}
