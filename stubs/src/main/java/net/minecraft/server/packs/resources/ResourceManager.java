// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources), written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/** Finds resources on the class path under {@code /<assets|data>/<namespace>/<path>}. */
public class ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    /** A manager of client resources (assets). */
    public ResourceManager() {
        this(PackType.CLIENT_RESOURCES);
    }

    public ResourceManager(PackType type) {
        this.type = type;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : ResourceManager.class.getClassLoader();
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(url::openStream));
    }
}
