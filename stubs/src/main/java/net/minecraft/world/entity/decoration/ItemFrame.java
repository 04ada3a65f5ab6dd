// Stand-in for Minecraft's ItemFrame (net.minecraft.world.entity.decoration), written from the mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An item frame: an item shown on a block face, turned in eighths. */
public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        super(type, level, pos);
        setDirection(direction);
    }

    public ItemStack getItem() { return item; }

    /**
     * Keeps the stack as given; Minecraft's frame copies it down to one item and syncs it to
     * clients.
     */
    public void setItem(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }

    public int getRotation() { return rotation; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saves no drop chance, Fixed or Invisible flags, which Minecraft's frame also stores.
        super.addAdditionalSaveData(output);
        output.putByte("Facing", (byte) direction.get3DDataValue());
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.CODEC, item);
            output.putByte("ItemRotation", (byte) rotation);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setDirection(Direction.from3DDataValue(input.getByteOr("Facing", (byte) 3)));
        this.item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        this.rotation = input.getByteOr("ItemRotation", (byte) 0);
    }
}
