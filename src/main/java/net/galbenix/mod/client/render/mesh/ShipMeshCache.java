package net.galbenix.mod.client.render.mesh;

import java.util.EnumMap;
import java.util.Map;

/**
 * A per-ship cache of baked GPU meshes keyed by {@link ShipRenderLayer}.
 * <p>
 * Storage shape: an {@link EnumMap} keyed by layer.
 */
public final class ShipMeshCache implements AutoCloseable {

    private final ShipMeshBackend backend;
    /**
     * One handle at most per layer; iteration follows layer ordinal order: SOLID, CUTOUT,
     * TRANSLUCENT.
     */
    private final EnumMap<ShipRenderLayer, BakedHandle> handles = new EnumMap<>(ShipRenderLayer.class);
    private boolean closed = false;

    public ShipMeshCache(ShipMeshBackend backend) {
        this.backend = backend;
    }

    /**
     * Returns the backend this cache was constructed with.
     */
    public ShipMeshBackend backend() {
        return backend;
    }

    /**
     * Stores {@code handle} under {@code layer}.
     * If a previous handle was already stored under the same layer,
     * that previous handle is disposed through the backend.
     *
     * @throws IllegalStateException if the cache has been closed
     */
    public void put(ShipRenderLayer layer, BakedHandle handle) {
        if (closed) {
            throw new IllegalStateException("ShipMeshCache.put on closed cache");
        }
        // The previous handle is disposed only after it has been replaced, so the map never holds
        // a disposed handle.
        BakedHandle prev = handles.put(layer, handle);
        if (prev != null) {
            backend.dispose(prev);
        }
    }

    /**
     * Retrieves the baked handle for the given layer, or {@code null} if none is stored.
     */
    public BakedHandle get(ShipRenderLayer layer) {
        return handles.get(layer);
    }

    /**
     * Returns true if no layer is populated.
     */
    public boolean isEmpty() {
        return handles.isEmpty();
    }

    /**
     * Returns a live view of the handle entries, iterated in layer-ordinal order.
     * Callers must not mutate the cache during iteration.
     */
    public Iterable<Map.Entry<ShipRenderLayer, BakedHandle>> entries() {
        return handles.entrySet();
    }

    /**
     * Disposes every cached handle through the backend and marks the cache closed.
     * Idempotent.
     */
    @Override
    public void close() {
        if (closed) return;
        // Marked closed before disposal, so any later put throws and a second close returns
        // immediately.
        closed = true;

        for (BakedHandle h : handles.values()) {
            backend.dispose(h);
        }
        // Cleared so that get returns null after close rather than returning disposed handles.
        handles.clear();
    }
}
