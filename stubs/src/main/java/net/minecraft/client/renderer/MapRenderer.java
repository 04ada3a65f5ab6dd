// Stand-in for Minecraft's MapRenderer (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    public void extractRenderState(MapId mapId, MapItemSavedData data, MapRenderState state) {
        state.mapId = mapId;
        state.extractions++;
    }

    /** Map textures are not drawn here. */
    public void render(MapRenderState state, PoseStack poseStack, SubmitNodeCollector collector, boolean inFrame, int light) {}
}
