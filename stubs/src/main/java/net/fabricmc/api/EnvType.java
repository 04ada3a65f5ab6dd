// Stand-in for Fabric Loader's EnvType (net.fabricmc.api), written from the mod's callers.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
