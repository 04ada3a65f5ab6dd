// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener (resource), written from the mod's callers.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A reload listener, named by an id, that runs on every resource reload. */
public interface SimpleSynchronousResourceReloadListener {
    Identifier getFabricId();

    void onResourceManagerReload(ResourceManager manager);
}
