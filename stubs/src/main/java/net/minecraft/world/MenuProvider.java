// Stand-in for Minecraft's MenuProvider (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu for a player, with a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
