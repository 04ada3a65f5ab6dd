// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item), written from the mod's callers.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A dropped item stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    @Override
    public void tick() {
        // No motion, stack merging or despawn age here, unlike Minecraft's item entity.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Age, health, owner and thrower are not saved, unlike Minecraft.
        output.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        this.item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
