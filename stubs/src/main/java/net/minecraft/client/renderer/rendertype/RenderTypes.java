// Stand-in for Minecraft's RenderTypes (net.minecraft.client.renderer.rendertype), written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The render types the mod asks for; each (name, texture) pair is one shared instance. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block", null);
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block", null);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block", null);

    public static final RenderType LINES = new RenderType("lines", null);

    private RenderTypes() {}

    private static RenderType textured(String name, Identifier texture) {
        // Each type made here holds only a name and texture and draws nothing, unlike the game's,
        // which carry a render pipeline and render state.
        return CACHE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, texture));
    }

    public static RenderType entityCutout(Identifier texture) { return textured("entity_cutout", texture); }

    public static RenderType entityTranslucent(Identifier texture) { return textured("entity_translucent", texture); }

    public static RenderType entitySolidZOffsetForward(Identifier texture) {
        return textured("entity_solid_z_offset_forward", texture);
    }

    public static RenderType solidMovingBlock() { return SOLID_MOVING_BLOCK; }

    public static RenderType cutoutMovingBlock() { return CUTOUT_MOVING_BLOCK; }

    public static RenderType translucentMovingBlock() { return TRANSLUCENT_MOVING_BLOCK; }
}
