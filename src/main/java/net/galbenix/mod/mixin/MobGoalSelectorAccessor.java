/*
 * Mixin accessor that lets other code read a Mob's goalSelector field by casting the mob to this
 * interface and calling magicdrive$getGoalSelector.
 */
package net.galbenix.mod.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code Mob#goalSelector} (vanilla's per-entity goal registry).
 */
@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {

    @Accessor("goalSelector")
    GoalSelector magicdrive$getGoalSelector();
}
