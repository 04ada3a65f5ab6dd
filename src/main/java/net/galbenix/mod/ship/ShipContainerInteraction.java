package net.galbenix.mod.ship;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.ShipEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click-to-open containers on ships (chests, barrels, shulker boxes,
 * ender chests).
 *
 * <p>Transforms the player's eye and look vector into the ship's local
 * coordinate frame, then samples along the ray in small steps to find the
 * first matching stored block. Opens a vanilla {@link ChestMenu} /
 * {@link ShulkerBoxMenu} through a {@link SimpleMenuProvider}.
 *
 * <p>All methods are server-side only.
 */
public final class ShipContainerInteraction {

    private static final double REACH = 4.5;
    private static final double STEP = 0.1;

    private ShipContainerInteraction() {}

    /**
     * Try to open a container on this ship. Return true if consumed.
     * Server-side only.
     */
    public static boolean tryOpen(ShipEntity ship, ServerPlayer player) {
        // Only openable containers stop the ray, so a non-container block in front is looked past.
        BlockPos relPos = findHitBlock(ship, player);
        if (relPos == null) return false;
        StoredBlock sb = ship.getStoredBlockAt(relPos);
        if (sb == null) return false;

        BlockState state = sb.blockState();
        if (state.getBlock() instanceof EnderChestBlock) {
            // Ender-chest opens the *player's* ender inventory.
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInv, p) -> ChestMenu.threeRows(syncId, playerInv, p.getEnderChestInventory()),
                    Component.translatable("container.enderchest")));
            return true;
        }
        if (state.getBlock() instanceof ChestBlock) {
            return openChest(ship, player, relPos, state);
        }
        if (state.getBlock() instanceof BarrelBlock) {
            return openGeneric9x3(ship, player, relPos,
                    Component.translatable("container.barrel"));
        }
        if (state.getBlock() instanceof ShulkerBoxBlock) {
            return openShulker(ship, player, relPos);
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Container type handlers
    // ------------------------------------------------------------------

    private static boolean openChest(ShipEntity ship, ServerPlayer player, BlockPos relPos,
                                     BlockState state) {
        // A non-SINGLE chest whose partner cell is empty or has no Container opens alone as three
        // rows.
        ChestType type = state.getValue(ChestBlock.TYPE);
        BlockEntity hitBe = ship.getOrCreateCachedBlockEntity(relPos);
        if (!(hitBe instanceof Container hitInv)) return false;

        Container partnerInv = null;
        if (type != ChestType.SINGLE) {
            Direction partnerDir = ChestBlock.getConnectedDirection(state);
            BlockPos partnerRelPos = relPos.relative(partnerDir);
            if (ship.getStoredBlockAt(partnerRelPos) != null) {
                BlockEntity partnerBe = ship.getOrCreateCachedBlockEntity(partnerRelPos);
                if (partnerBe instanceof Container inv) {
                    partnerInv = inv;
                }
            }
        }

        if (partnerInv == null) {
            // Single or unmerged part — show a 3-row chest.
            return openGeneric9x3(hitInv, ship, player,
                    Component.translatable("container.chest"));
        }

        // Double chest: order the halves by the clicked half's TYPE.
        Container left, right;
        // LEFT means the clicked block is the left half; otherwise the partner is.
        if (type == ChestType.LEFT) {
            left = hitInv;
            right = partnerInv;
        } else {
            left = partnerInv;
            right = hitInv;
        }

        // Wrap each part so the menu closes when the ship is gone or the opener walks away.
        Container wrappedLeft = new ShipContainerInventoryWrapper(left, ship, player);
        Container wrappedRight = new ShipContainerInventoryWrapper(right, ship, player);

        // CompoundContainer lists its first part's slots first, so the right half fills the top
        // three rows of the six-row menu.
        CompoundContainer combined = new CompoundContainer(wrappedRight, wrappedLeft);
        player.openMenu(new SimpleMenuProvider(
                (syncId, playerInv, p) -> ChestMenu.sixRows(syncId, playerInv, combined),
                Component.translatable("container.chestDouble")));
        return true;
    }

    private static boolean openGeneric9x3(ShipEntity ship, ServerPlayer player, BlockPos relPos,
                                          Component title) {
        BlockEntity be = ship.getOrCreateCachedBlockEntity(relPos);
        // A missing or non-Container block entity refuses the open instead of showing an empty
        // menu.
        if (!(be instanceof Container inv)) return false;
        return openGeneric9x3(inv, ship, player, title);
    }

    private static boolean openGeneric9x3(Container inv, ShipEntity ship, ServerPlayer player,
                                          Component title) {
        Container wrapped = new ShipContainerInventoryWrapper(inv, ship, player);
        player.openMenu(new SimpleMenuProvider(
                (syncId, playerInv, p) -> ChestMenu.threeRows(syncId, playerInv, wrapped),
                title));
        return true;
    }

    private static boolean openShulker(ShipEntity ship, ServerPlayer player, BlockPos relPos) {
        BlockEntity be = ship.getOrCreateCachedBlockEntity(relPos);
        if (!(be instanceof Container inv)) return false;
        Container wrapped = new ShipContainerInventoryWrapper(inv, ship, player);
        player.openMenu(new SimpleMenuProvider(
                (syncId, playerInv, p) -> new ShulkerBoxMenu(syncId, playerInv, wrapped),
                Component.translatable("container.shulkerBox")));
        return true;
    }

    // ------------------------------------------------------------------
    //  Ray cast
    // ------------------------------------------------------------------

    /**
     * Walk the player's look ray through ship-local coordinates and return the
     * relPos of the first container block (chest/barrel/shulker/ender-chest) the
     * ray passes through before reaching {@link #REACH} blocks. Null when no
     * container is in range.
     */
    @Nullable
    public static BlockPos findHitBlock(ShipEntity ship, Player player) {
        // Returns the first of the four container kinds along the ray, whether or not it opens.
        return findHitBlock(ship, player, ShipContainerInteraction::isOpenableContainer);
    }

    /**
     * Generic version: walks the player's look ray, returning the first cell
     * whose StoredBlock matches {@code filter}. Null when nothing matches in
     * range.
     *
     * <p>Samples the ray every {@link #STEP} blocks up to {@link #REACH}.
     */
    @Nullable
    public static BlockPos findHitBlock(ShipEntity ship, Player player,
                                        Predicate<BlockState> filter) {
        // Sampling works in ship-local space, so a rotated ship needs no per-block world
        // transform.
        Vec3 eye = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0f);
        ShipEntity.ShipPose pose = ship.currentPose();

        // Eye in ship-local coordinates.
        Vec3 localEye = pose.toLocal(eye);
        // Shift X/Z by 0.5 to line up with the stored block cells.
        double localEyeX = localEye.x + 0.5;
        double localEyeY = localEye.y;
        double localEyeZ = localEye.z + 0.5;

        // Look direction: transform a point one look-vector away from the ship origin into local space.
        Vec3 localDir = pose.toLocal(new Vec3(
                ship.getX() + lookVec.x, ship.getY() + lookVec.y, ship.getZ() + lookVec.z));
        double localDirX = localDir.x;
        double localDirY = localDir.y;
        double localDirZ = localDir.z;

        // 45 samples of 0.1 blocks cover the 4.5 block reach.
        double steps = 45.0;
        BlockPos lastCell = null;
        // i runs 0 through 45 inclusive, so t covers 0.0 to 4.5 blocks, eye cell included.
        for (int i = 0; i <= steps; i++) {
            double t = i * 0.1;
            int cx = (int) Math.floor(localEyeX + localDirX * t);
            int cy = (int) Math.floor(localEyeY + localDirY * t);
            int cz = (int) Math.floor(localEyeZ + localDirZ * t);
            BlockPos cell = new BlockPos(cx, cy, cz);
            // Consecutive samples often share a cell; each cell is looked up once per cast.
            if (!cell.equals(lastCell)) {
                lastCell = cell;
                StoredBlock sb = ship.getStoredBlockAt(cell);
                // The first match along the ray wins; a matching block behind it is never
                // returned.
                if (sb != null && filter.test(sb.blockState())) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean isOpenableContainer(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                || state.getBlock() instanceof BarrelBlock
                || state.getBlock() instanceof ShulkerBoxBlock
                || state.getBlock() instanceof EnderChestBlock;
    }

    // ------------------------------------------------------------------
    //  Container wrapper
    // ------------------------------------------------------------------

    /**
     * Thin {@link Container} wrapper over a ship-local BlockEntity Container that
     * forwards every call to the delegate. Also enforces that the opener is still
     * near the ship and that the ship still exists.
     */
    private static final class ShipContainerInventoryWrapper implements Container {
        private final Container delegate;
        private final ShipEntity ship;
        private final Player opener;

        ShipContainerInventoryWrapper(Container delegate, ShipEntity ship, Player opener) {
            this.delegate = delegate;
            this.ship = ship;
            this.opener = opener;
        }

        @Override public int getContainerSize() { return delegate.getContainerSize(); }
        @Override public boolean isEmpty() { return delegate.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return delegate.getItem(slot); }
        @Override public ItemStack removeItem(int slot, int amount) { return delegate.removeItem(slot, amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return delegate.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, ItemStack stack) { delegate.setItem(slot, stack); }
        @Override public int getMaxStackSize() { return delegate.getMaxStackSize(); }
        @Override public void setChanged() { delegate.setChanged(); }
        @Override public void clearContent() { delegate.clearContent(); }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return delegate.canPlaceItem(slot, stack); }

        @Override
        public boolean stillValid(Player p) {
            // A removed ship invalidates the menu for every viewer.
            if (ship.isRemoved()) return false;
            // Only the opener is range-checked; any other viewer stays valid while the ship
            // exists.
            if (p != opener) return true;
            // Riding the ship, or standing inside its bounding box grown by 2 blocks on every
            // side, keeps the menu open.
            return p.getVehicle() == ship
                    || ship.getBoundingBox().inflate(2.0).contains(p.position());
        }
    }
}
