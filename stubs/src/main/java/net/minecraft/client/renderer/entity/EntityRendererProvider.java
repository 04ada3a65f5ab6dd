// Stand-in for Minecraft's EntityRendererProvider (net.minecraft.client.renderer.entity), written from the mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer gets to build itself: the dispatcher, baked layers, atlases, item models. */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemModelResolver itemModelResolver;
        private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

        public Context(EntityRenderDispatcher dispatcher, ItemModelResolver itemModelResolver) {
            this.dispatcher = dispatcher;
            this.itemModelResolver = itemModelResolver;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }

        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

        /** The layer's baked root; no vanilla model files exist here, so it has no boxes. */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart(List.of(), Map.of());
        }

        public TextureAtlas getAtlas(Identifier atlasId) {
            return atlases.computeIfAbsent(atlasId, TextureAtlas::new);
        }
    }
}
