package net.galbenix.mod.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.ShipBarrierBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a player's downward velocity when landing on a
 * {@link ShipBarrierBlock}.
 *
 * <p>This mixin captures {@code vy} at the start of {@link Entity#move} and
 * restores it at the end whenever the player is on ground after the move,
 * the move zeroed the vertical velocity, the player was falling before the
 * move, and a {@link ShipBarrierBlock} sits at or directly under the feet.
 * In every other case vanilla's collision behaviour is untouched. Only
 * {@link Player}s are affected.
 */
@Mixin(Entity.class)
public abstract class EntityShipBarrierLandingMixin {

    /**
     * Written at HEAD and read at RETURN of the same move call. It is only set for players.
     */
    @Unique
    private double magicdrive$preMoveVy;

    @Inject(method = "move",
            at = @At("HEAD"))
    private void magicdrive$captureVy(MoverType type, Vec3 movement, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player)) return;
        magicdrive$preMoveVy = self.getDeltaMovement().y;
    }

    @Inject(method = "move",
            at = @At("RETURN"))
    private void magicdrive$preserveVyOnShipBarrier(MoverType type, Vec3 movement, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player)) return;
        // Only when the move left the player grounded.
        if (!self.onGround()) return;
        Vec3 cur = self.getDeltaMovement();
        // A non-zero vy means the move did not stop vertical motion, so there is nothing to
        // restore.
        if (cur.y != 0.0) return; // vanilla did NOT clamp vy — leave it.
        // Only a fall (negative vy) is restored. Jumps and zero vy keep vanilla behaviour.
        if (magicdrive$preMoveVy >= 0.0) return; // pre-move was rising/jumping; don't touch.
        // Were we standing on a ship barrier? Look at three sample points
        // around our feet.
        BlockPos pFeetMinus = BlockPos.containing(self.getX(), self.getY() - 0.01, self.getZ());
        BlockPos pBelow     = self.blockPosition().below();
        BlockPos pFeetExact = self.blockPosition();

        // At y=64.0 on a full block, feet-minus and below both land on y=63. At y=63.5 on a lower
        // shape, feet-minus and feet-exact both land on y=63.
        BlockState sFeetMinus = self.level().getBlockState(pFeetMinus);
        BlockState sBelow     = self.level().getBlockState(pBelow);
        BlockState sFeetExact = self.level().getBlockState(pFeetExact);
        boolean isShipBarrier =
            sFeetMinus.getBlock() instanceof ShipBarrierBlock ||
            sBelow.getBlock() instanceof ShipBarrierBlock ||
            sFeetExact.getBlock() instanceof ShipBarrierBlock;
        if (isShipBarrier) {
            // Horizontal velocity from the move is kept; only the pre-move fall speed is put back.
            self.setDeltaMovement(cur.x, magicdrive$preMoveVy, cur.z);
        }
    }
}
