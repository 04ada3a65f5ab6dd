// Stand-in for Minecraft's GoalSelector (net.minecraft.world.entity.ai.goal), written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Holds a mob's goals by priority; each tick stops goals that may not go on and starts those that can. */
public class GoalSelector {
    public static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : entries) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : entries) {
            if (!e.running && e.goal.canUse()) {
                e.running = true;
                e.goal.start();
            }
        }
        for (Entry e : entries) {
            if (e.running) e.goal.tick();
        }
    }
}
