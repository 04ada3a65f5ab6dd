// Stand-in for Fabric API's ServerChunkEvents (lifecycle v1), written from the mod's callers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    private ServerChunkEvents() {
    }

    /** Fired when a chunk is loaded into a server level. */
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class, listeners -> (level, chunk, newlyGenerated) -> {
        for (Load l : listeners) l.onChunkLoad(level, chunk, newlyGenerated);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean newlyGenerated);
    }
}
