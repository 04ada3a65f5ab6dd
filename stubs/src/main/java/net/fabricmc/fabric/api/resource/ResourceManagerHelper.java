// Stand-in for Fabric API's ResourceManagerHelper (resource), written from the mod's callers.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;

/** The reload listeners of one pack type; reload(manager) runs them in registration order. */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        for (SimpleSynchronousResourceReloadListener l : listeners) {
            if (l.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Reload listener " + listener.getFabricId() + " is already registered");
            }
        }
        listeners.add(listener);
    }
}
