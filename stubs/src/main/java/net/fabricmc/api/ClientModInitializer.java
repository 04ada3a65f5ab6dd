// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api), written from the mod's callers.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
