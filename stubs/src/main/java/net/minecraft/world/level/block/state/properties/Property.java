// Stand-in for Minecraft's block state Property (net.minecraft.world.level.block.state.properties), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String text);

    /** Name of a value given as the raw type (used when writing a state out). */
    @SuppressWarnings("unchecked")
    public String valueName(Comparable<?> value) {
        return getName((T) value);
    }

    public Collection<T> values() {
        return getPossibleValues();
    }

    @Override
    public String toString() {
        return "Property{" + name + "}";
    }
}
