package net.galbenix.mod.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.galbenix.mod.screen.CannonScreenHandler;

/**
 * Loading screen of a cannon: the two cannon slots (gunpowder left, cannonball right) above the
 * player's inventory and hotbar. The panel and slot frames are plain filled rectangles, so the
 * screen needs no texture of its own.
 */
public class CannonScreen extends AbstractContainerScreen<CannonScreenHandler> {

    // Panel colours, ARGB: light grey body, dark slot wells with a lighter rim.
    private static final int PANEL_COLOR = 0xFFC6C6C6;
    private static final int PANEL_EDGE_COLOR = 0xFF555555;
    private static final int SLOT_RIM_COLOR = 0xFF8B8B8B;
    private static final int SLOT_WELL_COLOR = 0xFF373737;

    public CannonScreen(CannonScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // The standard 176×166 container image: the menu puts the cannon slots at y = 35, the
        // inventory rows at 84 and the hotbar at 142.
        this.imageWidth = 176;
        this.imageHeight = 166;
        // The inventory label sits just above the first inventory row.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // One-pixel dark edge around the panel, then the body inside it.
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_EDGE_COLOR);
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, PANEL_COLOR);

        // One 18×18 frame per slot of the menu, both cannon slots and all 36 inventory slots.
        // A slot's x and y are the top-left of its 16×16 item area, so the frame starts one pixel
        // up and left of it.
        for (Slot slot : this.menu.slots) {
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            graphics.fill(sx, sy, sx + 18, sy + 18, SLOT_RIM_COLOR);
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_WELL_COLOR);
        }
    }
}
