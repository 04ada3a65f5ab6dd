// Stand-in for Minecraft's Gui (net.minecraft.client.gui), written from the mod's callers.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;

/** The in-game overlay. */
public class Gui {
    public final Hud hud = new Hud();

    /** Draws the HUD for one frame: every registered HUD element, unless the HUD is hidden. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (hud.isHidden()) return;
        HudElementRegistry.renderAll(graphics, delta);
    }

    /** Whether the HUD is shown (F1 hides it). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }
    }
}
