// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat), written from the mod's callers.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

/** A text: literal text, or a translation key with arguments (no language files here: the key is the text). */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            sb.append(text);
        } else {
            sb.append(key);
            if (args.length > 0) {
                sb.append('[');
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                }
                sb.append(']');
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
            && Arrays.equals(args, m.args);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args)); }

    @Override
    public String toString() { return getString(); }
}
