// Stand-in for Minecraft's Explosion (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Level level();

    Vec3 center();
}
