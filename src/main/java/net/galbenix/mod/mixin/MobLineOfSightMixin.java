package net.galbenix.mod.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.ship.ShipOcclusion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches mob line-of-sight to treat ships as opaque cover.
 *
 * <p>Hooks {@code LivingEntity#hasLineOfSight(Entity, ClipContext.Block,
 * ClipContext.Fluid, double)} at return:
 *
 * <ol>
 *   <li>If vanilla returned false already → noop (we can only deny, never
 *       grant).</li>
 *   <li>Only mobs on the server side are affected.</li>
 *   <li>If the segment from the mob's eye to the target is blocked by any
 *       ship ({@link ShipOcclusion#segmentBlockedByAnyShip}), the result
 *       becomes {@code false}.</li>
 * </ol>
 */
@Mixin(LivingEntity.class)
public abstract class MobLineOfSightMixin {

    /**
     * The descriptor pins the four-argument overload; the other overloads are not patched.
     */
    @Inject(
        method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/ClipContext$Block;Lnet/minecraft/world/level/ClipContext$Fluid;D)Z",
        at = @At("RETURN"),
        cancellable = true)
    private void magicdrive$shipBlocksSight(Entity target,
                                              ClipContext.Block block,
                                              ClipContext.Fluid fluid,
                                              double targetEyeY,
                                              CallbackInfoReturnable<Boolean> cir) {
        // This can only turn true into false. Sight that vanilla denied is never granted.
        if (!cir.getReturnValue()) {
            return; // vanilla already denied; nothing to strengthen
        }
        // Players and other non-mob living entities keep vanilla's result.
        if (!((Object) this instanceof Mob mob)) {
            return; // only mobs are affected
        }
        Level level = mob.level();
        // Client-side checks keep vanilla's result.
        if (level.isClientSide()) return;
        Vec3 eye = mob.getEyePosition();
        // Uses the caller's targetEyeY, so the segment ends at the height the caller asked about.
        Vec3 tgt = new Vec3(target.getX(), targetEyeY, target.getZ());
        if (ShipOcclusion.segmentBlockedByAnyShip(level, eye, tgt)) {
            cir.setReturnValue(false);
        }
    }
}
