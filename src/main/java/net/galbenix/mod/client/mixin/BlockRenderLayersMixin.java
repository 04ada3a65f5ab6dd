/*
 * Client-only mixin that intercepts the static method_23679 lookup on class_4696 at its head. For
 * the sailing water, sailing lava and ghast drive block states it returns class_11515.field_60926
 * before the original body runs, and every other state falls through unchanged.
 */
package net.galbenix.mod.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11515;
import net.minecraft.class_2680;
import net.minecraft.class_4696;
import net.galbenix.mod.MagicDriveMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pins the sailing water, sailing lava and ghast drive blocks to a fixed
 * class_11515 render layer instead of the one BlockRenderLayers would pick.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4696.class)
public class BlockRenderLayersMixin {

    /**
     * Injecting at HEAD with cancellable set lets setReturnValue replace the result and skip the
     * original method body.
     */
    @Inject(
            method = "method_23679(Lnet/minecraft/class_2680;)Lnet/minecraft/class_11515;",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void magicdrive$forceTranslucent(class_2680 state, CallbackInfoReturnable<class_11515> cir) {
        // A state that matches none of the three blocks leaves cir untouched, so the vanilla
        // choice stands.
        if (state.method_27852(MagicDriveMod.SAILING_WATER_BLOCK)
                || state.method_27852(MagicDriveMod.SAILING_LAVA_BLOCK)
                || state.method_27852(MagicDriveMod.GHAST_DRIVE_BLOCK)) {
            cir.setReturnValue(class_11515.field_60926);
        }
    }
}
