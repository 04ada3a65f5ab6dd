// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values, indexed by accessor id; remembers which ones changed since last taken. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** Gives the next id for the class: one past the ids its superclasses have taken. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int next;
        if (ID_COUNTS.containsKey(owner)) {
            next = ID_COUNTS.get(owner) + 1;
        } else {
            next = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    next = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
        }
        ID_COUNTS.put(owner, next);
        return new EntityDataAccessor<>(next, serializer);
    }

    public Object getHolder() { return holder; }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null) {
            throw new IllegalArgumentException("Data value id " + id + " is not defined for " + holder);
        }
        return (DataItem<T>) items[id];
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    /** The changed values since the last call, clearing their dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.pack());
            }
        }
        dirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && !Objects.equals(item.value, item.initial)) out.add(item.pack());
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            if (v.id() >= 0 && v.id() < items.length && items[v.id()] != null) ((DataItem) items[v.id()]).value = v.value();
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        /** The holder is the entity that owns the data. */
        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (int id : items.keySet()) size = Math.max(size, id + 1);
            DataItem<?>[] arr = new DataItem<?>[size];
            items.forEach((id, item) -> arr[id] = item);
            return new SynchedEntityData(holder, arr);
        }
    }
}
