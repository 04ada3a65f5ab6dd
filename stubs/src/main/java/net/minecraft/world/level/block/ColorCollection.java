// Stand-in for Minecraft's ColorCollection (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;

/** One value per dye colour, in DyeColor order. */
public final class ColorCollection<T> {
    public static final ColorCollection<DyeColor> VALUES = create(c -> c);

    private final List<T> values;

    private ColorCollection(List<T> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public static <T> ColorCollection<T> create(Function<DyeColor, T> factory) {
        List<T> list = new ArrayList<>();
        for (DyeColor c : DyeColor.values()) list.add(factory.apply(c));
        return new ColorCollection<>(list);
    }

    public T pick(DyeColor color) {
        return values.get(color.ordinal());
    }

    public List<T> asList() {
        return values;
    }

    /** Calls the consumer with the entries of both collections that share a colour. */
    public static <A, B> void zipApply(ColorCollection<A> first, ColorCollection<B> second, BiConsumer<A, B> consumer) {
        for (int i = 0; i < first.values.size() && i < second.values.size(); i++) {
            consumer.accept(first.values.get(i), second.values.get(i));
        }
    }
}
