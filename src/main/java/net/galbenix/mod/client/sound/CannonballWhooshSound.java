package net.galbenix.mod.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.galbenix.mod.entity.CannonballEntity;

/**
 * Looping whoosh that follows a cannonball. It ends when the age envelope reaches zero, or after a
 * short fade from its last volume if the ball is removed first.
 */
public class CannonballWhooshSound extends AbstractTickableSoundInstance {
    private static final float BASE_VOLUME = 0.16f;
    private static final int FADE_IN_TICKS = 4;
    private static final int FADE_OUT_START = 7;
    private static final int FADE_OUT_TICKS = 9;
    private static final int IMPACT_FADE_TICKS = 4;

    private final CannonballEntity ball;
    private int age = 0;

    // When the ball is removed, we fade from lastVolume to 0 over IMPACT_FADE_TICKS.
    private int fadeOut = -1;          // -1 = not fading; >=0 = ticks since fade started
    private float lastVolume = 0f;

    public CannonballWhooshSound(CannonballEntity ball) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.NEUTRAL, RandomSource.create());
        this.ball = ball;
        this.looping = true;
        this.delay = 0;
        this.volume  = BASE_VOLUME * 0.25f;
        this.pitch   = 1.25f;
        this.relative = false;
        this.x = ball.getX();
        this.y = ball.getY();
        this.z = ball.getZ();
    }

    @Override
    public void tick() {
        // Fade out over 4 ticks, then stop.
        if (fadeOut >= 0) {
            fadeOut++;
            // Ticks 1 to 3 give 0.75, 0.5 and 0.25 of lastVolume; tick 4 stops the sound.
            float t = fadeOut / (float) IMPACT_FADE_TICKS;
            float mul = 1.0f - t;
            if (mul <= 0f) {
                stop();
                return;
            }
            volume = lastVolume * mul;
            return;
        }

        // The entity was removed.
        if (ball.isRemoved()) {
            fadeOut = 0;       // start the fade on the next tick, using lastVolume
            return;
        }

        // Follow the live entity position.
        this.x = ball.getX();
        this.y = ball.getY();
        this.z = ball.getZ();

        age++;

        // Fade in over the first few ticks from near-zero (clamped above
        // silence), hold, then fade out.
        float env = ageEnvelope(age);
        this.volume = BASE_VOLUME * env;
        // Saved so an impact fade starts from the current envelope level; at age 2 it fades from
        // 0.08, not 0.16.
        lastVolume = this.volume;

        if (env <= 0f) {
            stop();
        }
    }

    private static float ageEnvelope(int age) {
        if (age < FADE_IN_TICKS) {
            // Ages 1, 2 and 3 give 0.25, 0.5 and 0.75; ages 4 through 7 hold at 1.0.
            return Mth.clamp(age / (float) FADE_IN_TICKS, 0.05f, 1.0f);
        } else if (age <= FADE_OUT_START) {
            return 1.0f;
        } else {
            // Age 8 gives about 0.89, and age 16 gives 0, which stops the sound.
            float t = (age - FADE_OUT_START) / (float) FADE_OUT_TICKS;
            return Math.max(0.0f, 1.0f - t);
        }
    }
}
