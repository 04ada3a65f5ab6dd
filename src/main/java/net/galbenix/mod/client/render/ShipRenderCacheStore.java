package net.galbenix.mod.client.render;

import java.util.List;
import java.util.WeakHashMap;

import net.galbenix.mod.client.render.mesh.BakedSolidMesh;
import net.galbenix.mod.client.render.mesh.ShipAoBakeSpike;
import net.galbenix.mod.client.render.mesh.ShipMeshCache;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Holds the render cache per {@link ShipEntity}.
 * Keyed weakly by the entity itself, so entries go away once the entity is collected.
 */
public final class ShipRenderCacheStore {
	private ShipRenderCacheStore() {}

	public static final class Entry {
		public ShipBlockRenderView view;
		public ShipMeshCache meshCache;
		/** AO-baked solid-geometry buffers. */
		public BakedSolidMesh bakedSolid;
		public BakedSolidMesh bakedCutout;
		/** Translucent geometry buffers. */
		public BakedSolidMesh bakedTranslucent;
		public boolean aoBakeBuilt;
		public BakedSolidMesh bakedSails;
		public List<ShipAoBakeSpike.LiveCell> sailKey;
		public int blocksSize = -1;
		public int blockStateVersion = -1;
	}

	private static final WeakHashMap<ShipEntity, Entry> ENTRIES = new WeakHashMap<>();

	public static synchronized Entry getOrCreate(ShipEntity ship) {
		return ENTRIES.computeIfAbsent(ship, k -> new Entry());
	}

	/** Removes the entry and closes its mesh cache. */
	public static synchronized void dispose(ShipEntity ship) {
		Entry e = ENTRIES.remove(ship);
		if (e != null && e.meshCache != null) e.meshCache.close();
	}
}
