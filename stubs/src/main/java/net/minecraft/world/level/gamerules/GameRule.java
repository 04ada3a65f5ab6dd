// Stand-in for Minecraft's GameRule (net.minecraft.world.level.gamerules), written from the mod's callers.
package net.minecraft.world.level.gamerules;

import net.minecraft.resources.Identifier;

/** A named rule with a default value (Boolean or Integer; integers keep a min..max range). */
public final class GameRule<T> {
    private final Identifier id;
    private final GameRuleCategory category;
    private final T defaultValue;
    private final int min;
    private final int max;

    public GameRule(Identifier id, GameRuleCategory category, T defaultValue, int min, int max) {
        this.id = id;
        this.category = category;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public Identifier id() {
        return id;
    }

    public GameRuleCategory category() {
        return category;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    @Override
    public String toString() {
        return "GameRule{" + id + "}";
    }
}
