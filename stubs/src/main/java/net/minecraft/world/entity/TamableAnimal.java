// Stand-in for Minecraft's TamableAnimal (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Nothing sets tame or owner, so both checks always give false.
 */
public abstract class TamableAnimal extends Animal {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    private boolean tame;
    private UUID ownerUUID;

    public boolean isTame() { return tame; }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && ownerUUID != null && ownerUUID.equals(entity.getUUID());
    }
}
