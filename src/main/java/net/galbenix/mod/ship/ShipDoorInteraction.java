package net.galbenix.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Hand-toggle-open gesture: lets a player click-to-open a door / trapdoor /
 * fence gate stored on a ship with an empty main hand.
 *
 * <p>All methods are server-side only.
 */
public final class ShipDoorInteraction {

    private ShipDoorInteraction() {}

    /**
     * Toggle the OPEN state of the door-family block the player is looking at.
     * Returns true if a toggle was applied. Server-side only.
     *
     * @param ship   the ship to scan
     * @param player the player performing the click (must have empty main hand)
     */
    public static boolean tryToggle(ShipEntity ship, ServerPlayer player) {
        // Any held item cancels the toggle, so clicks with cannon items or other tools reach their
        // own handlers.
        if (!player.getMainHandItem().isEmpty()) return false;
        // The ray stops at the first door-family block even if it cannot be hand-operated. An iron
        // door in front hides any door behind it and the click returns false.
        BlockPos relPos = ShipContainerInteraction.findHitBlock(ship, player,
                ShipDoorInteraction::isDoorFamily);
        if (relPos == null) return false;
        StoredBlock sb = ship.getStoredBlockAt(relPos);
        if (sb == null) return false;
        BlockState state = sb.blockState();
        Block block = state.getBlock();
        if (!isHandOperable(block)) return false;

        ServerLevel sw = (ServerLevel) ship.level();
        // Toggles relative to the clicked cell; the other door half is forced to match, not
        // flipped on its own.
        boolean nowOpen = !state.getValue(BlockStateProperties.OPEN);

        // Update the clicked cell first.
        ship.updateStoredBlockState(relPos, state.setValue(BlockStateProperties.OPEN, nowOpen));

        // Vanilla doors store LOWER + UPPER as separate cells; both must toggle.
        if (block instanceof DoorBlock) {
            // LOWER pairs with the cell above, UPPER with the one below. A missing or non-door
            // partner leaves only the clicked cell toggled.
            BlockPos otherRel = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? relPos.above()
                    : relPos.below();
            StoredBlock other = ship.getStoredBlockAt(otherRel);
            if (other != null && other.blockState().getBlock() instanceof DoorBlock) {
                ship.updateStoredBlockState(otherRel,
                        other.blockState().setValue(BlockStateProperties.OPEN, nowOpen));
            }
        }

        playToggleSound(ship, sw, relPos, block, nowOpen);
        return true;
    }

    private static boolean isDoorFamily(BlockState state) {
        Block b = state.getBlock();
        return b instanceof DoorBlock || b instanceof TrapDoorBlock || b instanceof FenceGateBlock;
    }

    private static boolean isHandOperable(Block block) {
        if (block instanceof DoorBlock door) {
            // Door types that cannot be opened by hand, such as iron doors, are refused.
            return door.type().canOpenByHand();
        }
        if (block instanceof TrapDoorBlock) {
            // Excluded by identity: only the iron trapdoor is refused; every other trapdoor
            // toggles.
            return block != Blocks.IRON_TRAPDOOR;
        }
        if (block instanceof FenceGateBlock) return true;
        return false;
    }

    private static void playToggleSound(ShipEntity ship, ServerLevel sw, BlockPos relPos,
                                        Block block, boolean nowOpen) {
        ShipEntity.ShipPose pose = ship.currentPose();
        // X/Z passed unshifted land on the cell's horizontal centre, given the half-block offset
        // of the ship frame; Y is raised half a block.
        Vec3 w = pose.toWorld(new Vec3(relPos.getX(), relPos.getY() + 0.5, relPos.getZ()));
        SoundEvent sound;
        if (block instanceof DoorBlock door) {
            sound = nowOpen ? door.type().doorOpen() : door.type().doorClose();
        } else if (block instanceof TrapDoorBlock) {
            // Every hand-operable trapdoor uses the wooden sound.
            sound = nowOpen ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE;
        } else {
            sound = nowOpen ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE;
        }
        // Pitch is random in [0.9, 1.0).
        float pitch = sw.getRandom().nextFloat() * 0.1f + 0.9f;
        // A null player sends the sound to all nearby players, the clicker included.
        sw.playSound(null, w.x, w.y, w.z, sound, SoundSource.BLOCKS, 1.0f, pitch);
    }
}
