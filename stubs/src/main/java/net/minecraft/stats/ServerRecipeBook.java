// Stand-in for Minecraft's ServerRecipeBook (net.minecraft.stats), written from the mod's callers.
package net.minecraft.stats;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A player's unlocked recipes; the initial sync sends every unlocked id (RecipeBookGateMixin filters it). */
public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new LinkedHashSet<>();
    private final List<ResourceKey<Recipe<?>>> lastSent = new ArrayList<>();

    public void add(ResourceKey<Recipe<?>> recipe) { known.add(recipe); }

    public void sendInitialRecipeBook(ServerPlayer player) {
        List<ResourceKey<Recipe<?>>> sent = new ArrayList<>();
        Set<ResourceKey<Recipe<?>>> unlocked = this.known;
        Iterator<ResourceKey<Recipe<?>>> it = unlocked.iterator();
        while (it.hasNext()) sent.add(it.next());
        lastSent.clear();
        lastSent.addAll(sent);
    }

    /** What the last initial sync sent, in order. */
    public List<ResourceKey<Recipe<?>>> lastSentRecipes() { return List.copyOf(lastSent); }
}
