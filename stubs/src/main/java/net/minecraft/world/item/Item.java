// Stand-in for Minecraft's Item (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Block -> its BlockItem, filled by BlockItem's constructor. */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final Map<DataComponentType<?>, Object> components;
    private final String descriptionId;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = new LinkedHashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        // With useBlockDescriptionPrefix this stub keeps no key, so getDescriptionId gives
        // "item.unregistered", as it also does when no id is set; Minecraft builds a "block." key
        // from the id in the first case and throws in the second.
        this.descriptionId = properties.descriptionPrefix
                ? null
                : (id == null ? "item.unregistered" : "item." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.'));
    }

    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.AIR;
    }

    @Override
    public Item asItem() { return this; }

    /** Components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /** Uses before the item breaks; 0 if it does not wear. */
    public int getMaxDamage() { return maxDamage; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        return descriptionId != null ? descriptionId : "item.unregistered";
    }

    /** The id this item was made with, else the one it was registered under. */
    public Identifier getId() {
        if (id != null) return id.identifier();
        return BuiltInRegistries.ITEM.getKey(this);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    @Override
    public String toString() {
        Identifier i = id != null ? id.identifier() : null;
        return i != null ? i.toString() : super.toString();
    }

    public static class Properties {
        ResourceKey<Item> id;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        int maxStackSize = 64;
        int maxDamage;
        boolean descriptionPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.descriptionPrefix = true;
            return this;
        }

        /**
         * Stack size and durability live in plain fields here and never enter the components map,
         * unlike Minecraft's properties, which store them as components.
         */
        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int max) {
            this.maxStackSize = 1;
            this.maxDamage = max;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }
    }
}
