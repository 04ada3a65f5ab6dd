// Stand-in for Minecraft's Enderman (net.minecraft.world.entity.monster), written from the mod's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Enderman extends Monster {
    private BlockState carriedBlock;

    public Enderman(EntityType<? extends Enderman> type, Level level) {
        super(type, level);
        this.goalSelector.addGoal(11, new EndermanTakeBlockGoal(this));
    }

    public BlockState getCarriedBlock() { return carriedBlock; }

    public void setCarriedBlock(BlockState state) { this.carriedBlock = state; }

    /** Picks up the block at a random spot near the enderman if that block is holdable. */
    static class EndermanTakeBlockGoal extends Goal {
        private final Enderman enderman;

        public EndermanTakeBlockGoal(Enderman enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            // Skips Minecraft's mobGriefing game-rule check, so blocks are taken whatever that
            // rule says.
            return enderman.getCarriedBlock() == null && enderman.getRandom().nextInt(20) == 0;
        }

        @Override
        public void tick() {
            Level level = enderman.level();
            BlockPos pos = BlockPos.containing(
                    enderman.getX() - 2.0 + enderman.getRandom().nextDouble() * 4.0,
                    enderman.getY() + enderman.getRandom().nextDouble() * 3.0,
                    enderman.getZ() - 2.0 + enderman.getRandom().nextDouble() * 4.0);
            BlockState state = level.getBlockState(pos);
            // No line-of-sight check before taking the block, which Minecraft's goal makes.
            if (state.is(BlockTags.ENDERMAN_HOLDABLE)) {
                level.removeBlock(pos, false);
                enderman.setCarriedBlock(state.getBlock().defaultBlockState());
            }
        }
    }
}
