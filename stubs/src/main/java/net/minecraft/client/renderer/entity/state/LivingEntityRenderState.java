// Stand-in for Minecraft's LivingEntityRenderState (net.minecraft.client.renderer.entity.state), written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public boolean isBaby;
}
