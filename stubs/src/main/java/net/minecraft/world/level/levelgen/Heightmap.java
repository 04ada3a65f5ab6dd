// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen), written from the mod's callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Whether a block counts as the top of the column for this kind of height map. */
        public boolean isOpaque(BlockState state) {
            switch (this) {
                case WORLD_SURFACE: return !state.isAir();
                case OCEAN_FLOOR: return state.blocksMotion();
                default: return state.blocksMotion() || !state.getFluidState().isEmpty();
            }
        }
    }
}
