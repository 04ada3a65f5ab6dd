// Stand-in for Minecraft's LootParams (net.minecraft.world.level.storage.loot), written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What a loot roll happens in: the level, and the broken block's block entity. */
public class LootParams {
    private final ServerLevel level;

    private LootParams(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private BlockEntity blockEntity;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** The broken block's block entity, for loot that copies its components. */
        public Builder withBlockEntity(BlockEntity blockEntity) {
            this.blockEntity = blockEntity;
            return this;
        }

        public BlockEntity getBlockEntity() {
            return blockEntity;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public LootParams create() {
            return new LootParams(level);
        }
    }
}
