// Stand-in for Minecraft's BlockStateModelPart (net.minecraft.client.renderer.block.dispatch), written from the mod's callers.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** Quads culled against {@code side}, or the never-culled quads for {@code null}. */
    List<BakedQuad> getQuads(Direction side);
}
