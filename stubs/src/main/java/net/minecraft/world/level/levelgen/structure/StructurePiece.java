// Stand-in for Minecraft's StructurePiece (net.minecraft.world.level.levelgen.structure), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

/** One generated part of a structure, known by its box. */
public class StructurePiece {
    protected BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
