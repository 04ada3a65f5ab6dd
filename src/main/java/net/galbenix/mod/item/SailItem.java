/*
 * Places a vertical column of sail blocks when a block face is used: the column hangs down from
 * the placement position, faces the player's horizontal direction turned clockwise, and takes its
 * color from the stack. useOn runs four steps in order: it checks every cell for room, checks
 * neighboring sails, reads the color, then writes the blocks and spends one item. Any failed check
 * leaves the world unchanged.
 */
package net.galbenix.mod.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.block.SailBlock;

/**
 * A sail item. Right-clicking a block face with a sail places a column of
 * sail blocks whose top sits at the placement position and which extends
 * downward. The sail faces the player's horizontal facing rotated clockwise.
 */
public class SailItem extends BlockItem {
    private final int length;

    public SailItem(SailBlock block, Item.Properties settings, int length) {
        super(block, settings);
        // Clamps the length to 1..8, so 0 becomes 1 and 12 becomes 8.
        this.length = Math.max(1, Math.min(8, length));
    }

    public int getSailLength() {
        return length;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Sails hang from the underside or from side faces — never from the top.
        if (ctx.getClickedFace() == Direction.UP) {
            // Returns CONSUME rather than FAIL, so the use still counts as handled after the
            // player gets the message.
            return rejectPlacement(ctx, "Sails hang from a block's underside or side, not its top.");
        }
        Level world = ctx.getLevel();
        BlockPlaceContext placementCtx = new BlockPlaceContext(ctx);
        // This is where the block would go: the clicked block itself if it can be replaced,
        // otherwise the block next to it on the clicked face. It is the top cell, and the column
        // runs down from here.
        BlockPos top = placementCtx.getClickedPos();
        // For example, a player facing north gives an east-facing sail on the X axis.
        Direction facing = ctx.getHorizontalDirection().getClockWise();

        // All `length` cells must be replaceable and free of fluid.
        for (int i = 0; i < this.length; i++) {
            BlockPos p = top.below(i);
            BlockState existing = world.getBlockState(p);
            if (!existing.canBeReplaced(placementCtx)) {
                // A blocked cell fails quietly with no sound or message, and nothing has been
                // placed yet.
                return InteractionResult.FAIL;
            }
            if (!existing.getFluidState().isEmpty()) {
                return InteractionResult.FAIL;
            }
        }

        // Connection rule: horizontally adjacent sails must share the same axis,
        // and parallel sails along the facing axis must be at least 4 blocks apart.
        Direction.Axis newAxis = facing.getAxis();
        for (int i = 0; i < this.length; i++) {
            BlockPos placed = top.below(i);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = placed.relative(dir);
                BlockState nState = world.getBlockState(neighbor);
                if (nState.getBlock() instanceof SailBlock
                        && nState.getValue(SailBlock.FACING).getAxis() != newAxis) {
                    // Any sail directly to the north, south, east or west of any cell must lie on
                    // the same axis as the new sail.
                    return rejectPlacement(ctx, "Adjacent sail faces a different direction.");
                }
            }
            // Distance check: scan 1..3 blocks out along the facing direction and its opposite.
            for (int d = 1; d <= 3; d++) {
                for (Direction dir : new Direction[] { facing, facing.getOpposite() }) {
                    // For an X-axis sail this checks up to 3 blocks east and west. A same-axis
                    // sail there is rejected, even right next to it, while same-axis sails to the
                    // north or south pass.
                    BlockPos check = placed.relative(dir, d);
                    BlockState cState = world.getBlockState(check);
                    if (cState.getBlock() instanceof SailBlock
                            && cState.getValue(SailBlock.FACING).getAxis() == newAxis) {
                        return rejectPlacement(ctx, "Parallel sail too close (< 4 blocks).");
                    }
                }
            }
        }

        SailBlock block = (SailBlock) this.getBlock();
        DyeColor sailColor = DyeColor.WHITE;
        DyedItemColor dyedComp = ctx.getItemInHand().get(DataComponents.DYED_COLOR);
        if (dyedComp != null) {
            int rgb = dyedComp.rgb() & 0xFFFFFF;
            for (DyeColor dc : DyeColor.values()) {
                // The low 24 bits must match one dye's texture color exactly. An unmatched or
                // missing dyed color leaves the sail white.
                if ((dc.getTextureDiffuseColor() & 0xFFFFFF) == rgb) {
                    sailColor = dc;
                    break;
                }
            }
        }
        BlockState base = block.defaultBlockState()
                .setValue(SailBlock.FACING, facing)
                .setValue(SailBlock.DEPLOYED, false)
                .setValue(SailBlock.COLOR, sailColor);
        // For length 3 this gives TOP at the placement position, MIDDLE one block below and BOTTOM
        // two below. Only the top or single cell goes through withBoss.
        if (this.length == 1) {
            world.setBlock(top, SailBlock.withBoss(world, top, base.setValue(SailBlock.PART, SailBlock.Part.SINGLE)), 3);
        } else {
            world.setBlock(top, SailBlock.withBoss(world, top, base.setValue(SailBlock.PART, SailBlock.Part.TOP)), 3);
            for (int i = 1; i < this.length - 1; i++) {
                world.setBlock(top.below(i), base.setValue(SailBlock.PART, SailBlock.Part.MIDDLE), 3);
            }
            world.setBlock(top.below(this.length - 1), base.setValue(SailBlock.PART, SailBlock.Part.BOTTOM), 3);
        }

        // Creative players, and uses with no player, keep the item.
        if (ctx.getPlayer() != null && !ctx.getPlayer().getAbilities().instabuild) {
            ItemStack stack = ctx.getItemInHand();
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    private InteractionResult rejectPlacement(UseOnContext ctx, String reason) {
        if (!ctx.getLevel().isClientSide() && ctx.getPlayer() != null) {
            BlockPos bp = ctx.getClickedPos();
            // Passing a null player sends the sound to every nearby player, centred on the clicked
            // block.
            ctx.getLevel().playSound(
                    null, bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5,
                    SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.6f, 1.0f);
            ctx.getPlayer().sendSystemMessage(Component.literal(reason));
        }
        return InteractionResult.CONSUME;
    }

}
