// Stand-in for Minecraft's PackType (net.minecraft.server.packs), written from the mod's callers.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The top folder of this pack type in a jar: "assets" or "data". */
    public String getDirectory() {
        return directory;
    }
}
