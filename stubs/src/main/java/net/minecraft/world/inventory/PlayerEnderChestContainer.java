// Stand-in for Minecraft's PlayerEnderChestContainer (net.minecraft.world.inventory), written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A player's own 27-slot ender chest inventory. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
