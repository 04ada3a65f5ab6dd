// Stand-in for Minecraft's GameRules (net.minecraft.world.level.gamerules), written from the mod's callers.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The current value of each game rule; unset rules read as their default. */
public class GameRules {
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v != null ? (T) v : rule.defaultValue();
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
