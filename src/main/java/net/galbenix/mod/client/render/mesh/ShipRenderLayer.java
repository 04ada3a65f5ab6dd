package net.galbenix.mod.client.render.mesh;

/**
 * Ship render layers.
 * <p>
 * Each layer is a key of {@link ShipMeshCache} — one baked mesh handle per layer per ship.
 */
public enum ShipRenderLayer {
    /**
     * Declaration order is the iteration order of ShipMeshCache.entries(); reordering these
     * constants changes that order.
     */
    SOLID,
    CUTOUT,
    TRANSLUCENT;
}
