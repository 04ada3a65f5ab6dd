/*
 * Handles cannons stored on a ship: loading them by hand, and firing them either by a player's
 * igniter or by a projectile hit. Both fire paths run the same sequence: check the game rule, the
 * cooldown, the charge and the cannonball, then clear the cannon's slots and record the shot. They
 * then set the stored LOADED property to false and launch a cannonball from the muzzle, converted
 * to world space through the ship's current pose. Loading changes the cached block entity and then
 * resyncs LOADED, because the stored block state and the block entity are kept separately and must
 * agree.
 */
package net.galbenix.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.CannonBlockEntity;
import net.galbenix.mod.cannon.CannonBallistics;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Firing and loading of Cannon blocks stored on a ship.
 *
 * <p>All methods are server-side only.
 */
public final class ShipCannonInteraction {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ShipCannonInteraction() {}

    // ------------------------------------------------------------------
    //  Fire gesture entry points
    // ------------------------------------------------------------------

    /**
     * Fire the loaded ship cannon the player is looking at when holding flint and
     * steel or a fire charge. Return true if consumed.
     */
    public static boolean tryFire(ShipEntity ship, ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        boolean isFlintAndSteel = held.is(Items.FLINT_AND_STEEL);
        boolean isFireCharge = held.is(Items.FIRE_CHARGE);
        // Any other held item returns false before any ray cast or lookup.
        if (!isFlintAndSteel && !isFireCharge) return false;

        // The filter skips non-cannon stored blocks, so the ray keeps walking through them and can
        // reach a cannon behind another ship block.
        BlockPos relPos = ShipContainerInteraction.findHitBlock(ship, player,
                s -> s.getBlock() instanceof CannonBlock);
        if (relPos == null) return false;

        ServerLevel sw = (ServerLevel) ship.level();
        // Checked after the hit test, so a disabled rule still returns false with nothing
        // consumed.
        if (!sw.getGameRules().get(MagicDriveMod.ENABLE_CANNONS)) return false;

        BlockEntity be = ship.getOrCreateCachedBlockEntity(relPos);
        if (!(be instanceof CannonBlockEntity cannon)) return false;
        // The cooldown is measured against the level's game time, which is the same clock that
        // markFired records below.
        if (cannon.isOnCooldown(sw.getGameTime())) return false;

        int charge = cannon.getGunpowderCount();
        if (charge < 1) return false; // must have at least 1 gunpowder to fire
        if (!cannon.hasCannonball()) return false;

        // Fire the cannonball from the ship
        StoredBlock sb = ship.getStoredBlockAt(relPos);
        // Every check sits before the first mutation, so a failed fire leaves the cannon and the
        // held item unchanged.
        if (sb == null) return false;

        // Clear the slots
        cannon.setItem(0, ItemStack.EMPTY);
        cannon.setItem(1, ItemStack.EMPTY);
        cannon.markFired(sw.getGameTime());

        // Mark cannon as unloaded in the stored block state
        ship.updateStoredBlockState(relPos, sb.blockState().setValue(CannonBlock.LOADED, false));

        // Spawn cannonball at muzzle position
        Direction localFacing = sb.blockState().getValue(CannonBlock.FACING);
        ShipEntity.ShipPose pose = ship.currentPose();

        // The muzzle lies one block past the cell centre along the facing, and 0.5 is removed from
        // X and Z to undo the +0.5 shift that findHitBlock applies going the other way. For
        // example, relPos (2,0,3) facing +X gives centre (2.5,0.5,3.5), muzzle (3.5,0.5,3.5), and
        // (3.0,0.5,3.0) is passed to toWorld.
        Vec3 localCenter = new Vec3(relPos.getX() + 0.5, relPos.getY() + 0.5, relPos.getZ() + 0.5);
        Vec3 localMuzzleOffset = Vec3.atLowerCornerOf(localFacing.getUnitVec3i());
        Vec3 localMuzzle = localCenter.add(localMuzzleOffset);
        Vec3 worldMuzzle = pose.toWorld(new Vec3(localMuzzle.x - 0.5,
                localMuzzle.y, localMuzzle.z - 0.5));

        Vec3 localFacingVec = Vec3.atLowerCornerOf(localFacing.getUnitVec3i());
        Vec3 worldFacingVec = pose.rotateOnly(localFacingVec);
        // The elevation is fixed at 22.5 degrees, so cos is about 0.924 and sin is about 0.383. A
        // speed of 2.0 splits into about 1.848 horizontal and 0.765 vertical.
        double angleRad = Math.toRadians(22.5);
        // The speed comes from the charge plus the level's random source, so two shots with equal
        // charge can differ.
        double speed = CannonBallistics.jitteredSpeedForCharge(charge, sw.getRandom());
        double horizontalSpeed = speed * Math.cos(angleRad);
        double verticalSpeed = speed * Math.sin(angleRad);
        // Normalising the rotated facing in the XZ plane keeps the horizontal speed exactly
        // horizontalSpeed even if the pose tilts the vector. An up or down facing has hLen 0, so
        // the ball gets only vertical speed.
        double hLen = Math.sqrt(worldFacingVec.x * worldFacingVec.x + worldFacingVec.z * worldFacingVec.z);
        double vx, vz;
        if (hLen > 0.001) {
            vx = worldFacingVec.x / hLen * horizontalSpeed;
            vz = worldFacingVec.z / hLen * horizontalSpeed;
        } else {
            vx = 0;
            vz = 0;
        }

        CannonballEntity ball = new CannonballEntity(sw, worldMuzzle.x, worldMuzzle.y, worldMuzzle.z);
        ball.setCharge(charge);
        // Records which ship fired the ball.
        ball.setFiringShipId(ship.getId());
        // The velocity is set before addFreshEntity, so the ball enters the world already moving.
        ball.setDeltaMovement(vx, verticalSpeed, vz);
        sw.addFreshEntity(ball);

        // The player is passed here, while the projectile path passes null.
        CannonBlockEntity.playFireBoom(sw, worldMuzzle, player);
        sw.sendParticles(ParticleTypes.EXPLOSION, true, true,
                worldMuzzle.x, worldMuzzle.y, worldMuzzle.z,
                1, 0, 0, 0, 0);
        sw.sendParticles(ParticleTypes.LARGE_SMOKE, true, true,
                worldMuzzle.x, worldMuzzle.y, worldMuzzle.z,
                6, 0.3, 0.3, 0.3, 0.02);

        // Flint and steel loses one durability point in the main-hand slot, and a fire charge
        // stack loses one item.
        if (isFlintAndSteel) {
            held.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        } else {
            held.shrink(1);
        }
        return true;
    }

