package net.galbenix.mod.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.ShipEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Detects explosions near ship hull blocks and stops the ship.
 * Runs after a server explosion has finished and begins stopping every
 * nearby ship that has a hull cell within the hard-stop radius of the
 * explosion center.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerWorldExplosionMixin {

    /** Distance in blocks from a hull cell center within which an explosion stops the ship. */
    private static final double EXPLOSION_HARD_STOP_RADIUS = 3.0;

    /**
     * TAIL runs only after the explosion has fully finished.
     */
    @Inject(
        method = "explode",
        at = @At("TAIL"))
    private void magicdrive$onExplosion(CallbackInfoReturnable<?> cir) {
        Explosion self = (Explosion)(Object)this;
        if (!(self.level() instanceof ServerLevel serverWorld)) return;

        Vec3 center = self.center();
        double radius = EXPLOSION_HARD_STOP_RADIUS;
        // Ships are found by their entity box within 67 blocks per axis. A ship whose box lies
        // farther out is not checked, even if a hull cell is near the blast.
        double searchRadius = radius + 64.0;

        AABB wideSearch = new AABB(
            center.x - searchRadius, center.y - searchRadius, center.z - searchRadius,
            center.x + searchRadius, center.y + searchRadius, center.z + searchRadius);
        // Removed ships and ships already stopping are skipped, so beginStopping is not triggered
        // again.
        List<ShipEntity> ships = serverWorld.getEntitiesOfClass(ShipEntity.class, wideSearch,
            s -> !s.isRemoved() && !s.isStopping());

        for (ShipEntity ship : ships) {
            if (isExplosionNearHull(ship, center, radius)) {
                MagicDriveMod.LOGGER.debug(
                    "Explosion at {} within {} blocks of ship {} hull — forcing stop",
                    center, radius, ship.getUUID());
                ship.beginStopping();
            }
        }
    }

    /** Checks if any hull block of the ship is within the explosion radius. */
    private static boolean isExplosionNearHull(ShipEntity ship, Vec3 explosionCenter,
                                                 double radius) {
        // Works in ship-local space so hull cells can be tested by integer position.
        Vec3 local = ship.worldToShipLocal(explosionCenter);
        // With radius 3 the range is 3, so up to 7 × 7 × 7 = 343 cells are tested per ship.
        int range = (int) Math.ceil(radius);

        int lx = (int) Math.floor(local.x);
        int ly = (int) Math.floor(local.y);
        int lz = (int) Math.floor(local.z);
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos testPos = new BlockPos(lx + dx, ly + dy, lz + dz);
                    if (ship.isHullCell(testPos)) {
                        // Compute distance from explosion to the center of the hull block
                        double cellCenterX = testPos.getX() + 0.5;
                        double cellCenterY = testPos.getY() + 0.5;
                        double cellCenterZ = testPos.getZ() + 0.5;
                        // Measured to the cell center. A blast at local (0.5, 0.5, 3.5) is 3.0
                        // from cell (0, 0, 0), which counts because the test is <=.
                        double dist = Math.sqrt(
                            (local.x - cellCenterX) * (local.x - cellCenterX)
                            + (local.y - cellCenterY) * (local.y - cellCenterY)
                            + (local.z - cellCenterZ) * (local.z - cellCenterZ));
                        // Stops at the first hull cell in range.
                        if (dist <= radius) return true;
                    }
                }
            }
        }
        return false;
    }
}
