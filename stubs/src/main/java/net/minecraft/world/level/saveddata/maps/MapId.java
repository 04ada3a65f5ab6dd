// Stand-in for Minecraft's MapId (net.minecraft.world.level.saveddata.maps), written from the mod's callers.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;

public record MapId(int id) {
    public static final Codec<MapId> CODEC = Codec.INT.xmap(MapId::new, MapId::id);
}
