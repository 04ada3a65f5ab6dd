package net.galbenix.mod.client.mixin;

import net.galbenix.mod.client.ClientZoomState;
import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales the third-person camera distance by the multiplier that the zoom keys step in {@link ClientZoomState}. */
@Mixin(Camera.class)
public abstract class CameraZoomMixin {
    @ModifyVariable(method = "getMaxZoom", at = @At("HEAD"), argsOnly = true)
    private float magicdrive$zoomDistance(float maxZoom) {
        return maxZoom * ClientZoomState.getMultiplier();
    }
}
