// Stand-in for Minecraft's Resource (net.minecraft.server.packs.resources), written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One found resource file; open() gives a fresh stream each time. */
public class Resource {
    /** Opens the resource's bytes. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final IoSupplier streamSupplier;

    public Resource(IoSupplier streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
