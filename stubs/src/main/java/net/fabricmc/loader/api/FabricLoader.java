// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api), written from the mod's callers.
package net.fabricmc.loader.api;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** True when the JVM runs with {@code -Dfabric.development=true}. */
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }
}
