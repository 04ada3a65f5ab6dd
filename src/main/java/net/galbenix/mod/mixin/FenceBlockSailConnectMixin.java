package net.galbenix.mod.mixin;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.block.SailBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes fences connect to a {@link SailBlock} whose {@link SailBlock.Part}
 * is {@code SINGLE} or {@code TOP}. Other sail parts keep vanilla's
 * connection behaviour.
 */
@Mixin(FenceBlock.class)
public class FenceBlockSailConnectMixin {

    /**
     * Runs before vanilla's check. Setting a value cancels it, and other sail parts set nothing,
     * so vanilla decides for them.
     */
    @Inject(method = "connectsTo", at = @At("HEAD"), cancellable = true)
    private void magicdrive$connectToSail(BlockState state, boolean neighborIsFullSquare, Direction facing,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (!(state.getBlock() instanceof SailBlock)) return;
        // Reached only for SailBlock states, which carry PART.
        SailBlock.Part part = state.getValue(SailBlock.PART);
        if (part == SailBlock.Part.SINGLE || part == SailBlock.Part.TOP) {
            cir.setReturnValue(true);
        }
    }
}
