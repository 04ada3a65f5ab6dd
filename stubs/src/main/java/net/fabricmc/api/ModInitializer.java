// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api), written from the mod's callers.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
