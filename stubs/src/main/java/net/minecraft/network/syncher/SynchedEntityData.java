// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values, indexed by accessor id. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object holder;
    private final Object[] values;
    private final boolean[] defined;

    private SynchedEntityData(Object holder, Object[] values, boolean[] defined) {
        this.holder = holder;
        this.values = values;
        this.defined = defined;
    }

    /** Gives the next id for the class: one past the ids it and its superclasses have taken. */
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

    private int index(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= values.length || !defined[id]) {
            throw new IllegalArgumentException("Data value id " + id + " is not defined for " + holder);
        }
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values[index(accessor)]; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { values[index(accessor)] = value; }

    /** Host side (the entity-data packet in one step): a client copy takes every value of the server entity's data. */
    public void copyValuesFrom(SynchedEntityData source) {
        System.arraycopy(source.values, 0, values, 0, Math.min(values.length, source.values.length));
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> items = new HashMap<>();

        /** The holder is the entity that owns the data. */
        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (int id : items.keySet()) size = Math.max(size, id + 1);
            Object[] values = new Object[size];
            boolean[] defined = new boolean[size];
            items.forEach((id, v) -> {
                values[id] = v;
                defined[id] = true;
            });
            return new SynchedEntityData(holder, values, defined);
        }
    }
}
