package net.galbenix.mod.mixin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.galbenix.mod.MagicDriveMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Filters out recipes of gated families before a player's initial recipe
 * book sync sends them.
 *
 * <p>Redirects the {@code Set.iterator()} call in
 * {@link ServerRecipeBook#sendInitialRecipeBook} so the iteration only sees
 * unlocked recipe ids whose gating {@code GameRule} is not switched off.
 * Ids without a gating rule pass through unchanged.
 */
@Mixin(ServerRecipeBook.class)
public abstract class RecipeBookGateMixin {

    /**
     * Applies to every Set.iterator() call in this method. The unlocked set itself is not
     * modified; only what this sync iterates over changes.
     */
    @Redirect(
        method = "sendInitialRecipeBook(Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At(value = "INVOKE",
            target = "Ljava/util/Set;iterator()Ljava/util/Iterator;"))
    private Iterator<ResourceKey<Recipe<?>>> magicdrive$filterUnlockedForBook(
            Set<ResourceKey<Recipe<?>>> unlocked,
            ServerPlayer player) {
        // Without a ServerLevel there are no game rules to check, so every unlocked id is sent.
        if (player.level() instanceof ServerLevel sw) {
            GameRules rules = sw.getGameRules();
            List<ResourceKey<Recipe<?>>> filtered =
                new ArrayList<>(unlocked.size());
            for (ResourceKey<Recipe<?>> rk : unlocked) {
                GameRule<Boolean> rule =
                    MagicDriveMod.recipeGatingRule(rk.identifier());
                // A null rule means the id is ungated. The filtered list keeps the set's iteration
                // order.
                if (rule == null || (boolean) rules.get(rule)) filtered.add(rk);
            }
            return filtered.iterator();
        }
        return unlocked.iterator();
    }
}
