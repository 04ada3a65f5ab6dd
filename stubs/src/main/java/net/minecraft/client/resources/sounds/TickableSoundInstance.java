// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds), written from the mod's callers.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it reports itself stopped. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
