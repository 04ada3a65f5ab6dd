/*
 * Hooks the return of RecipeManager.getRecipeFor. On a server level, it replaces a found recipe
 * with an empty result when MagicDriveMod maps the recipe's id to a boolean game rule that is
 * currently false. Client-side lookups, misses and ungated ids are returned unchanged.
 */
package net.galbenix.mod.mixin;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.galbenix.mod.MagicDriveMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes server-side recipe lookups find nothing for recipes whose gating
 * {@code GameRule} is switched off.
 */
@Mixin(RecipeManager.class)
public abstract class RecipeManagerFeatureGateMixin {

    @Inject(
        method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;)Ljava/util/Optional;",
        at = @At("RETURN"),
        cancellable = true)
    private void magicdrive$gateFeatureRecipes(RecipeType<?> type,
                                               RecipeInput input,
                                               Level world,
                                               CallbackInfoReturnable<Optional<RecipeHolder<?>>> cir) {
        // Only server levels are checked, because the game rules are read from the ServerLevel.
        if (!(world instanceof ServerLevel sw)) return;
        Optional<RecipeHolder<?>> hit = cir.getReturnValue();
        // A null or empty result means no recipe matched, so there is nothing to gate.
        if (hit == null || hit.isEmpty()) return;
        GameRule<Boolean> rule =
            MagicDriveMod.recipeGatingRule(hit.get().id().identifier());
        // A null rule means the id is ungated; when a matched recipe's rule is false, the caller
        // sees Optional.empty, as if nothing matched.
        if (rule != null && !sw.getGameRules().get(rule)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
