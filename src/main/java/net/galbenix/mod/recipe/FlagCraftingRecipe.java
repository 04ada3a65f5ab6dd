/*
 * Defines a shapeless crafting recipe that turns exactly one stick and exactly one banner into a
 * flag item carrying that banner's base colour and pattern layers. matches validates the grid, and
 * assemble scans it again to find the banner and copy its data onto a new flag stack.
 * placementInfo and display describe the same two inputs to the recipe book. The recipe has no
 * fields, so its serializer uses unit codecs.
 */
package net.galbenix.mod.recipe;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.FlagBlock;

public class FlagCraftingRecipe extends CustomRecipe {
	/**
	 * Built once and shared by every instance; it lists the stick and banner ingredients in that
	 * order.
	 */
	private static final PlacementInfo PLACEMENT = PlacementInfo.create(
		List.of(Ingredient.of(Items.STICK), Ingredient.of(Items.BANNER.asList().stream()))
	);

	public FlagCraftingRecipe() {}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean matches(CraftingInput input, Level world) {
		boolean foundStick = false;
		boolean foundBanner = false;
		// Empty slots are skipped, and the scan fails at the first second stick, second banner or
		// foreign item. For example, a stick, a banner and seven empty slots match, while two
		// sticks and a banner fail at the second stick.
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (!stack.isEmpty()) {
				if (stack.is(Items.STICK)) {
					if (foundStick)
						return false;
					foundStick = true;
				} else if (stack.is(ItemTags.BANNERS)) {
					if (foundBanner)
						return false;
					foundBanner = true;
				} else {
					return false;
				}
			}
		}
		return foundStick && foundBanner;
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		ItemStack banner = ItemStack.EMPTY;
		// Takes the first banner in slot order and does not check for the stick, so it depends on
		// matches having accepted the grid.
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (!stack.isEmpty() && stack.is(ItemTags.BANNERS)) {
				banner = stack;
				break;
			}
		}
		// Gives no output when the grid holds no banner, which keeps a bad grid from producing a
		// flag.
		if (banner.isEmpty())
			return ItemStack.EMPTY;
		DyeColor color = FlagBlock.bannerColor(banner);
		// A plain banner has no pattern component, so getOrDefault gives empty layers rather than
		// null.
		BannerPatternLayers patterns = banner.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);

		ItemStack out = new ItemStack(MagicDriveMod.FLAG_ITEM);
		out.set(DataComponents.BASE_COLOR, color);
		out.set(DataComponents.BANNER_PATTERNS, patterns);
		return out;
	}

	@Override
	public PlacementInfo placementInfo() {
		return PLACEMENT;
	}

	@Override
	public boolean isSpecial() {
		// Returning false keeps the recipe from being treated as special, so the recipe book uses
		// the display and placement data below.
		return false;
	}

	@Override
	public RecipeBookCategory recipeBookCategory() {
		return RecipeBookCategories.CRAFTING_MISC;
	}

	@Override
	public List<RecipeDisplay> display() {
		// Shows a stick plus any item in the banners tag, the flag as the result, and the crafting
		// table as the station.
		return List.of(new ShapelessCraftingRecipeDisplay(
			List.of(
				new SlotDisplay.ItemSlotDisplay(Items.STICK),
				new SlotDisplay.TagSlotDisplay(ItemTags.BANNERS)
			),
			new SlotDisplay.ItemSlotDisplay(MagicDriveMod.FLAG_ITEM),
			new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)
		));
	}

	@Override
	public RecipeSerializer<FlagCraftingRecipe> getSerializer() {
		return SERIALIZER;
	}

	/**
	 * MapCodec.unit builds a fresh no-argument instance on each decode, while StreamCodec.unit
	 * always yields this one shared instance.
	 */
	public static final RecipeSerializer<FlagCraftingRecipe> SERIALIZER = new RecipeSerializer<>(
		MapCodec.unit(FlagCraftingRecipe::new),
		StreamCodec.unit(new FlagCraftingRecipe())
	);
}
