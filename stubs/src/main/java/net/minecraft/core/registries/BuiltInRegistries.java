// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries), written from the mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's fixed registries. Vanilla content registers itself (Registry.register) when its holder class
 * (Blocks, Items, EntityType, SoundEvents, ...) is initialised; the first lookup in a registry loads that class.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
        new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    /**
     * Only the nine registries below exist in this stub; the game builds many more, such as one
     * for particle types.
     */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
        add(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER =
        add(Registries.RECIPE_SERIALIZER, null, "net.minecraft.world.item.crafting.RecipeSerializer");
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, "empty", "net.minecraft.world.level.material.Fluids");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
        add(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");

    private BuiltInRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultPath, String bootstrapClass) {
        MappedRegistry<T> registry = new MappedRegistry<>(key,
            defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), bootstrapClass);
        ((Registry) REGISTRY).registerValue(ResourceKey.create((ResourceKey) REGISTRY.key(), key.identifier()), registry);
        return registry;
    }
}
