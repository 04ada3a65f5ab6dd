// Stand-in for Minecraft's CraftingMenu (net.minecraft.world.inventory), written for the host's crafting path.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** A crafting table's menu: slot 0 the result, slots 1..9 the 3x3 grid; each grid change asks the server's recipes. */
public class CraftingMenu extends AbstractContainerMenu {
    private final Player player;
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final SimpleContainer craftSlots = new SimpleContainer(9) {
        @Override
        public void setChanged() { slotsChanged(this); }
    };

    public CraftingMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        this.player = inventory.player;
        addSlot(new Slot(resultSlots, 0, 124, 35));
        for (int i = 0; i < 9; i++) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
    }

    /** The grid changed: the result slot shows what the first matching crafting recipe makes, or nothing. */
    public void slotsChanged(Container container) {
        if (!(player.level() instanceof ServerLevel level)) return;
        CraftingInput input = CraftingInput.of(3, 3, craftSlots.getItems());
        ItemStack result = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        resultSlots.setItem(0, result);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return true; }
}
