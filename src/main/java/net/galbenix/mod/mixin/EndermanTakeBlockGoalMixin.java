package net.galbenix.mod.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.EndermanBlockGuardState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the {@code BlockState.is(TagKey)} check inside {@code EndermanTakeBlockGoal.tick()}
 * so that, while the per-world {@link EndermanBlockGuardState} is enabled, endermen can no
 * longer pick up gravel, moss, pale moss or mud.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.Enderman$EndermanTakeBlockGoal")
public class EndermanTakeBlockGoalMixin {

    /**
     * The goal's own enderman, used only to reach the level it is in.
     */
    @Shadow @Final private Enderman enderman;

    /**
     * This replaces every BlockState.is(TagKey) call in tick. The guard can only turn a true
     * result into false, so it never makes an untagged block holdable.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/tags/TagKey;)Z")
    )
    private boolean magicdrive$guardHeldBlocks(BlockState state, TagKey<Block> tag) {
        // Vanilla semantics: only honor the tag if it is actually present.
        boolean holdable = state.is(tag);
        if (!holdable) return false;

        // Outside a server level or with the guard off, behave exactly like vanilla.
        if (!(enderman.level() instanceof ServerLevel serverLevel)) return true;
        // The guard state is read from the server level on every redirected check, so toggling it
        // applies on the next tick.
        EndermanBlockGuardState guard = EndermanBlockGuardState.get(serverLevel);
        if (!guard.isEnabled()) return true;

        // Guard on: the guarded blocks can't be taken; everything else stays
        // subject to the vanilla enderman-holdable rules.
        if (isGuarded(state)) {
            return false;
        }

        return true;
    }

    /**
     * Unique keeps this helper from clashing with members of the target goal class.
     */
    @Unique
    private static boolean isGuarded(BlockState state) {
        return state.is(Blocks.GRAVEL)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.PALE_MOSS_BLOCK)
                || state.is(Blocks.MUD);
    }
}
