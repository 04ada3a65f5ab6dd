// Stand-in for Minecraft's SetComponentsFunction (net.minecraft.world.level.storage.loot.functions), written from the mod's callers.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/** Sets one data component on the stack. */
public class SetComponentsFunction<T> implements LootItemFunction {
    private final DataComponentType<T> type;
    private final T value;

    private SetComponentsFunction(DataComponentType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public DataComponentType<T> type() {
        return type;
    }

    public T value() {
        return value;
    }

    /**
     * Takes only the stack, whereas the game's loot functions also receive the loot context.
     */
    @Override
    public ItemStack apply(ItemStack stack) {
        stack.set(type, value);
        return stack;
    }

    public static <T> LootItemFunction.Builder setComponent(DataComponentType<T> type, T value) {
        return () -> new SetComponentsFunction<>(type, value);
    }
}