    /**
     * Load gunpowder or cannonball into a cannon stored on this ship.
     * Return true if consumed.
     */
    public static boolean tryLoad(ShipEntity ship, ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        boolean isGunpowder = held.is(Items.GUNPOWDER);
        boolean isCannonball = held.is(MagicDriveMod.CANNONBALL_ITEM);
        if (!isGunpowder && !isCannonball) return false;

        BlockPos relPos = ShipContainerInteraction.findHitBlock(ship, player,
                s -> s.getBlock() instanceof CannonBlock);
        if (relPos == null) return false;

        BlockEntity be = ship.getOrCreateCachedBlockEntity(relPos);
        if (!(be instanceof CannonBlockEntity cannon)) return false;

        if (isGunpowder) {
            // A cannon holds at most 10 gunpowder
            int space = CannonBlockEntity.MAX_GUNPOWDER - cannon.getGunpowderCount();
            if (space <= 0) return false;
            // Inserts only what fits. If the limit is 10 and 7 are already inside, a held stack of
            // 64 inserts 3 and keeps 61. A full cannon returns false and leaves the stack alone.
            int toInsert = Math.min(space, held.getCount());
            cannon.addGunpowder(toInsert);
            held.shrink(toInsert);
            // Adding gunpowder can complete a load, so LOADED is recomputed after each insert.
            updateStoredLoadedState(ship, relPos, cannon);
            return true;
        }

        // cannonball item
        if (!cannon.hasCannonball()) {
            // Only one cannonball fits. Any further attempt falls through to return false and
            // keeps the item.
            cannon.setCannonball(true);
            held.shrink(1);
            updateStoredLoadedState(ship, relPos, cannon);
            return true;
        }
        return false;
    }

