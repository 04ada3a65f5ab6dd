// Stand-in for Minecraft's TextureAtlasSprite (net.minecraft.client.renderer.texture), written from the mod's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One sprite of an atlas: its atlas, its own id and its UV rectangle. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier contents;
    private final float u0, v0, u1, v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier contents, float u0, float v0, float u1, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public Identifier atlasLocation() { return atlasLocation; }

    public float getU0() { return u0; }

    public float getU1() { return u1; }

    public float getV0() { return v0; }

    public float getV1() { return v1; }
}
