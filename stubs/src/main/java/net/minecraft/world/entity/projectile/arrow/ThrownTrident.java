// Stand-in for Minecraft's ThrownTrident (net.minecraft.world.entity.projectile.arrow), written from the mod's callers.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ThrownTrident extends Projectile {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }
}
