// Stand-in for Minecraft's MapItemSavedData (net.minecraft.world.level.saveddata.maps), written from the mod's callers.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.world.level.saveddata.SavedData;

/** A map's saved data; the mod only passes it from the level to the map renderer. */
public class MapItemSavedData extends SavedData {
}
