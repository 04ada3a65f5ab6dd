// Stand-in for Fabric API's GameRuleBuilder (gamerule v1), written from the mod's callers.
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

/** Builds a Boolean or Integer game rule and registers it (the gamerule command lists every registered rule). */
public final class GameRuleBuilder<T> {
    private static final List<GameRule<?>> REGISTERED = Collections.synchronizedList(new ArrayList<>());

    private final T defaultValue;
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private GameRuleCategory category = GameRuleCategory.UPDATES;

    private GameRuleBuilder(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static GameRuleBuilder<Boolean> forBoolean(boolean defaultValue) {
        return new GameRuleBuilder<>(defaultValue);
    }

    public static GameRuleBuilder<Integer> forInteger(int defaultValue) {
        return new GameRuleBuilder<>(defaultValue);
    }

    /** Allowed values of an Integer rule, both ends included. */
    public GameRuleBuilder<T> range(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public GameRuleBuilder<T> category(GameRuleCategory category) {
        this.category = category;
        return this;
    }

    public GameRule<T> buildAndRegister(Identifier id) {
        synchronized (REGISTERED) {
            for (GameRule<?> rule : REGISTERED) {
                if (rule.id().equals(id)) throw new IllegalStateException("Game rule " + id + " is already registered");
            }
            GameRule<T> rule = new GameRule<>(id, category, defaultValue, min, max);
            REGISTERED.add(rule);
            return rule;
        }
    }

    /** Every rule registered so far, in registration order (read by the gamerule command). */
    public static List<GameRule<?>> registeredRules() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }
}
