// Stand-in for Minecraft's Font (net.minecraft.client.gui), written from the mod's callers.
package net.minecraft.client.gui;

/** Text metrics of the default font: 9 pixels a line, 6 pixels a character. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
