package net.galbenix.mod.mixin;

import net.minecraft.world.level.block.entity.CampfireBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the cooking progress arrays on {@link CampfireBlockEntity}
 * ({@code cookingProgress}, {@code cookingTime}).
 */
@Mixin(CampfireBlockEntity.class)
public interface CampfireBlockEntityAccessor {

    /**
     * Despite the getter name, this returns the cookingProgress array itself, so writes to it
     * change the campfire.
     */
    @Accessor("cookingProgress")
    int[] magicdrive$getCookingTimes();

    /**
     * Returns the cookingTime array, the total time for each slot.
     */
    @Accessor("cookingTime")
    int[] magicdrive$getCookingTotalTimes();
}
