// Stand-in for Minecraft's TextureAtlas (net.minecraft.client.renderer.texture), written from the mod's callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A sprite atlas; with no stitched images each sprite covers the whole atlas. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() { return location; }

    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, k -> new TextureAtlasSprite(location, k, 0f, 0f, 1f, 1f));
    }
}
