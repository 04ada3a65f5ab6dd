/*
 * Recolours a batch of sails in one craft. The grid must hold only sails of a single item type and
 * dyes of a single colour, with at least one sail and the same number of dyes as sails. assemble
 * then returns that many sails of the same item with the dye colour applied through
 * WoolBlockItem.applyDyedColor.
 */
package net.galbenix.mod.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.galbenix.mod.item.DyeColors;
import net.galbenix.mod.item.SailItem;
import net.galbenix.mod.item.WoolBlockItem;

// N sails of one kind with N dyes of one colour yield N sails of that colour
public class SailBulkDyeRecipe extends CustomRecipe {

	public SailBulkDyeRecipe() {}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean matches(CraftingInput input, Level world) {
		// The first sail item and first dye colour seen become the references that every later
		// stack must equal.
		Item firstSail = null;
		DyeColor firstDye = null;
		int sailCount = 0;
		int dyeCount = 0;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (stack.isEmpty())
				continue;
			Item item = stack.getItem();
			// Sails are compared by item identity, so two different SailItem types in the grid
			// fail the match.
			if (item instanceof SailItem) {
				if (firstSail == null) {
					firstSail = item;
				} else if (firstSail != item) {
					return false;
				}
				sailCount++;
			} else if (item instanceof DyeItem dye) {
				if (firstDye == null) {
					// Dyes are compared by the colour DyeColors.of gives them, not by the dye item
					// itself.
					firstDye = DyeColors.of(dye);
				} else if (firstDye != DyeColors.of(dye)) {
					return false;
				}
				dyeCount++;
			} else {
				return false;
			}
		}
		// Three sails with three red dyes match, but three sails with two dyes do not, and an
		// empty grid fails because it has no sail.
		return sailCount >= 1 && sailCount == dyeCount;
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		DyeColor color = null;
		Item sailItem = null;
		int sailCount = 0;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (stack.isEmpty())
				continue;
			// The colour comes from the last dye seen, which matches the others because matches
			// allows only one colour.
			if (stack.getItem() instanceof DyeItem dye) {
				color = DyeColors.of(dye);
			} else if (stack.getItem() instanceof SailItem) {
				if (sailItem == null)
					sailItem = stack.getItem();
				sailCount++;
			}
		}
		// Covers a call on a grid that matches never accepted.
		if (color == null || sailItem == null || sailCount < 1)
			return ItemStack.EMPTY;
		// The output is a fresh stack of the sail item, not a copy of an input stack. Its size is
		// the sail count, so three sails give a stack of three.
		ItemStack out = new ItemStack(sailItem, sailCount);
		return WoolBlockItem.applyDyedColor(out, color);
	}

	@Override
	public RecipeSerializer<SailBulkDyeRecipe> getSerializer() {
		return SERIALIZER;
	}

	public static final RecipeSerializer<SailBulkDyeRecipe> SERIALIZER = new RecipeSerializer<>(
		MapCodec.unit(SailBulkDyeRecipe::new),
		StreamCodec.unit(new SailBulkDyeRecipe())
	);
}
