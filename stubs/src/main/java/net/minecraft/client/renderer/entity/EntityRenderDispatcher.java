// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity), written from the mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Finds the renderer of an entity (built on first use from the registered provider) and runs the
 * frame for it: extract a state, then submit it at its position relative to the camera.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        this.context = new EntityRendererProvider.Context(this, itemModelResolver);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> r = renderers.get(type);
        if (r == null) {
            EntityRendererProvider<?> provider = EntityRenderers.getProvider(type);
            if (provider == null) return null;
            r = provider.create(context);
            renderers.put(type, r);
        }
        return (EntityRenderer<? super T, ?>) r;
    }

    /** Extract step: the entity's render state for this frame, or null if it has no renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer == null ? null : renderer.createRenderState(entity, partialTick);
    }

    /** Submit step: draws the state at its offset from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        EntityRenderer renderer = renderers.get(state.entityType);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