    /**
     * Sync the stored block state's LOADED property to match live cannon state.
     */
    private static void updateStoredLoadedState(ShipEntity ship, BlockPos relPos,
                                                 CannonBlockEntity cannon) {
        StoredBlock sb = ship.getStoredBlockAt(relPos);
        if (sb == null) return;
        // LOADED needs both a cannonball and at least MIN_CHARGE gunpowder.
        boolean loaded = cannon.hasCannonball() && cannon.getGunpowderCount() >= CannonBlockEntity.MIN_CHARGE;
        // Writes only when the value changes, so an unchanged state is not rewritten.
        if (sb.blockState().getValue(CannonBlock.LOADED) != loaded) {
            ship.updateStoredBlockState(relPos, sb.blockState().setValue(CannonBlock.LOADED, loaded));
        }
    }

    // ------------------------------------------------------------------
    //  Projectile-triggered firing
    // ------------------------------------------------------------------

    /**
     * Fire a cannon on this ship triggered by a projectile rather than a player.
     * Returns true if the cannon fired.
     */
    public static boolean tryFireFromProjectile(ShipEntity ship, BlockPos relPos, ServerLevel sw) {
        // Runs the same gating as tryFire but has no held-item check or ray cast, because the
        // caller supplies the cell. Nothing is consumed from any player.
        if (!sw.getGameRules().get(MagicDriveMod.ENABLE_CANNONS)) return false;

        BlockEntity be = ship.getOrCreateCachedBlockEntity(relPos);
        if (!(be instanceof CannonBlockEntity cannon)) return false;
        if (cannon.isOnCooldown(sw.getGameTime())) return false;

        int charge = cannon.getGunpowderCount();
        if (charge < 1) return false;
        if (!cannon.hasCannonball()) return false;

        StoredBlock sb = ship.getStoredBlockAt(relPos);
        if (sb == null) return false;

        // Clear slots and mark unloaded
        cannon.setItem(0, ItemStack.EMPTY);
        cannon.setItem(1, ItemStack.EMPTY);
        cannon.markFired(sw.getGameTime());
        // The order matches tryFire: clear the slots, record the shot, then clear LOADED before
        // spawning.
        ship.updateStoredBlockState(relPos, sb.blockState().setValue(CannonBlock.LOADED, false));

        // Spawn cannonball at muzzle
        Direction localFacing = sb.blockState().getValue(CannonBlock.FACING);
        ShipEntity.ShipPose pose = ship.currentPose();

        Vec3 localCenter = new Vec3(relPos.getX() + 0.5, relPos.getY() + 0.5, relPos.getZ() + 0.5);
        Vec3 localMuzzle = localCenter.add(Vec3.atLowerCornerOf(localFacing.getUnitVec3i()));
        Vec3 worldMuzzle = pose.toWorld(new Vec3(localMuzzle.x - 0.5,
                localMuzzle.y, localMuzzle.z - 0.5));

        Vec3 worldFacingVec = pose.rotateOnly(Vec3.atLowerCornerOf(localFacing.getUnitVec3i()));
        double angleRad = Math.toRadians(22.5);
        double speed = CannonBallistics.jitteredSpeedForCharge(charge, sw.getRandom());
        double horizontalSpeed = speed * Math.cos(angleRad);
        double verticalSpeed = speed * Math.sin(angleRad);
        double hLen = Math.sqrt(worldFacingVec.x * worldFacingVec.x + worldFacingVec.z * worldFacingVec.z);
        // This is the same near-vertical guard as in tryFire: with hLen at or below 0.001, the
        // horizontal velocity is zero.
        double vx = hLen > 0.001 ? worldFacingVec.x / hLen * horizontalSpeed : 0;
        double vz = hLen > 0.001 ? worldFacingVec.z / hLen * horizontalSpeed : 0;

        CannonballEntity ball = new CannonballEntity(sw, worldMuzzle.x, worldMuzzle.y, worldMuzzle.z);
        ball.setCharge(charge);
        ball.setFiringShipId(ship.getId());
        ball.setDeltaMovement(vx, verticalSpeed, vz);
        sw.addFreshEntity(ball);

        // No player is passed because no player triggered this shot.
        CannonBlockEntity.playFireBoom(sw, worldMuzzle, null);
        sw.sendParticles(ParticleTypes.EXPLOSION, true, true,
                worldMuzzle.x, worldMuzzle.y, worldMuzzle.z,
                1, 0, 0, 0, 0);
        sw.sendParticles(ParticleTypes.LARGE_SMOKE, true, true,
                worldMuzzle.x, worldMuzzle.y, worldMuzzle.z,
                6, 0.3, 0.3, 0.3, 0.02);
        return true;
    }
}
