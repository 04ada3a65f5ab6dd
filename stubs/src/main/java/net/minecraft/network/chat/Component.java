// Stand-in for Minecraft's Component (net.minecraft.network.chat), written from the mod's callers.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component. */
    String getString();

    /** Typed as Component: the mod builds List<Filterable<Component>> straight from literal(...) results. */
    static Component literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
