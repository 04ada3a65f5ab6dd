package net.galbenix.mod.client;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.galbenix.mod.network.EngageReadoutPayload;

public final class EngageReadoutHud {
	private EngageReadoutHud(){}

	// How long to show the message, and how much time to spend fading out at the end.
	private static final long SHOW_MS   = 3000;
	/**
	 * The readout is fully opaque for 3000 - 1200 = 1800 ms, then fades for 1200 ms.
	 */
	private static final long FADE_MS   = 1200;

	// Maximum number of lines rendered.
	private static final int  MAX_LINES = 8;

	// Latched readout and the ms timestamp it was received; null = nothing to draw.
	private static volatile List<String> lines   = null;
	private static volatile long         shownAtMs = 0;

	// Latches a readout to be drawn, starting the display timer now.
	public static void show(List<String> readout){
		lines     = readout;
		shownAtMs = System.currentTimeMillis();
	}

	// Wires the payload receiver and the HUD render callback.
	public static void register(){
		ClientPlayNetworking.registerGlobalReceiver(EngageReadoutPayload.ID, (payload, context) -> {
			// Copied before leaving the network thread, so the drawn lines no longer depend on the
			// payload's list.
			List<String> snap = List.copyOf(payload.lines());
			context.client().execute(() -> show(snap));
		});

		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("magicdrive", "engage_readout"),
				EngageReadoutHud::render
		);
	}

	// Per-frame HUD renderer; sits above the vanilla actionbar.
	private static void render(GuiGraphicsExtractor ctx, DeltaTracker tickCounter){
		List<String> snap = lines;
		// An empty readout is treated like no readout.
		if(snap == null || snap.isEmpty()){
			return;
		}
		long elapsed = System.currentTimeMillis() - shownAtMs;
		if(elapsed >= SHOW_MS){
			// Cleared on expiry so later frames return at the first check.
			lines = null;
			return;
		}

		Minecraft client = Minecraft.getInstance();
		if(client == null || client.font == null){
			return;
		}
		Gui gui = client.gui;
		if(gui != null && gui.hud != null && gui.hud.isHidden()){
			return;
		}

		// Fade out over the last FADE_MS milliseconds.
		float alpha = (elapsed > SHOW_MS - FADE_MS)
				? (float)(SHOW_MS - elapsed) / (float)FADE_MS
				: 1.0f;
		// Example: at elapsed 2400, alpha = (3000 - 2400) / 1200 = 0.5, so aByte = 127.
		int aByte = (int)(alpha * 255.0f);
		// Drawing stops once alpha is below 5/255, after about 2976 ms.
		if(aByte < 5){
			return;
		}

		Font font = client.font;
		int screenW  = ctx.guiWidth();
		int screenH  = ctx.guiHeight();
		// Lines beyond MAX_LINES are dropped, not wrapped.
		int lineCount = Math.min(snap.size(), MAX_LINES);
		int lineH    = font.lineHeight + 2;

		// Anchor the block above the vanilla actionbar area (~55px from bottom).
		int startY   = screenH - 55 - lineCount * lineH - 2 * lineH;
		int centreX  = screenW / 2;

		for(int i = 0; i < lineCount; i++){
			String line = snap.get(i);
			int y       = startY + i * lineH;
			// Header (index 0) gets a warm gold tint; everything else goes white.
			int rgb     = (i == 0) ? 0xFFD24A : 0xFFFFFF;
			// The rgb constants leave the top byte zero, so the OR only adds alpha.
			int argb    = (aByte << 24) | rgb;
			ctx.centeredText(font, line, centreX, y, argb);
		}
	}
}
