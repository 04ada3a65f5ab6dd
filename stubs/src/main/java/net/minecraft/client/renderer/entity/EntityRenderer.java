// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity), written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one kind of entity in two steps, as the game does each frame: the entity is first copied
 * into a render state ({@link #createRenderState(Entity, float)} = createRenderState() then
 * extractRenderState), then the state is submitted.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** What the game calls per frame: a fresh state filled from the entity. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        Vec3 pos = entity.getPosition(partialTick);
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.lightCoords = getPackedLightCoords(entity);
        state.outlineColor = 0;
        state.leashStates = null;
    }

    /** Block and sky light at the entity's block, packed as the light texture wants them. */
    protected int getPackedLightCoords(T entity) {
        Level level = entity.level();
        if (level == null) return 0xF000F0;
        BlockPos pos = entity.blockPosition();
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        return block << 4 | sky << 20;
    }

    /** Draws the state; the base draws nothing of its own (no name tag, no shadow). */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }
}
