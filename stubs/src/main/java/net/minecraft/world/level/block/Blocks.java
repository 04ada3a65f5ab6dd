// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names; each registers itself under its minecraft: id. */
public final class Blocks {
    private Blocks() {}

    /**
     * A plain Block here, where Minecraft uses its AirBlock class.
     */
    public static final Block AIR = register("air", Block::new, p().air().replaceable().noCollision().noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            p().replaceable().noCollision().liquid().noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            p().replaceable().noCollision().liquid().noLootTable().lightLevel(s -> 15));

    /**
     * These full blocks all get bare properties with no strength or explosion resistance set,
     * whereas Minecraft gives each its own hardness, resistance and sound.
     */
    public static final Block ANDESITE = register("andesite", Block::new, p());
    public static final Block BLUE_ICE = register("blue_ice", Block::new, p());
    public static final Block BRICKS = register("bricks", Block::new, p());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, p());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, p());
    public static final Block DIRT = register("dirt", Block::new, p());
    public static final Block DIORITE = register("diorite", Block::new, p());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, p());
    public static final Block GRANITE = register("granite", Block::new, p());
    /**
     * A plain Block here, so it never falls, unlike Minecraft's gravel, which is a falling block.
     */
    public static final Block GRAVEL = register("gravel", Block::new, p());
    /**
     * A plain Block that never melts, where Minecraft's ice is an IceBlock that melts under bright
     * block light.
     */
    public static final Block ICE = register("ice", Block::new, p());
    public static final Block IRON_BLOCK = register("iron_block", Block::new, p());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, p());
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, p());
    public static final Block MUD = register("mud", Block::new, p());
    public static final Block NETHERITE_BLOCK = register("netherite_block", Block::new, p());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, p().ignitedByLava());
    public static final Block OBSIDIAN = register("obsidian", Block::new, p());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, p());
    public static final Block PALE_MOSS_BLOCK = register("pale_moss_block", Block::new, p());
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", Block::new, p());
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", Block::new, p());
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", Block::new, p());
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, p());
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, p());
    public static final Block STONE = register("stone", Block::new, p());
    public static final Block FROSTED_ICE = register("frosted_ice", Block::new, p());
    /**
     * These plants are plain Blocks with no survival or placement rules, unlike Minecraft's plant
     * classes, which pop off when their support is gone.
     */
    public static final Block SHORT_GRASS = register("short_grass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block FERN = register("fern", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block TALL_GRASS = register("tall_grass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block LARGE_FERN = register("large_fern", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block SEAGRASS = register("seagrass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block TALL_SEAGRASS = register("tall_seagrass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block VINE = register("vine", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block BUSH = register("bush", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block SHORT_DRY_GRASS = register("short_dry_grass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block TALL_DRY_GRASS = register("tall_dry_grass", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block LEAF_LITTER = register("leaf_litter", Block::new, p().noCollision().replaceable().instabreak());
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", Block::new, p().noCollision().instabreak());
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", Block::new, p().noCollision().instabreak());
    public static final Block RED_MUSHROOM = register("red_mushroom", Block::new, p().noCollision().instabreak());
    public static final Block CACTUS_FLOWER = register("cactus_flower", Block::new, p().noCollision().instabreak());
    public static final Block CAVE_VINES = register("cave_vines", Block::new, p().noCollision().instabreak());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", Block::new, p().noCollision().instabreak());
    public static final Block FIREFLY_BUSH = register("firefly_bush", Block::new, p().noCollision().instabreak());
    public static final Block KELP = register("kelp", Block::new, p().noCollision().instabreak());
    public static final Block KELP_PLANT = register("kelp_plant", Block::new, p().noCollision().instabreak());
    public static final Block PINK_PETALS = register("pink_petals", Block::new, p().noCollision().instabreak());
    public static final Block SUGAR_CANE = register("sugar_cane", Block::new, p().noCollision().instabreak());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, p().noCollision().instabreak());
    public static final Block TRIPWIRE = register("tripwire", Block::new, p().noCollision().instabreak());
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", Block::new, p().noCollision().instabreak());
    public static final Block TWISTING_VINES = register("twisting_vines", Block::new, p().noCollision().instabreak());
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", Block::new, p().noCollision().instabreak());
    public static final Block WEEPING_VINES = register("weeping_vines", Block::new, p().noCollision().instabreak());
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", Block::new, p().noCollision().instabreak());
    public static final Block WILDFLOWERS = register("wildflowers", Block::new, p().noCollision().instabreak());
    public static final Block LEVER = register("lever", LeverBlock::new, p().noCollision().instabreak());
    public static final Block END_PORTAL = register("end_portal", Block::new, p().noCollision().instabreak());
    public static final Block END_GATEWAY = register("end_gateway", Block::new, p().noCollision().instabreak());
    public static final Block BUBBLE_COLUMN = register("bubble_column", Block::new, p().noCollision().instabreak());
    public static final Block BAMBOO = register("bamboo", Block::new, p().noOcclusion());
    public static final Block CACTUS = register("cactus", Block::new, p().noOcclusion());
    public static final Block LILY_PAD = register("lily_pad", Block::new, p().noOcclusion().instabreak());
    public static final Block SEA_PICKLE = register("sea_pickle", Block::new, p().noOcclusion().lightLevel(s -> 6));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, p().noOcclusion().replaceable());
    public static final Block GLASS = register("glass", Block::new, p().noOcclusion());
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new, p().noOcclusion());
    public static final Block LADDER = register("ladder", Block::new, p().noOcclusion());
    public static final Block CHEST = register("chest", ChestBlock::new, p().noOcclusion().ignitedByLava());
    public static final Block OAK_DOOR = register("oak_door", pp -> new DoorBlock(BlockSetType.OAK, pp), p().noOcclusion().ignitedByLava());
    /**
     * Furnace, smoker and blast furnace share one FurnaceLikeBlock class here, while Minecraft
     * gives each its own block class.
     */
    public static final Block FURNACE = register("furnace", FurnaceLikeBlock::new, p());
    public static final Block SMOKER = register("smoker", FurnaceLikeBlock::new, p());
    public static final Block BLAST_FURNACE = register("blast_furnace", FurnaceLikeBlock::new, p());
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, p().noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new, p().noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0));
    public static final Block TORCH = register("torch", TorchBlock::new, p().noCollision().instabreak().lightLevel(s -> 14));
    /**
     * Built as a TorchBlock, whereas Minecraft's wall torch is a WallTorchBlock with its own
     * facing property; the soul wall torch is built the same way.
     */
    public static final Block WALL_TORCH = register("wall_torch", TorchBlock::new, p().noCollision().instabreak().lightLevel(s -> 14));
    public static final Block SOUL_TORCH = register("soul_torch", TorchBlock::new, p().noCollision().instabreak().lightLevel(s -> 10));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", TorchBlock::new, p().noCollision().instabreak().lightLevel(s -> 10));
    public static final Block REDSTONE_TORCH = register("redstone_torch", RedstoneTorchBlock::new, p().noCollision().instabreak());
    /**
     * Built as a RedstoneTorchBlock, whereas Minecraft uses a separate RedstoneWallTorchBlock for
     * the wall-mounted form.
     */
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", RedstoneTorchBlock::new, p().noCollision().instabreak());
    public static final Block OAK_FENCE = register("oak_fence", FenceBlock::new, p().noOcclusion().ignitedByLava());
    public static final Block IRON_BARS = register("iron_bars", IronBarsBlock::new, p().noOcclusion());
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", pp -> new TrapDoorBlock(BlockSetType.IRON, pp), p().noOcclusion());
    public static final Block MOSS_CARPET = register("moss_carpet", CarpetBlock::new, p().noOcclusion());
    public static final Block LIGHT = register("light", LightBlock::new, p().noCollision().replaceable().noOcclusion().noLootTable());
    public static final Block RED_BED = register("red_bed", BedBlock::new, p().noOcclusion());
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, p().noCollision().noLootTable().lightLevel(s -> 11));

    /**
     * All eight copper forms are plain Blocks here, so unwaxed copper never oxidizes, unlike
     * Minecraft's weathering copper blocks.
     */
    public static final WeatheringCopperBlocks COPPER_BLOCK = new WeatheringCopperBlocks(
            register("copper_block", Block::new, p()), register("exposed_copper", Block::new, p()),
            register("weathered_copper", Block::new, p()), register("oxidized_copper", Block::new, p()),
            register("waxed_copper_block", Block::new, p()), register("waxed_exposed_copper", Block::new, p()),
            register("waxed_weathered_copper", Block::new, p()), register("waxed_oxidized_copper", Block::new, p()));

    public static final ColorCollection<Block> WOOL = ColorCollection.create(c -> register(c.getName() + "_wool", Block::new, p().ignitedByLava()));
    public static final ColorCollection<Block> CONCRETE = ColorCollection.create(c -> register(c.getName() + "_concrete", Block::new, p()));

    static {
        for (Block b : WOOL.asList()) BuiltInRegistries.BLOCK.addToTag(BlockTags.WOOL, b);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.FENCES, OAK_FENCE);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.CAMPFIRES, CAMPFIRE);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.CAMPFIRES, SOUL_CAMPFIRE);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.PLANKS, OAK_PLANKS);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.TRAPDOORS, IRON_TRAPDOOR);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.DIRT, MUD);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.DIRT, MOSS_BLOCK);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.DIRT, PALE_MOSS_BLOCK);
        for (Block b : new Block[] {DIRT, GRAVEL, MOSS_BLOCK, PALE_MOSS_BLOCK, MUD}) BuiltInRegistries.BLOCK.addToTag(BlockTags.ENDERMAN_HOLDABLE, b);
    }

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.of();
    }

    private static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory,
                                                BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    /**
     * Tag membership: the registry's tags (code and data files), and for the vanilla family tags the
     * block classes that make them up (every FenceBlock is in #fences, and so on).
     */
    public static boolean isInTag(TagKey<Block> tag, Block block) {
        // Falls back to class checks after the registry lookup, so any FenceBlock counts as
        // #minecraft:fences and any hand-openable TrapDoorBlock as #minecraft:wooden_trapdoors,
        // whereas Minecraft takes tag membership only from tag data.
        if (BuiltInRegistries.BLOCK.isInTag(tag, block)) return true;
        if (!"minecraft".equals(tag.location().getNamespace())) return false;
        switch (tag.location().getPath()) {
            case "fences": return block instanceof FenceBlock;
            case "fence_gates": return block instanceof FenceGateBlock;
            case "trapdoors": return block instanceof TrapDoorBlock;
            case "wooden_trapdoors": return block instanceof TrapDoorBlock t && t.type().canOpenByHand();
            case "doors": return block instanceof DoorBlock;
            case "wooden_doors": return block instanceof DoorBlock d && d.type().canOpenByHand();
            case "buttons": return block instanceof ButtonBlock;
            case "banners": return block instanceof AbstractBannerBlock;
            case "signs": case "all_signs": return block instanceof SignBlock;
            case "campfires": return block instanceof CampfireBlock;
            case "slabs": return block instanceof SlabBlock;
            case "stairs": return block instanceof StairBlock;
            default: return false;
        }
    }
}
