// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds), written from the mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

/** A sound being (or to be) played: what, where, how loud and how high. */
public interface SoundInstance {

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();
}
