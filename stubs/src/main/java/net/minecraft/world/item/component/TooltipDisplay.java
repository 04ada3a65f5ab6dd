// Stand-in for Minecraft's TooltipDisplay (net.minecraft.world.item.component), written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Which of a stack's component lines its tooltip hides. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    private static final Codec<DataComponentType<?>> TYPE_CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id)
                    ? DataResult.success(BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id))
                    : DataResult.error(() -> "Unknown component: " + id),
            type -> BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));

    public static final Codec<TooltipDisplay> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("hide_tooltip", false).forGetter(TooltipDisplay::hideTooltip),
            TYPE_CODEC.listOf().optionalFieldOf("hidden_components", java.util.List.of())
                    .forGetter(t -> java.util.List.copyOf(t.hiddenComponents()))
    ).apply(i, (hide, hidden) -> new TooltipDisplay(hide, Collections.unmodifiableSet(new LinkedHashSet<>(hidden)))));

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> set = new LinkedHashSet<>(hiddenComponents);
        if (hidden) set.add(type);
        else set.remove(type);
        return new TooltipDisplay(hideTooltip, Collections.unmodifiableSet(set));
    }

}
