// Stand-in for Minecraft's KeyMapping (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * A named key binding. There is no keyboard here: {@link #setDown(boolean)} or {@link #set(int, boolean)}
 * plays the key, and a press (up to down) queues one click for {@link #consumeClick()}.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    /** A key of the keyboard held or let go: every mapping bound to it follows. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.defaultKey == key) mapping.setDown(down);
    }

    public String getName() { return name; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Takes one queued click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = new Category(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category MISC = new Category(Identifier.fromNamespaceAndPath("minecraft", "misc"));
    }
}
