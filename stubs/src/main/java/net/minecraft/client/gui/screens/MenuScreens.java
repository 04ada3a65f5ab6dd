// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens), written from the mod's callers.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen constructors by menu type. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> constructor) {
        if (SCREENS.containsKey(type)) throw new IllegalStateException("Duplicate screen registration for " + type);
        SCREENS.put(type, constructor);
    }

    /** What the game does when a menu opens: the registered screen for its type, or null. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen create(MenuType<M> type, M menu, Inventory inventory,
                                                                  Component title) {
        ScreenConstructor<M, ?> c = (ScreenConstructor<M, ?>) SCREENS.get(type);
        return c == null ? null : c.create(menu, inventory, title);
    }

    /** The server opened a menu for this client: its copy of the menu is made and shown in the registered screen. */
    public static <M extends AbstractContainerMenu> void create(MenuType<M> type, Minecraft minecraft, int containerId,
                                                                Component title) {
        Inventory inventory = minecraft.player.getInventory();
        minecraft.setScreen(create(type, type.create(containerId, inventory), inventory, title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
