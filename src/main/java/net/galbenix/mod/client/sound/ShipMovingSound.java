/*
 * Plays a looping sound that follows a ship: a wind sound for blimps and a water sound for other
 * ships. Each tick it copies the ship's position and turns its synced speed into volume. For
 * blimps, vertical motion is added to that speed. The sound stops when the ship is removed or
 * after eight near-still ticks in a row.
 */
package net.galbenix.mod.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.BlimpEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.ship.ShipMode;

public class ShipMovingSound extends AbstractTickableSoundInstance {
    private static final int FADE_OUT_TICKS = 8;

    private final ShipEntity ship;
    private final float maxSpeedRef;

    private int fadeTicks = 0;
    private double prevY = Double.NaN;

    public ShipMovingSound(ShipEntity ship) {
        super(pickSoundEvent(ship), SoundSource.NEUTRAL, RandomSource.create());
        this.ship = ship;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;

        boolean lava  = ship.getShipMode() == ShipMode.LAVA;
        boolean blimp = ship instanceof BlimpEntity;
        // Mode and type are read only here, so a ship that changes mode later keeps its starting
        // pitch and speed reference.
        this.pitch = blimp ? 1.0f : (lava ? 0.45f : 0.70f);
        this.maxSpeedRef = blimp ? 0.5f : (lava ? 0.45f : 0.50f);

        this.x = ship.getX();
        this.y = ship.getY();
        this.z = ship.getZ();
        this.relative = false;
    }

    private static SoundEvent pickSoundEvent(ShipEntity ship) {
        return (ship instanceof BlimpEntity)
                ? MagicDriveMod.FLAG_IN_WIND_SOUND
                : MagicDriveMod.SHIP_WATER_SOUND;
    }

    @Override
    public void tick() {
        if (ship.isRemoved()) {
            stop();
            return;
        }

        this.x = ship.getX();
        this.y = ship.getY();
        this.z = ship.getZ();

        float speed = Math.abs(ship.getSyncedSpeed());

        if (ship instanceof BlimpEntity) {
            double curY = ship.getY();
            // Vertical speed is the Y change since the last tick. On the first tick prevY is NaN,
            // so vy is 0 instead of a huge jump.
            float vy = Double.isNaN(prevY) ? 0f : (float)Math.abs(curY - prevY);
            prevY = curY;
            speed = (float)Math.hypot(speed, vy);
        }

        float ratio = Mth.clamp(speed / maxSpeedRef, 0f, 1f);
        if (speed < 0.005f) {
            fadeTicks++;
            // Each quiet tick fades from 0.4, not from the last moving volume: fadeTicks 1 gives
            // 0.35, 4 gives 0.2, and 8 gives 0 and stops the sound.
            float fade = 1f - Mth.clamp(fadeTicks / (float) FADE_OUT_TICKS, 0f, 1f);
            this.volume = 0.4f * fade;
            if (fadeTicks >= FADE_OUT_TICKS) {
                stop();
            }
        } else {
            fadeTicks = 0;
            // Any movement resets the fade. For example, speed 0.25 against a 0.5 reference gives
            // ratio 0.5 and volume 0.7, and any speed at or above the reference gives 1.0.
            this.volume = 0.4f + 0.6f * ratio;
        }
    }
}
