// Stand-in for Minecraft's HappyGhastModel (net.minecraft.client.model.animal.ghast), written from the mod's callers.
package net.minecraft.client.model.animal.ghast;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HappyGhastRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Inherits an empty setupAnim, so parts stay as baked, unlike Minecraft, which animates the
 * tentacles.
 */
public class HappyGhastModel extends Model<HappyGhastRenderState> {
    public HappyGhastModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
    }
}
