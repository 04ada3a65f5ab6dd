// Stand-in for Minecraft's VehicleEntity (net.minecraft.world.entity.vehicle), written from the mod's callers.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A rideable, breakable vehicle (boats, minecarts). */
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
