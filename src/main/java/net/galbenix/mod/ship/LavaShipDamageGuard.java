package net.galbenix.mod.ship;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.ShipEntity;

/**
 * A Magic Drive ship in LAVA mode floats on lava. This guard cancels lava and hot-floor
 * damage to entities riding such a ship, and to players whose bounding box intersects a
 * nearby LAVA ship's hull, unless the damage source lies above the ship's fluid surface Y.
 */
public final class LavaShipDamageGuard {
    private LavaShipDamageGuard() {}

    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(LavaShipDamageGuard::onDamage);
    }

    /**
     * Returning false cancels the damage, and returning true lets it through.
     */
    private static boolean onDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!isLavaLike(source)) return true;

        // Case A: victim is (directly or indirectly) a passenger of a LAVA ship.
        for (Entity v = victim.getVehicle(); v != null; v = v.getVehicle()) {
            if (v instanceof ShipEntity ship && ship.getShipMode() == ShipMode.LAVA) {
                return aboveFluidSurface(source, ship);
            }
        }

        // Case B: victim is a player who is not a passenger but is inside a LAVA ship's
        // world-space hull box.
        if (!(victim instanceof Player)) return true;
        if (!(victim.level() instanceof ServerLevel sw)) return true;
        // Only ships whose entity box touches the player's box grown by 16 blocks are candidates
        // for the hull test.
        AABB search = victim.getBoundingBox().inflate(16.0);
        for (ShipEntity ship : sw.getEntitiesOfClass(ShipEntity.class, search,
                s -> s.getShipMode() == ShipMode.LAVA)) {
            if (ship.getHullWorldBox().intersects(victim.getBoundingBox())) {
                // The first intersecting ship decides, even if several overlap.
                return aboveFluidSurface(source, ship);
            }
        }
        return true;
    }

    private static boolean aboveFluidSurface(DamageSource source, ShipEntity ship) {
        Vec3 srcPos = source.getSourcePosition();
        // A source with no position is cancelled. The source must sit more than 0.01 above the
        // surface: with the surface at 63.0, a source at 63.005 is still cancelled.
        return srcPos != null && srcPos.y > ship.getFluidSurfaceY() + 0.01;
    }

    private static boolean isLavaLike(DamageSource source) {
        return source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR);
    }
}
