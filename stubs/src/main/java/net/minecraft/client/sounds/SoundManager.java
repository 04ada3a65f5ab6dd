// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds), written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Keeps the playing sounds (no audio device). {@link #tick()} ticks every tickable sound once and
 * drops those that stopped, as the game does each client tick; a non-looping plain sound ends
 * after that tick.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        playing.add(sound);
    }

    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!s.isLooping()) {
                playing.remove(s);
            }
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
