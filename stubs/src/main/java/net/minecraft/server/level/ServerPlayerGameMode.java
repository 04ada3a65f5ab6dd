// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level), written from the game's use of the mod's block hooks.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

/** What a player does to blocks on the server: breaking one, and using the item in a hand. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A player breaks the block: the block's playerWillDestroy hook, the block removed, then (outside
     * creative) the block's drops spawned. False when there was nothing to break.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = (ServerLevel) player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockState willDestroy = state.getBlock().playerWillDestroy(level, pos, state, player);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!level.removeBlock(pos, false)) return false;
        if (!player.getAbilities().instabuild) {
            for (ItemStack drop : willDestroy.getDrops(new LootParams.Builder(level).withBlockEntity(blockEntity))) Block.popResource(level, pos, drop);
        }
        return true;
    }

    /**
     * A player uses the item in a hand (not on a block): UseItemCallback is asked first and a result other
     * than PASS ends the use; the stand-in's items have no use of their own, so otherwise PASS.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        return UseItemCallback.EVENT.invoker().interact(player, level, hand);
    }
}
