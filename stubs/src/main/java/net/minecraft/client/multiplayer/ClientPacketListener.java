// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer), written from the mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

/** The client's connection to a server: here it only carries the server's registries. */
public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;

    public ClientPacketListener(RegistryAccess.Frozen registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }
}
