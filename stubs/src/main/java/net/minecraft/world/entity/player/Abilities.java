// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player), written from the mod's callers.
package net.minecraft.world.entity.player;

/** A player's game-mode powers. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
