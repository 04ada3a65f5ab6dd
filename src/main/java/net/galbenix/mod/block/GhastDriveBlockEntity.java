/*
 * Keeps a sugar fuel count between 0 and MAX_SUGAR and the UUID of a paired body entity, and saves
 * both with the block. It also acts as a one-slot container that never actually holds items. Sugar
 * placed into slot 0 is turned into one fuel level, and the slot always reads empty, so nothing
 * can be taken out. When the paired body is loaded, each accepted sugar also updates its tint and
 * sugar count.
 */
package net.galbenix.mod.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.GhastDriveBodyEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Ghast Drive. Stores sugar fuel level and implements
 * WorldlyContainer so hoppers (and other inventory-capable machines) can
 * push sugar into the block.
 */
public class GhastDriveBlockEntity extends BlockEntity implements WorldlyContainer {
    /**
     * This is both the upper bound for the count and the level used when no saved value exists.
     */
    public static final int MAX_SUGAR = 6;
    public static final String SUGAR_NBT_KEY = "SugarLevel";

    // Start with 6 sugar
    private int sugarLevel = MAX_SUGAR;
    // UUID of the paired display entity
    @Nullable
    private UUID displayEntityUuid;

    public GhastDriveBlockEntity(BlockPos pos, BlockState state) {
        super(MagicDriveMod.GHAST_DRIVE_BLOCK_ENTITY, pos, state);
    }

    public int getSugarLevel() {
        return sugarLevel;
    }

    /**
     * Clamps to 0..MAX_SUGAR, so 9 becomes 6 and -2 becomes 0. setChanged only marks the data for
     * saving; it sends nothing to clients.
     */
    public void setSugarLevel(int level) {
        this.sugarLevel = Math.max(0, Math.min(MAX_SUGAR, level));
        this.setChanged();
    }
    
    @Nullable
    public UUID getDisplayEntityUuid() {
        return displayEntityUuid;
    }
    
    public void setDisplayEntityUuid(@Nullable UUID uuid) {
        this.displayEntityUuid = uuid;
        this.setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        view.putInt(SUGAR_NBT_KEY, this.sugarLevel);
        if (displayEntityUuid != null) {
            view.putString("DisplayEntity", displayEntityUuid.toString());
        }
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        // A save without the key loads as a full drive.
        this.sugarLevel = view.getIntOr(SUGAR_NBT_KEY, MAX_SUGAR);
        // An empty string leaves any current UUID untouched; a malformed one clears it.
        String s = view.getStringOr("DisplayEntity", "");
        if (!s.isEmpty()) {
            try {
                this.displayEntityUuid = UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                this.displayEntityUuid = null;
            }
        }
    }

    // ---- WorldlyContainer: sugar-only fuel inventory for hopper support ----

    private static final int[] FUEL_SLOTS = {0};

    @Override
    public int getContainerSize() {
        return 1;
    }

    /**
     * Always reports empty because sugar is consumed into sugarLevel rather than stored as an
     * item.
     */
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Each call adds exactly one level whatever the stack count, so inserting 3 sugar at level
        // 5 gives 6. The guard repeats canPlaceItem so direct callers cannot exceed the cap.
        if (slot == 0 && stack.is(Items.SUGAR) && sugarLevel < MAX_SUGAR) {
            this.setSugarLevel(this.sugarLevel + 1);
            // The body shows the new level and its tint, as its own feeding does.
            if (displayEntityUuid != null && this.level instanceof ServerLevel sw
                    && sw.getEntity(displayEntityUuid) instanceof GhastDriveBodyEntity body) {
                // Reads sugarLevel after the increment, so the body gets the new value.
                body.setTint(GhastDriveBlock.computeTint(sugarLevel));
                body.setSugar(sugarLevel);
            }
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        // The container stops being valid once this block entity has been replaced or removed. The
        // limit 64.0 is a squared distance, so 8 blocks from the block centre.
        if (this.level == null || this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        }
        return player.distanceToSqr(this.worldPosition.getX() + 0.5,
            this.worldPosition.getY() + 0.5,
            this.worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // A full drive refuses sugar, so the item stays with whoever tried to insert it.
        return slot == 0 && stack.is(Items.SUGAR) && sugarLevel < MAX_SUGAR;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face exposes the same single slot.
        return FUEL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int index, ItemStack stack, @Nullable Direction direction) {
        return this.canPlaceItem(index, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
        // Nothing can be pulled out through any face.
        return false;
    }
}
