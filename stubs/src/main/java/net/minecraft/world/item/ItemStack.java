// Stand-in for Minecraft's ItemStack (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

/** A count of an item with its data components (the item's defaults, changed per stack). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    private static final String DAMAGE_KEY = "minecraft:damage";

    /** {"id": item id, "count": n, "components": {component id: value}} */
    public static final MapCodec<ItemStack> MAP_CODEC = new MapCodec<ItemStack>() {
        @Override
        public <T> void encode(ItemStack input, DynamicOps<T> ops, Map<String, T> out) {
            Identifier id = BuiltInRegistries.ITEM.getKey(input.getItem());
            out.put("id", ops.createString(id == null ? input.getItem().getId().toString() : id.toString()));
            out.put("count", ops.createInt(input.getCount()));
            Map<String, T> comps = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : input.components.entrySet()) {
                Object def = input.item.components().get(e.getKey());
                if (Objects.equals(def, e.getValue())) continue;
                encodeComponent(e.getKey(), e.getValue(), ops, comps);
            }
            for (DataComponentType<?> removed : input.item.components().keySet()) {
                if (!input.components.containsKey(removed)) {
                    String name = ItemComponentCodecs.name(removed);
                    if (name != null) comps.put("!" + name, ops.createMap(new LinkedHashMap<>()));
                }
            }
            if (input.damage > 0) comps.put(DAMAGE_KEY, ops.createInt(input.damage));
            if (!comps.isEmpty()) out.put("components", ops.createMap(comps));
        }

        @Override
        public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, Map<String, T> in) {
            T idValue = in.get("id");
            if (idValue == null) return DataResult.error(() -> "No item id");
            DataResult<String> idStr = ops.getStringValue(idValue);
            if (idStr.isError()) return DataResult.error(() -> "Item id is not a string");
            Identifier id = Identifier.tryParse(idStr.getOrThrow());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return DataResult.error(() -> "Unknown item: " + idStr.getOrThrow());
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            int count = 1;
            T countValue = in.get("count");
            if (countValue != null) {
                DataResult<Number> n = ops.getNumberValue(countValue);
                if (n.isError()) return DataResult.error(() -> "Bad item count");
                // The count is taken as read with no range check, and an air id is accepted,
                // whereas Minecraft's stack codec allows only counts from 1 through 99 and rejects
                // minecraft:air.
                count = n.getOrThrow().intValue();
            }
            ItemStack stack = new ItemStack(item, count);
            T compValue = in.get("components");
            if (compValue != null) {
                DataResult<Map<String, T>> entries = ops.getMapEntries(compValue);
                if (entries.isError()) return DataResult.error(() -> "Bad item components");
                for (Map.Entry<String, T> e : entries.getOrThrow().entrySet()) {
                    String name = e.getKey();
                    if (name.equals(DAMAGE_KEY)) {
                        ops.getNumberValue(e.getValue()).result().ifPresent(n -> stack.damage = n.intValue());
                        continue;
                    }
                    if (name.startsWith("!")) {
                        DataComponentType<?> type = ItemComponentCodecs.byName(name.substring(1));
                        if (type != null) stack.components.remove(type);
                        continue;
                    }
                    DataComponentType<?> type = ItemComponentCodecs.byName(name);
                    // An unknown component id is skipped here, both plainly and after "!", whereas
                    // Minecraft fails to read the stack.
                    if (type == null) continue;
                    DataResult<?> value = ItemComponentCodecs.codec(type).parse(ops, e.getValue());
                    if (value.isError()) return DataResult.error(() -> "Bad component " + name);
                    stack.components.put(type, value.getOrThrow());
                }
            }
            return DataResult.success(stack);
        }
    };

    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();

    /** Like CODEC, but an empty stack is written as an empty map and read back as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<ItemStack>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            if (input.isEmpty()) return DataResult.success(ops.createMap(new LinkedHashMap<>()));
            return CODEC.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> m = ops.getMapEntries(input);
            if (m.isSuccess() && m.getOrThrow().isEmpty()) return DataResult.success(EMPTY);
            return CODEC.parse(ops, input);
        }
    };

    @SuppressWarnings("unchecked")
    private static <T, V> void encodeComponent(DataComponentType<V> type, Object value, DynamicOps<T> ops,
                                               Map<String, T> out) {
        String name = ItemComponentCodecs.name(type);
        Codec<V> codec = ItemComponentCodecs.codec(type);
        if (name == null || codec == null) return;
        codec.encodeStart(ops, (V) value).result().ifPresent(t -> out.put(name, t));
    }

    private final Item item;
    private int count;
    /**
     * Minecraft keeps damage as the minecraft:damage data component, but this stub holds it in its
     * own field outside the components map, so get, has, set, remove and isSameItemSameComponents
     * never see it, and two stacks that differ only in damage count as having the same components
     * here.
     */
    private int damage;
    final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike itemLike, int count) {
        Item item = itemLike == null ? null : itemLike.asItem();
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(item != null ? item.components() : Map.of());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components, int damage) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
        this.damage = damage;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * Only the item's default is read, so a stack's own max stack size component is ignored,
     * unlike Minecraft, which reads that component from the stack.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, components, damage);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, components, damage);
    }

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0; }

    public int getDamageValue() { return damage; }

    /** Wears the item by {@code amount} (not for creative players); it breaks (shrinks by one) when worn out. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Each call adds the full amount, on client and server alike, whereas Minecraft wears
        // items only on the server and lets enchantments such as Unbreaking cut the wear.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        damage += amount;
        if (damage >= item.getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.isInTag(tag, item);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        return (T) components.remove(type);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
