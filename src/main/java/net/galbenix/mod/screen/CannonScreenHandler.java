package net.galbenix.mod.screen;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.CannonBlockEntity;

/**
 * Loading menu of a cannon: slot 0 takes up to {@link CannonBlockEntity#MAX_GUNPOWDER}
 * gunpowder, slot 1 one cannonball, followed by the player's inventory and hotbar.
 */
public class CannonScreenHandler extends AbstractContainerMenu {
    private static final int CANNON_SLOTS = 2;

    private final Container container;

    /** Client side: the slots are filled in by the server's sync. */
    public CannonScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(CANNON_SLOTS));
    }

    public CannonScreenHandler(int syncId, Inventory playerInventory, Container container) {
        super(MagicDriveMod.CANNON_SCREEN_HANDLER_TYPE, syncId);
        this.container = container;

        this.addSlot(new OneItemSlot(container, CannonBlockEntity.SLOT_GUNPOWDER, 62, 35,
                Items.GUNPOWDER, CannonBlockEntity.MAX_GUNPOWDER));
        this.addSlot(new OneItemSlot(container, CannonBlockEntity.SLOT_CANNONBALL, 98, 35,
                MagicDriveMod.CANNONBALL_ITEM, 1));

        // Player inventory: three rows of nine, then the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < CANNON_SLOTS) {
            // Cannon to player, filling the hotbar end first.
            if (!this.moveItemStackTo(stack, CANNON_SLOTS, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, 0, CANNON_SLOTS, false)) {
            // Player to cannon: each cannon slot takes only its own item, up to its cap.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.container.stillValid(player);
    }

    /** A cannon slot that holds only {@code item}, at most {@code max} of it. */
    private static class OneItemSlot extends Slot {
        private final Item item;
        private final int max;

        OneItemSlot(Container container, int index, int x, int y, Item item, int max) {
            super(container, index, x, y);
            this.item = item;
            this.max = max;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(this.item);
        }

        @Override
        public int getMaxStackSize() {
            return this.max;
        }
    }
}
