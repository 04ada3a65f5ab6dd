// Stand-in for Minecraft's NbtUtils (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;
import java.util.Optional;

/**
 * Converts a block state to and from a tag of its block id and property value names.
 */
public final class NbtUtils {
    private NbtUtils() {}

    /** {"Name": block id, "Properties": {property: value name}} */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.putString(e.getKey().getName(), e.getKey().valueName(e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("Name");
        if (name.isEmpty()) return Blocks.AIR.defaultBlockState();
        Identifier id = Identifier.tryParse(name.get());
        // A malformed id reads as air here, unlike Minecraft, whose parse throws.
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends net.minecraft.core.Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        Optional<CompoundTag> props = tag.getCompound("Properties");
        if (props.isPresent()) {
            for (String key : props.get().keySet()) {
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property != null) {
                    state = setValueHelper(state, property, props.get().getStringOr(key, ""));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValueHelper(BlockState state, Property<T> property, String valueName) {
        Optional<T> value = property.getValue(valueName);
        // An unknown value name is dropped without the warning Minecraft logs.
        return value.isPresent() ? state.setValue(property, value.get()) : state;
    }
}
