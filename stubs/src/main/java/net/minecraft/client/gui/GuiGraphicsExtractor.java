// Stand-in for Minecraft's GuiGraphicsExtractor (net.minecraft.client.gui), written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the GUI draws of one frame (text with position and ARGB colour, filled rectangles)
 * instead of drawing them.
 */
public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    public record Fill(int x0, int y0, int x1, int y1, int color) {}

    private final int width;
    private final int height;
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    /** Text centred on x: it starts at x - width / 2. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x - font.width(text) / 2, y, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills.add(new Fill(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color));
    }

    public List<Text> texts() { return texts; }

    public List<Fill> fills() { return fills; }
}
