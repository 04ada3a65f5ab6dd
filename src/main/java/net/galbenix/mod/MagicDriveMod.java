/*
 * Sets up the mod's content and server behaviour. The static fields build every block, item, block
 * entity type, entity type, menu type, sound and gamerule, and onInitialize registers them and
 * hooks server events. Empty-hand use reaches handleShipUse from UseItemCallback or from a
 * ShipEmptyHandUsePayload, and findShipFor picks the target ship; the payload route is
 * rate-limited per player through EMPTY_HAND_USE_COOLDOWN. Join, respawn and disconnect handlers
 * keep players consistent with moving ships: they remap bed spawns, clear stale flags, lift
 * players out of hull cells and record rejoin positions. Flag bodies are tracked as they load and
 * unload, and that set goes to the wind system.
 */
package net.galbenix.mod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.BalloonFootBlock;
import net.galbenix.mod.block.BinnacleBlock;
import net.galbenix.mod.block.BinnacleBlockEntity;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.CannonBlockEntity;
import net.galbenix.mod.block.CrimsonSailBlock;
import net.galbenix.mod.block.FlagBlock;
import net.galbenix.mod.block.FlagBlockEntity;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.GhastDriveBlockEntity;
import net.galbenix.mod.block.MagicDriveBlock;
import net.galbenix.mod.block.MagicDriveBlockEntity;
import net.galbenix.mod.block.NetherSailBlock;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.block.SailingLavaBlock;
import net.galbenix.mod.block.SailingWaterBlock;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.block.VineBalloonFootBlock;
import net.galbenix.mod.block.WoolSlabBlock;
import net.galbenix.mod.block.WoolStairsBlock;
import net.galbenix.mod.cannon.OutpostCannonPlacer;
import net.galbenix.mod.entity.BlimpEntity;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.entity.FlagBodyEntity;
import net.galbenix.mod.entity.GhastDriveBodyEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.entity.ai.GizmoAggroGoal;
import net.galbenix.mod.item.SailItem;
import net.galbenix.mod.item.WoolBlockItem;
import net.galbenix.mod.loot.ShipwreckLoot;
import net.galbenix.mod.mixin.MobGoalSelectorAccessor;
import net.galbenix.mod.network.DeckWalkerNudgePayload;
import net.galbenix.mod.network.EngageReadoutPayload;
import net.galbenix.mod.network.LeashSnapPayload;
import net.galbenix.mod.network.PassengerOffsetPayload;
import net.galbenix.mod.network.ShipBlockStateUpdatePayload;
import net.galbenix.mod.network.ShipBlocksPayload;
import net.galbenix.mod.network.ShipControlPayload;
import net.galbenix.mod.network.ShipEmptyHandUsePayload;
import net.galbenix.mod.recipe.FlagCraftingRecipe;
import net.galbenix.mod.recipe.SailBulkDyeRecipe;
import net.galbenix.mod.screen.CannonScreenHandler;
import net.galbenix.mod.server.PumpkinCloak;
import net.galbenix.mod.ship.BedSpawnMigrationState;
import net.galbenix.mod.ship.DeckWalkerRejoinState;
import net.galbenix.mod.ship.DeferredDeckWalkerRejoin;
import net.galbenix.mod.ship.ElytraRiptideGuard;
import net.galbenix.mod.ship.LavaShipDamageGuard;
import net.galbenix.mod.ship.OfflinePlayerPositionState;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipCannonInteraction;
import net.galbenix.mod.ship.ShipContainerInteraction;
import net.galbenix.mod.ship.ShipDoorInteraction;
import net.galbenix.mod.wind.WindCommand;
import net.galbenix.mod.wind.WindState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric calls onInitialize once at startup. Static initialisation has already built every field
 * by then, so registration there only hands finished objects to the registries. Gamerules are the
 * exception: buildAndRegister registers them while the class loads.
 */
public class MagicDriveMod implements ModInitializer {
    /**
     * Namespace of every identifier built here and the logger name. recipeGatingRule also compares
     * recipe namespaces against it.
     */
    public static final String MOD_ID = "magicdrive";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Game tick at which each player's last empty-hand use payload was handled. */
    private static final Map<UUID, Long> EMPTY_HAND_USE_COOLDOWN = new ConcurrentHashMap<>();
    /** Minimum game ticks between two handled empty-hand use payloads from one player. */
    private static final long EMPTY_HAND_USE_COOLDOWN_TICKS = 4;

    /** Flag bodies currently loaded in server worlds, fed to the wind system. */
    private static final Set<FlagBodyEntity> LOADED_FLAG_BODIES =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** True when running inside a development environment; dev-only gamerules depend on it. */
    public static final boolean DEV =
            FabricLoader.getInstance().isDevelopmentEnvironment();

    /** Extra debug gamerules, registered only in dev with {@code -Dmagicdrive.debugGamerules=true}. */
    public static final boolean SHOW_DEBUG_GAMERULES = DEV && Boolean.getBoolean("magicdrive.debugGamerules");

    /**
     * On by default and grouped under the player category, unlike the other rules, which sit under
     * updates.
     */
    public static final GameRule<Boolean> DISABLE_POWERED_ELYTRA = GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.PLAYER)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "disable_powered_elytra"));

    /** Gates the airship-related recipes (see {@link #recipeGatingRule}). */
    public static final GameRule<Boolean> ENABLE_AIRSHIPS = GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "enable_airships"));

    /** Gates the cannon and cannonball recipes (see {@link #recipeGatingRule}). */
    public static final GameRule<Boolean> ENABLE_CANNONS = GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "enable_cannons"));

    /**
     * The only non-debug boolean rule that defaults to off.
     */
    public static final GameRule<Boolean> WIND_MATTERS = GameRuleBuilder
            .forBoolean(false)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "wind_matters"));

    /** Dev-environment only. */
    public static final GameRule<Boolean> DEBUG_DECK_WALKER =
            !DEV ? null : GameRuleBuilder
            .forBoolean(false)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "debug_deck_walker"));

    /** Dev-environment only. */
    public static final GameRule<Boolean> ENABLE_PORTAL_TRANSIT = !DEV ? null :
            GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "enable_portal_transit"));

    /** Maximum number of blocks a ship can be assembled from. */
    public static final GameRule<Integer> MAX_SHIP_BLOCKS = GameRuleBuilder
            .forInteger(ShipAssembler.DEFAULT_MAX_BLOCK_COUNT)
            .range(1, ShipAssembler.ABSOLUTE_MAX_BLOCK_COUNT)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "max_ship_blocks"));

    /**
     * Integer rule defaulting to 14; the builder confines values to 1..25.
     */
    public static final GameRule<Integer> MAX_SHIP_SPEED = GameRuleBuilder
            .forInteger(14)
            .range(1, 25)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "max_ship_speed"));

    /**
     * Same 1..25 range as the ship speed rule but with a lower default of 10.
     */
    public static final GameRule<Integer> MAX_AIRSHIP_SPEED = GameRuleBuilder
            .forInteger(10)
            .range(1, 25)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "max_airship_speed"));

    /** Dev-environment only. */
    public static final GameRule<Boolean> DEBUG_SHIP_PERF = !DEV ? null :
            GameRuleBuilder
            .forBoolean(false)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "debug_ship_perf"));

    /** Dev-environment only. */
    public static final GameRule<Boolean> SHIP_LAVA_DAMAGE = !DEV ? null :
            GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "ship_lava_damage"));

    /** Dev-environment only. */
    public static final GameRule<Boolean> SHIP_FORCE_CHUNKS = !DEV ? null :
            GameRuleBuilder
            .forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "ship_force_chunks"));

    /**
     * Null unless DEV is true and the magicdrive.debugGamerules system property is set, so every
     * reader has to null-check before asking a world for its value.
     */
    public static final GameRule<Boolean> DEBUG_BUOYANCY = !SHOW_DEBUG_GAMERULES ? null :
            GameRuleBuilder
            .forBoolean(false)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "debug_buoyancy"));

    /**
     * Follows the same null rule as DEBUG_BUOYANCY: it exists only with the debug gamerules
     * property in a dev environment.
     */
    public static final GameRule<Boolean> DEBUG_SHIP_RENDER = !SHOW_DEBUG_GAMERULES ? null :
            GameRuleBuilder
            .forBoolean(false)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "debug_ship_render"));

    /**
     * The path "magic_drive" is reused under three registries: block, item (the next key) and
     * block entity type in onInitialize.
     */
    public static final ResourceKey<Block> MAGIC_DRIVE_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK,
        Identifier.fromNamespaceAndPath(MOD_ID, "magic_drive")
    );
    public static final ResourceKey<Item> MAGIC_DRIVE_ITEM_KEY = ResourceKey.create(
        Registries.ITEM,
        Identifier.fromNamespaceAndPath(MOD_ID, "magic_drive")
    );
    /**
     * The light function ignores the state, so every state of this block emits level 4.
     */
    public static final Block MAGIC_DRIVE_BLOCK = new MagicDriveBlock(
        BlockBehaviour.Properties.of()
            .setId(MAGIC_DRIVE_BLOCK_KEY)
            .strength(1.2f)
            .sound(SoundType.WOOD)
            .lightLevel(state -> 4)
            .noOcclusion()
    );
    /**
     * Holds the block directly. Registry order in onInitialize puts the block first, then this
     * item.
     */
    public static final Item MAGIC_DRIVE_ITEM = new BlockItem(
        MAGIC_DRIVE_BLOCK,
        new Item.Properties().setId(MAGIC_DRIVE_ITEM_KEY).useBlockDescriptionPrefix()
    );

    /**
     * There is no single sail item key; the eight length-specific items use SAIL_ITEM_KEYS
     * instead.
     */
    public static final ResourceKey<Block> SAIL_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "sail")
    );
    /**
     * No collision and no occlusion, so entities pass through sails and neighbouring faces still
     * render.
     */
    public static final SailBlock SAIL_BLOCK = new SailBlock(
        BlockBehaviour.Properties.of()
            .setId(SAIL_BLOCK_KEY)
            .strength(0.2f)
            .sound(SoundType.WOOL)
            .noOcclusion()
            .noCollision()
    );

    public static final ResourceKey<Block> SHIP_BARRIER_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "ship_barrier")
    );
    /**
     * Hardness -1 makes the block unbreakable by hand, and resistance 3,600,000 matches bedrock.
     * noLootTable means it drops nothing if removed.
     */
    public static final ShipBarrierBlock SHIP_BARRIER_BLOCK = new ShipBarrierBlock(
        BlockBehaviour.Properties.of()
            .setId(SHIP_BARRIER_BLOCK_KEY)
            .strength(-1.0f, 3_600_000.0f)
            .noLootTable()
            .noOcclusion()
            .noTerrainParticles()
    );

    public static final ResourceKey<Block> SHIP_LADDER_BARRIER_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "ship_ladder_barrier")
    );
    /**
     * Same unbreakable, lootless settings as the plain ship barrier, under its own block class and
     * key.
     */
    public static final ShipLadderBarrierBlock SHIP_LADDER_BARRIER_BLOCK = new ShipLadderBarrierBlock(
        BlockBehaviour.Properties.of()
            .setId(SHIP_LADDER_BARRIER_BLOCK_KEY)
            .strength(-1.0f, 3_600_000.0f)
            .noLootTable()
            .noOcclusion()
            .noTerrainParticles()
    );

    public static final ResourceKey<Block> SAILING_WATER_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "sailing_water")
    );
    /**
     * Zero hardness and no collision, so the block neither blocks movement nor takes time to
     * break.
     */
    public static final SailingWaterBlock SAILING_WATER_BLOCK = new SailingWaterBlock(
        BlockBehaviour.Properties.of()
            .setId(SAILING_WATER_BLOCK_KEY)
            .strength(0.0f)
            .noOcclusion()
            .noCollision()
    );

    public static final ResourceKey<Block> SAILING_LAVA_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "sailing_lava")
    );
    /**
     * Shares the sailing-water settings and adds a constant light level of 15 for every state.
     */
    public static final SailingLavaBlock SAILING_LAVA_BLOCK = new SailingLavaBlock(
        BlockBehaviour.Properties.of()
            .setId(SAILING_LAVA_BLOCK_KEY)
            .strength(0.0f)
            .noOcclusion()
            .noCollision()
            .lightLevel(state -> 15)
    );

    /** Number of sail-length tiers; each sail family has one item per length 1..MAX_SAIL_LENGTH. */
    public static final int MAX_SAIL_LENGTH = 8;

    /**
     * Built by makeSailItemKeys. Index i holds the key for length i + 1, so index 0 is
     * magicdrive:sail_1 and index 7 is magicdrive:sail_8.
     */
    public static final ResourceKey<Item>[] SAIL_ITEM_KEYS = makeSailItemKeys("sail_");
    /**
     * Eight SailItems that all place SAIL_BLOCK. They differ only in the length passed to
     * SailItem, and each uses the key at the same index.
     */
    public static final SailItem[] SAIL_ITEMS = makeSailItems(SAIL_BLOCK, SAIL_ITEM_KEYS);

    public static final ResourceKey<Block> NETHER_SAIL_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "nether_sail")
    );
    /**
     * Same physical settings as SAIL_BLOCK but a different block class and key.
     */
    public static final NetherSailBlock NETHER_SAIL_BLOCK = new NetherSailBlock(
            BlockBehaviour.Properties.of()
                    .setId(NETHER_SAIL_BLOCK_KEY)
                    .strength(0.2f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .noCollision());
    public static final ResourceKey<Item>[] NETHER_SAIL_ITEM_KEYS = makeSailItemKeys("nether_sail_");
    /**
     * Parallel to NETHER_SAIL_ITEM_KEYS: index i places NETHER_SAIL_BLOCK with length i + 1.
     */
    public static final SailItem[] NETHER_SAIL_ITEMS = makeSailItems(NETHER_SAIL_BLOCK, NETHER_SAIL_ITEM_KEYS);
    public static final int NETHER_SAIL_TINT = 0xFF3A8578;

    public static final ResourceKey<Block> CRIMSON_SAIL_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "crimson_sail")
    );
    public static final CrimsonSailBlock CRIMSON_SAIL_BLOCK = new CrimsonSailBlock(
            BlockBehaviour.Properties.of()
                    .setId(CRIMSON_SAIL_BLOCK_KEY)
                    .strength(0.2f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .noCollision());
    public static final ResourceKey<Item>[] CRIMSON_SAIL_ITEM_KEYS = makeSailItemKeys("crimson_sail_");
    /**
     * Index i places CRIMSON_SAIL_BLOCK with length i + 1, keyed magicdrive:crimson_sail_(i + 1).
     */
    public static final SailItem[] CRIMSON_SAIL_ITEMS = makeSailItems(CRIMSON_SAIL_BLOCK, CRIMSON_SAIL_ITEM_KEYS);
    public static final int CRIMSON_SAIL_TINT = 0xFF8C1E1E;

    public static final ResourceKey<Block> WOOL_STAIRS_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "wool_stairs")
    );
    public static final WoolStairsBlock WOOL_STAIRS_BLOCK = new WoolStairsBlock(
            BlockBehaviour.Properties.of()
                    .setId(WOOL_STAIRS_BLOCK_KEY)
                    .strength(0.8f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
    );
    public static final ResourceKey<Item> WOOL_STAIRS_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "wool_stairs")
    );
    /**
     * A WoolBlockItem rather than a plain BlockItem, built with WoolStairsBlock.COLOR. The
     * creative tab asks it for one stack per DyeColor through WoolBlockItem.stackOf.
     */
    public static final Item WOOL_STAIRS_ITEM = new WoolBlockItem(
            WOOL_STAIRS_BLOCK,
            new Item.Properties().setId(WOOL_STAIRS_ITEM_KEY).useBlockDescriptionPrefix(),
            WoolStairsBlock.COLOR
    );

    public static final ResourceKey<Block> WOOL_SLAB_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "wool_slab")
    );
    public static final WoolSlabBlock WOOL_SLAB_BLOCK = new WoolSlabBlock(
            BlockBehaviour.Properties.of()
                    .setId(WOOL_SLAB_BLOCK_KEY)
                    .strength(0.8f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
    );
    public static final ResourceKey<Item> WOOL_SLAB_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "wool_slab")
    );
    /**
     * Built with WoolSlabBlock.COLOR in the same way as the stairs item, so the creative tab can
     * list one slab stack per dye.
     */
    public static final Item WOOL_SLAB_ITEM = new WoolBlockItem(
            WOOL_SLAB_BLOCK,
            new Item.Properties().setId(WOOL_SLAB_ITEM_KEY).useBlockDescriptionPrefix(),
            WoolSlabBlock.COLOR
    );

    /** Tag shared by every balloon-envelope block. */
    public static final TagKey<Block> BLIMP_ENVELOPE_TAG =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "blimp_envelope"));

    public static final ResourceKey<Block> BALLOON_FOOT_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "balloon_foot")
    );
    /**
     * Marked ignitedByLava here and also given fire odds in onInitialize, so both lava and
     * spreading fire can light it.
     */
    public static final BalloonFootBlock BALLOON_FOOT_BLOCK = new BalloonFootBlock(
            BlockBehaviour.Properties.of()
                    .setId(BALLOON_FOOT_BLOCK_KEY)
                    .strength(1.0f)
                    .sound(SoundType.WOOD)
                    .ignitedByLava()
                    .noOcclusion()
    );
    public static final ResourceKey<Item> BALLOON_FOOT_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "balloon_foot")
    );
    /**
     * A WoolBlockItem built with BalloonFootBlock.COLOR, but the creative tab adds only this one
     * default stack, not one per dye.
     */
    public static final Item BALLOON_FOOT_ITEM = new WoolBlockItem(
            BALLOON_FOOT_BLOCK,
            new Item.Properties().setId(BALLOON_FOOT_ITEM_KEY).useBlockDescriptionPrefix(),
            BalloonFootBlock.COLOR
    );

    public static final ResourceKey<Block> WEEPING_BALLOON_FOOT_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "weeping_balloon_foot"));
    /**
     * Unlike the plain balloon foot, it has no ignitedByLava flag and no FlammableBlockRegistry
     * entry, and its item is a plain BlockItem.
     */
    public static final VineBalloonFootBlock WEEPING_BALLOON_FOOT_BLOCK = new VineBalloonFootBlock(
            BlockBehaviour.Properties.of()
                    .setId(WEEPING_BALLOON_FOOT_BLOCK_KEY)
                    .strength(1.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final ResourceKey<Item> WEEPING_BALLOON_FOOT_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "weeping_balloon_foot"));
    public static final Item WEEPING_BALLOON_FOOT_ITEM = new BlockItem(
            WEEPING_BALLOON_FOOT_BLOCK,
            new Item.Properties().setId(WEEPING_BALLOON_FOOT_ITEM_KEY).useBlockDescriptionPrefix());

    public static final ResourceKey<Block> TWISTING_BALLOON_FOOT_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "twisting_balloon_foot"));
    public static final VineBalloonFootBlock TWISTING_BALLOON_FOOT_BLOCK = new VineBalloonFootBlock(
            BlockBehaviour.Properties.of()
                    .setId(TWISTING_BALLOON_FOOT_BLOCK_KEY)
                    .strength(1.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final ResourceKey<Item> TWISTING_BALLOON_FOOT_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "twisting_balloon_foot"));
    public static final Item TWISTING_BALLOON_FOOT_ITEM = new BlockItem(
            TWISTING_BALLOON_FOOT_BLOCK,
            new Item.Properties().setId(TWISTING_BALLOON_FOOT_ITEM_KEY).useBlockDescriptionPrefix());

    public static final ResourceKey<Block> GHAST_DRIVE_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "ghast_drive")
    );
    public static final GhastDriveBlock GHAST_DRIVE_BLOCK = new GhastDriveBlock(
            BlockBehaviour.Properties.of()
                    .setId(GHAST_DRIVE_BLOCK_KEY)
                    .strength(1.5f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
    );
    public static final ResourceKey<Item> GHAST_DRIVE_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "ghast_drive")
    );
    public static final Item GHAST_DRIVE_ITEM = new BlockItem(
            GHAST_DRIVE_BLOCK,
            new Item.Properties().setId(GHAST_DRIVE_ITEM_KEY).useBlockDescriptionPrefix()
    );
    /**
     * The builder names only GHAST_DRIVE_BLOCK as a valid block. It is registered under
     * magicdrive:ghast_drive in onInitialize.
     */
    public static final BlockEntityType<GhastDriveBlockEntity>
            GHAST_DRIVE_BLOCK_ENTITY = FabricBlockEntityTypeBuilder.create(
                    GhastDriveBlockEntity::new, GHAST_DRIVE_BLOCK).build();

    public static final ResourceKey<Block> FLAG_BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "flag")
    );
    /**
     * PushReaction.DESTROY breaks the flag when a piston pushes it instead of moving it.
     */
    public static final FlagBlock FLAG_BLOCK = new FlagBlock(
            BlockBehaviour.Properties.of()
                    .setId(FLAG_BLOCK_KEY)
                    .strength(0.5f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .noCollision()
                    .pushReaction(PushReaction.DESTROY)
    );
    public static final ResourceKey<Item> FLAG_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "flag")
    );
    /**
     * Every new flag stack carries a white base colour and an empty banner pattern list. The
     * creative tab then overwrites BASE_COLOR to make one stack per dye.
     */
    public static final Item FLAG_ITEM = new BlockItem(
            FLAG_BLOCK,
            new Item.Properties().setId(FLAG_ITEM_KEY).useBlockDescriptionPrefix()
                    .component(DataComponents.BASE_COLOR, DyeColor.WHITE)
                    .component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY));
    public static final BlockEntityType<FlagBlockEntity>
            FLAG_BLOCK_ENTITY = FabricBlockEntityTypeBuilder.create(
                    FlagBlockEntity::new, FLAG_BLOCK).build();

    public static final ResourceKey<Block> CANNON_BLOCK_KEY =
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "cannon"));
    /**
     * Hardness 2.5 and blast resistance 3.5, with metal sounds. Unlike most blocks here, it keeps
     * normal occlusion and collision.
     */
    public static final CannonBlock CANNON_BLOCK = new CannonBlock(
            BlockBehaviour.Properties.of()
                    .setId(CANNON_BLOCK_KEY)
                    .strength(2.5f, 3.5f)
                    .sound(SoundType.METAL)
    );
    public static final ResourceKey<Item> CANNON_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "cannon"));
    public static final Item CANNON_ITEM = new BlockItem(
            CANNON_BLOCK,
            new Item.Properties().setId(CANNON_ITEM_KEY).useBlockDescriptionPrefix()
    );
    public static final BlockEntityType<CannonBlockEntity>
            CANNON_BLOCK_ENTITY = FabricBlockEntityTypeBuilder.create(CannonBlockEntity::new,
                    CANNON_BLOCK).build();

    public static final ResourceKey<Block> BINNACLE_BLOCK_KEY =
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(MOD_ID, "binnacle"));
    public static final BinnacleBlock BINNACLE_BLOCK = new BinnacleBlock(
            BlockBehaviour.Properties.of()
                    .setId(BINNACLE_BLOCK_KEY)
                    .strength(1.5f, 3.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );
    public static final ResourceKey<Item> BINNACLE_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "binnacle"));
    public static final Item BINNACLE_ITEM = new BlockItem(
            BINNACLE_BLOCK,
            new Item.Properties().setId(BINNACLE_ITEM_KEY).useBlockDescriptionPrefix()
    );
    public static final BlockEntityType<BinnacleBlockEntity>
            BINNACLE_BLOCK_ENTITY = FabricBlockEntityTypeBuilder.create(BinnacleBlockEntity::new,
                    BINNACLE_BLOCK).build();

    public static final ResourceKey<Item> CANNONBALL_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(MOD_ID, "cannonball"));
    /**
     * A plain Item with no block behind it, capped at 16 per stack.
     */
    public static final Item CANNONBALL_ITEM = new Item(
            new Item.Properties().setId(CANNONBALL_ITEM_KEY).stacksTo(16)
    );

    public static final ResourceKey<EntityType<?>> CANNONBALL_ENTITY_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "cannonball"));
    /**
     * A 0.375 cube that is immune to fire. updateInterval(1) sends position updates every tick,
     * and clientTrackingRange is 8.
     */
    public static final EntityType<CannonballEntity> CANNONBALL_ENTITY_TYPE =
            EntityType.Builder
                    .<CannonballEntity>of(
                            CannonballEntity::new,
                            MobCategory.MISC)
                    .sized(0.375f, 0.375f)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(CANNONBALL_ENTITY_KEY);

    /**
     * FeatureFlags.VANILLA_SET means the menu needs no experimental feature to be enabled.
     */
    public static final MenuType<CannonScreenHandler> CANNON_SCREEN_HANDLER_TYPE =
            new MenuType<>(
                    CannonScreenHandler::new,
                    FeatureFlags.VANILLA_SET);

    public static final ResourceKey<EntityType<?>> FLAG_BODY_ENTITY_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "flag_body"));
    /**
     * A thin, tall 0.25 by 1.5 hitbox. It gets no custom tracking range or update interval, so
     * builder defaults apply.
     */
    public static final EntityType<FlagBodyEntity> FLAG_BODY_ENTITY_TYPE =
            EntityType.Builder
                    .<FlagBodyEntity>of(
                            FlagBodyEntity::new,
                            MobCategory.MISC)
                    .sized(0.25f, 1.5f)
                    .fireImmune()
                    .build(FLAG_BODY_ENTITY_KEY);

    public static final ResourceKey<EntityType<?>> GHAST_DRIVE_BODY_ENTITY_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "ghast_drive_body"));
    /**
     * A 2.5 cube hitbox, immune to fire, with builder defaults for tracking.
     */
    public static final EntityType<GhastDriveBodyEntity> GHAST_DRIVE_BODY_ENTITY_TYPE =
            EntityType.Builder
                    .<GhastDriveBodyEntity>of(
                            GhastDriveBodyEntity::new,
                            MobCategory.MISC)
                    .sized(2.5f, 2.5f)
                    .fireImmune()
                    .build(GHAST_DRIVE_BODY_ENTITY_KEY);

    /**
     * Declared after MAGIC_DRIVE_BLOCK because the builder needs the block instance, and static
     * fields initialise in textual order.
     */
    public static final BlockEntityType<MagicDriveBlockEntity>
            MAGIC_DRIVE_BLOCK_ENTITY = FabricBlockEntityTypeBuilder.create(
                    MagicDriveBlockEntity::new, MAGIC_DRIVE_BLOCK
            ).build();

    public static final Identifier SHIP_WATER_SOUND_ID =
            Identifier.fromNamespaceAndPath(MOD_ID, "ship_water");
    /**
     * A variable-range event, so how far it is heard follows the volume it is played at rather
     * than a fixed distance.
     */
    public static final SoundEvent SHIP_WATER_SOUND =
            SoundEvent.createVariableRangeEvent(SHIP_WATER_SOUND_ID);
    public static final Identifier FLAG_IN_WIND_SOUND_ID =
            Identifier.fromNamespaceAndPath(MOD_ID, "flag_in_wind");
    public static final SoundEvent FLAG_IN_WIND_SOUND =
            SoundEvent.createVariableRangeEvent(FLAG_IN_WIND_SOUND_ID);

    public static final ResourceKey<EntityType<?>> SHIP_ENTITY_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "ship"));
    /**
     * Declares a 1 by 1 hitbox. updateInterval(1) sends movement every tick, which a moving deck
     * carrying players depends on.
     */
    public static final EntityType<ShipEntity> SHIP_ENTITY_TYPE =
            EntityType.Builder
                    .<ShipEntity>of(
                            ShipEntity::new,
                            MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .fireImmune()
                    .updateInterval(1)
                    .build(SHIP_ENTITY_KEY);

    public static final ResourceKey<EntityType<?>> BLIMP_ENTITY_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "blimp"));
    /**
     * Built with the same settings as SHIP_ENTITY_TYPE but its own class and key.
     */
    public static final EntityType<BlimpEntity> BLIMP_ENTITY_TYPE =
            EntityType.Builder
                    .<BlimpEntity>of(
                            BlimpEntity::new,
                            MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .fireImmune()
                    .updateInterval(1)
                    .build(BLIMP_ENTITY_KEY);

    /** The gamerule that gates the given mod recipe, or null if the recipe is not gated. */
    public static GameRule<Boolean> recipeGatingRule(Identifier recipeId) {
        // A null id or one outside the mod's namespace is never gated. For example,
        // minecraft:cannon returns null.
        if (recipeId == null || !MOD_ID.equals(recipeId.getNamespace())) {
            return null;
        }
        String path = recipeId.getPath();
        // Matching is by path text alone. "ghast_drive" must be exact, any path starting with
        // "balloon_foot" matches, and wool paths need both the prefix and one of the suffixes, so
        // "wool_red_slab" and "wool_stairs" both map to ENABLE_AIRSHIPS.
        if (path.equals("ghast_drive") || path.startsWith("balloon_foot")
                || (path.startsWith("wool_") && (path.endsWith("_slab") || path.endsWith("_stairs")))) {
            return ENABLE_AIRSHIPS;
        }
        // Exact matches only: "cannon" and "cannonball" are gated, but a path such as
        // "cannon_mount" returns null.
        if (path.equals("cannon") || path.equals("cannonball")) {
            return ENABLE_CANNONS;
        }
        return null;
    }

    /**
     * Java cannot create a generic array directly, so a raw ResourceKey array is created and the
     * unchecked warning is suppressed on that one declaration.
     */
    private static ResourceKey<Item>[] makeSailItemKeys(String prefix) {
        @SuppressWarnings("unchecked")
        ResourceKey<Item>[] out = new ResourceKey[MAX_SAIL_LENGTH];
        // With prefix "nether_sail_", the loop yields magicdrive:nether_sail_1 through
        // magicdrive:nether_sail_8, where the number is the sail length.
        for (int i = 0; i < MAX_SAIL_LENGTH; i++) {
            out[i] = ResourceKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath(MOD_ID, prefix + (i + 1)));
        }
        return out;
    }

    /** Empty-hand use near a ship: containers, cannons, doors, then boarding as driver or passenger. */
    private static InteractionResult handleShipUse(ServerPlayer player) {
        // With no ship found, PASS lets the item or hand use go on unchanged.
        ShipEntity ship = findShipFor(player);
        if (ship == null) {
            return InteractionResult.PASS;
        }
        // The first handler that reports success ends the chain. A use that opens a container
        // never reaches the cannon, door or boarding checks.
        if (ShipContainerInteraction.tryOpen(ship, player)) {
            return InteractionResult.SUCCESS;
        }
        // Firing is tried before loading, so loading runs only when tryFire declines.
        if (ShipCannonInteraction.tryFire(ship, player)) {
            return InteractionResult.SUCCESS;
        }
        if (ShipCannonInteraction.tryLoad(ship, player)) {
            return InteractionResult.SUCCESS;
        }
        if (ShipDoorInteraction.tryToggle(ship, player)) {
            return InteractionResult.SUCCESS;
        }
        // Boarding needs the player to be registered as a deck walker. The deck anchor is cleared
        // first, before the player starts riding.
        if (ship.isDeckWalker(player.getUUID())) {
            ship.clearDeckWalkerAnchor(player.getUUID());
            player.startRiding(ship, true, true);
            // The first boarder on a ship with no driver takes the helm; anyone boarding while a
            // driver is present rides as a passenger.
            if (!ship.isDriverPresent()) {
                ship.setDriver(player);
            }
            return InteractionResult.SUCCESS;
        }
        // PASS here means the player was near or on a ship but none of the interactions applied.
        return InteractionResult.PASS;
    }

    /** The ship the player rides, or else the first nearby ship whose slightly inflated bounds contain them. */
    @Nullable
    private static ShipEntity findShipFor(ServerPlayer player) {
        // A mounted player skips the area search entirely, even if other ships are closer.
        if (player.getVehicle() instanceof ShipEntity mounted) {
            return mounted;
        }
        if (player.level() instanceof ServerLevel world) {
            // Candidates come from a box 4 blocks larger than the player. Each must then contain
            // the player's position within its own box grown by 1.5, and the first one the level
            // returns is used.
            AABB searchBox = player.getBoundingBox().inflate(4.0);
            for (Entity entity : world.getEntities(player, searchBox, e -> e instanceof ShipEntity)) {
                ShipEntity ship = (ShipEntity) entity;
                if (ship.getBoundingBox().inflate(1.5).contains(player.position())) {
                    return ship;
                }
            }
        }
        return null;
    }

    /**
     * All eight items share one block instance. For example, keys[2] becomes a SailItem of length
     * 3.
     */
    private static SailItem[] makeSailItems(SailBlock block, ResourceKey<Item>[] keys) {
        SailItem[] out = new SailItem[MAX_SAIL_LENGTH];
        for (int i = 0; i < MAX_SAIL_LENGTH; i++) {
            int length = i + 1;
            out[i] = new SailItem(block, new Item.Properties().setId(keys[i]).useBlockDescriptionPrefix(), length);
        }
        return out;
    }

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Magic Drive mod");
        // Registration order is blocks before their items, so each BlockItem's block is already in
        // the registry when the item is added.
        Registry.register(BuiltInRegistries.BLOCK, MAGIC_DRIVE_BLOCK_KEY, MAGIC_DRIVE_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, MAGIC_DRIVE_ITEM_KEY, MAGIC_DRIVE_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, SAIL_BLOCK_KEY, SAIL_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, NETHER_SAIL_BLOCK_KEY, NETHER_SAIL_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, CRIMSON_SAIL_BLOCK_KEY, CRIMSON_SAIL_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, SHIP_BARRIER_BLOCK_KEY, SHIP_BARRIER_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, SHIP_LADDER_BARRIER_BLOCK_KEY, SHIP_LADDER_BARRIER_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, SAILING_WATER_BLOCK_KEY, SAILING_WATER_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK, SAILING_LAVA_BLOCK_KEY, SAILING_LAVA_BLOCK);
        // One pass per length registers the three sail families together: plain, nether and
        // crimson.
        for (int i = 0; i < MAX_SAIL_LENGTH; i++) {
            Registry.register(BuiltInRegistries.ITEM, SAIL_ITEM_KEYS[i], SAIL_ITEMS[i]);
            Registry.register(BuiltInRegistries.ITEM, NETHER_SAIL_ITEM_KEYS[i], NETHER_SAIL_ITEMS[i]);
            Registry.register(BuiltInRegistries.ITEM, CRIMSON_SAIL_ITEM_KEYS[i], CRIMSON_SAIL_ITEMS[i]);
        }
        // Each block entity type uses the same path as its block, here magic_drive.
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "magic_drive"), MAGIC_DRIVE_BLOCK_ENTITY);
        Registry.register(BuiltInRegistries.BLOCK, WOOL_STAIRS_BLOCK_KEY, WOOL_STAIRS_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, WOOL_STAIRS_ITEM_KEY, WOOL_STAIRS_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, WOOL_SLAB_BLOCK_KEY, WOOL_SLAB_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, WOOL_SLAB_ITEM_KEY, WOOL_SLAB_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, BALLOON_FOOT_BLOCK_KEY, BALLOON_FOOT_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, BALLOON_FOOT_ITEM_KEY, BALLOON_FOOT_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, WEEPING_BALLOON_FOOT_BLOCK_KEY, WEEPING_BALLOON_FOOT_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, WEEPING_BALLOON_FOOT_ITEM_KEY, WEEPING_BALLOON_FOOT_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, TWISTING_BALLOON_FOOT_BLOCK_KEY, TWISTING_BALLOON_FOOT_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, TWISTING_BALLOON_FOOT_ITEM_KEY, TWISTING_BALLOON_FOOT_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, GHAST_DRIVE_BLOCK_KEY, GHAST_DRIVE_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, GHAST_DRIVE_ITEM_KEY, GHAST_DRIVE_ITEM);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "ghast_drive"), GHAST_DRIVE_BLOCK_ENTITY);
        Registry.register(BuiltInRegistries.BLOCK, FLAG_BLOCK_KEY, FLAG_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, FLAG_ITEM_KEY, FLAG_ITEM);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath(MOD_ID, "flag"),
                FLAG_BLOCK_ENTITY);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, FLAG_BODY_ENTITY_KEY, FLAG_BODY_ENTITY_TYPE);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, SHIP_ENTITY_KEY, SHIP_ENTITY_TYPE);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, BLIMP_ENTITY_KEY, BLIMP_ENTITY_TYPE);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, GHAST_DRIVE_BODY_ENTITY_KEY, GHAST_DRIVE_BODY_ENTITY_TYPE);
        Registry.register(BuiltInRegistries.SOUND_EVENT, SHIP_WATER_SOUND_ID, SHIP_WATER_SOUND);
        Registry.register(BuiltInRegistries.SOUND_EVENT, FLAG_IN_WIND_SOUND_ID, FLAG_IN_WIND_SOUND);
        Registry.register(BuiltInRegistries.BLOCK, CANNON_BLOCK_KEY, CANNON_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, CANNON_ITEM_KEY, CANNON_ITEM);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath(MOD_ID, "cannon"),
                CANNON_BLOCK_ENTITY);
        Registry.register(BuiltInRegistries.ITEM, CANNONBALL_ITEM_KEY, CANNONBALL_ITEM);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, CANNONBALL_ENTITY_KEY, CANNONBALL_ENTITY_TYPE);
        Registry.register(BuiltInRegistries.MENU, Identifier.fromNamespaceAndPath(MOD_ID, "cannon"),
                CANNON_SCREEN_HANDLER_TYPE);
        Registry.register(BuiltInRegistries.BLOCK, BINNACLE_BLOCK_KEY, BINNACLE_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, BINNACLE_ITEM_KEY, BINNACLE_ITEM);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "binnacle"), BINNACLE_BLOCK_ENTITY);
        // Two custom recipe serializers: one for sail_bulk_dye and one for flag_from_banner.
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
                Identifier.fromNamespaceAndPath(MOD_ID, "sail_bulk_dye"), SailBulkDyeRecipe.SERIALIZER);
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
                Identifier.fromNamespaceAndPath(MOD_ID, "flag_from_banner"), FlagCraftingRecipe.SERIALIZER);

        // Fabric's add takes burn odds, then spread odds. Wool-like blocks get 30 and 60, the same
        // as vanilla wool; the drive and balloon foot get 5 and 20, the same as vanilla planks.
        FlammableBlockRegistry.getDefaultInstance().add(MAGIC_DRIVE_BLOCK, 5, 20);
        FlammableBlockRegistry.getDefaultInstance().add(SAIL_BLOCK, 30, 60);
        FlammableBlockRegistry.getDefaultInstance().add(WOOL_STAIRS_BLOCK, 30, 60);
        FlammableBlockRegistry.getDefaultInstance().add(WOOL_SLAB_BLOCK, 30, 60);
        FlammableBlockRegistry.getDefaultInstance().add(BALLOON_FOOT_BLOCK, 5, 20);

        // Appends to the end of the vanilla Tools and Utilities tab in the order written, with all
        // eight lengths of each sail family in a row.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
            entries.accept(MAGIC_DRIVE_ITEM);
            for (SailItem sail : SAIL_ITEMS) {
                entries.accept(sail);
            }
            for (SailItem sail : NETHER_SAIL_ITEMS) {
                entries.accept(sail);
            }
            for (SailItem sail : CRIMSON_SAIL_ITEMS) {
                entries.accept(sail);
            }
            // DyeColor.values() gives one wool stairs stack per dye, and the next loop does the
            // same for slabs.
            for (DyeColor dc : DyeColor.values()) {
                entries.accept(WoolBlockItem.stackOf(WOOL_STAIRS_ITEM, dc));
            }
            for (DyeColor dc : DyeColor.values()) {
                entries.accept(WoolBlockItem.stackOf(WOOL_SLAB_ITEM, dc));
            }
            entries.accept(BALLOON_FOOT_ITEM);
            entries.accept(WEEPING_BALLOON_FOOT_ITEM);
            entries.accept(TWISTING_BALLOON_FOOT_ITEM);
            entries.accept(GHAST_DRIVE_ITEM);
            entries.accept(CANNON_ITEM);
            entries.accept(CANNONBALL_ITEM);
            entries.accept(BINNACLE_ITEM);
            // A fresh stack per colour is needed because set replaces the BASE_COLOR component on
            // that one stack.
            for (DyeColor dc : DyeColor.values()) {
                ItemStack stack = new ItemStack(FLAG_ITEM);
                stack.set(DataComponents.BASE_COLOR, dc);
                entries.accept(stack);
            }
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            // On the client side the callback always passes, so ship interactions run only on the
            // server.
            if (world.isClientSide()) {
                return InteractionResult.PASS;
            }
            // Only server players reach handleShipUse; any other player type passes.
            if (player instanceof ServerPlayer serverPlayer) {
                return handleShipUse(serverPlayer);
            }
            return InteractionResult.PASS;
        });

        // Bed spawns recorded on a ship before it moved are remapped to where the bed is now.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
            // A player with no respawn config, or no respawn data inside it, has no spawn to
            // remap.
            if (respawn == null) {
                return;
            }
            LevelData.RespawnData spawnData = respawn.respawnData();
            if (spawnData == null) {
                return;
            }
            BlockPos spawnPos = spawnData.pos();
            ResourceKey<Level> dim = spawnData.dimension();
            // If the spawn's dimension is not loaded on this server, nothing is migrated.
            ServerLevel world = server.getLevel(dim);
            if (world == null) {
                return;
            }
            BedSpawnMigrationState migration = BedSpawnMigrationState.get(world);
            // resolve returns null when no recorded move covers this position, and the spawn is
            // then left as it was.
            BlockPos newPos = migration.resolve(spawnPos);
            if (newPos != null) {
                // The rebuilt spawn keeps the dimension but sets both angles to 0.
                LevelData.RespawnData newSpawn = new LevelData.RespawnData(GlobalPos.of(dim, newPos), 0.0F, 0.0F);
                player.setRespawnPosition(new ServerPlayer.RespawnConfig(newSpawn, true), false);
                LOGGER.info("Migrated offline player's bed spawn from {} to {}", spawnPos, newPos);
            }
        });

        // A second join handler. Its work is queued with server.execute, so it runs as a later
        // server task rather than inside the join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            UUID uuid = player.getUUID();
            server.execute(() -> {
                LOGGER.info("[Join] Player {} loaded at ({}, {}, {}), noGravity={}, noClip={}, vehicle={}",
                        player.getName().getString(), String.format("%.1f", player.getX()),
                        String.format("%.1f", player.getY()),
                        String.format("%.1f", player.getZ()), player.isNoGravity(),
                        player.noPhysics,
                        player.getVehicle() != null ? player.getVehicle().getType().toShortString() : "none");
                // A player who logged out while held can come back with gravity off or no-clip on.
                // Clearing both and zeroing fallDistance stops a fall from being counted as
                // damage.
                if (player.isNoGravity() || player.noPhysics) {
                    LOGGER.info("Player {} joined with stale held-entity flags (noGravity={}, noClip={}); clearing",
                            player.getName().getString(), player.isNoGravity(), player.noPhysics);
                    player.setNoGravity(false);
                    player.noPhysics = false;
                    player.fallDistance = 0.0;
                }
                // The box spans ±3.0E7 horizontally and the level's full height, so it catches
                // every loaded ship in each level.
                for (ServerLevel world : server.getAllLevels()) {
                    AABB searchBox = new AABB(-3.0E7, world.getMinY(), -3.0E7, 3.0E7, world.getMaxY(), 3.0E7);
                    for (ShipEntity ship : world.getEntitiesOfClass(ShipEntity.class, searchBox, s -> !s.isRemoved())) {
                        // Anchor clearing and bed-spawn capture run for every ship in every level,
                        // before the check that skips ships in other levels.
                        ship.clearDeckWalkerAnchor(uuid);
                        ship.captureBedSpawnOnJoin(player);
                        if (player.level() != world) {
                            continue;
                        }
                        // A player who logged in inside the hull is lifted to the first free spot above.
                        Vec3 playerPos = player.position();
                        // Hull checks work in ship-local space: the feet cell, and a head cell 1.8
                        // blocks higher. Either being a hull cell counts as stuck.
                        Vec3 local = ship.worldToShipLocal(playerPos);
                        BlockPos localFeet = BlockPos.containing(local.x, local.y, local.z);
                        BlockPos localHead = BlockPos.containing(local.x, local.y + 1.8, local.z);
                        boolean stuck = ship.isHullCell(localFeet) || ship.isHullCell(localHead);
                        BlockPos worldFeet = player.blockPosition();
                        BlockPos below = worldFeet.below();
                        // A non-air, non-barrier block under the player's feet in the world means
                        // they already stand on real ground, so they are not treated as stuck.
                        if (stuck && !player.level().getBlockState(below).isAir()
                                && !(player.level().getBlockState(below).getBlock() instanceof ShipBarrierBlock)) {
                            stuck = false;
                        }
                        if (stuck) {
                            double nudgeY = playerPos.y;
                            boolean found = false;
                            // Up to 20 one-block steps upward. For example, a player at y 64.2 is
                            // tested at 65.2, then 66.2, and so on. If no step is clear, found
                            // stays false and the player is not moved.
                            for (int step = 0; step < 20; step++) {
                                nudgeY += 1.0;
                                Vec3 testLocal = ship.worldToShipLocal(new Vec3(playerPos.x, nudgeY, playerPos.z));
                                BlockPos testFeet = BlockPos.containing(testLocal.x, testLocal.y, testLocal.z);
                                BlockPos testHead = BlockPos.containing(testLocal.x, testLocal.y + 1.8, testLocal.z);
                                if (!ship.isHullCell(testFeet) && !ship.isHullCell(testHead)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                LOGGER.info("Player {} spawned inside ship {} hull cell; nudging from Y={} to Y={}",
                                        player.getName().getString(), ship.getUUID(),
                                        String.format("%.1f", playerPos.y),
                                        String.format("%.1f", nudgeY));
                                player.teleportTo(player.getX(), nudgeY, player.getZ());
                            }
                        }
                    }
                }
                // After the ship pass, the offline position record is dropped and a deferred deck
                // rejoin is attempted.
                ServerLevel playerWorld = player.level();
                if (playerWorld != null) {
                    OfflinePlayerPositionState.get(playerWorld).clear(uuid);
                    DeferredDeckWalkerRejoin.attempt(player);
                }
            });
        });

        // alive is true when the player is copied without having died. Only respawns after a death
        // are handled.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (alive) {
                return;
            }
            ServerLevel world = newPlayer.level();
            List<Vec3> centres = new ArrayList<>();
            // The old position is a search centre only if it was in the respawn level; the new
            // position always is.
            if (oldPlayer.level() == world) {
                centres.add(oldPlayer.position());
            }
            centres.add(newPlayer.position());
            Set<ShipEntity> tried = new HashSet<>();
            for (Vec3 c : centres) {
                // Each centre searches ±10000 blocks horizontally over the level's full height.
                AABB searchBox = new AABB(c.x - 10000.0, world.getMinY(), c.z - 10000.0, c.x + 10000.0, world.getMaxY(),
                        c.z + 10000.0);
                for (ShipEntity ship : world.getEntitiesOfClass(ShipEntity.class, searchBox, s -> true)) {
                    // tried.add fails for a ship already seen from the first centre, so no ship is
                    // asked twice. The first ship that accepts the bed-spawn mount ends the
                    // search.
                    if (!tried.add(ship) || !ship.mountPlayerAtBedSpawn(newPlayer)) {
                        continue;
                    }
                    LOGGER.info("Respawned player on sailing ship {} at bed", ship.getUUID());
                    return;
                }
            }
        });

        // Both guards register their own hooks; nothing here depends on their order.
        LavaShipDamageGuard.register();
        ElytraRiptideGuard.register();

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // A disconnect with no player object is ignored.
            if (player == null) {
                return;
            }
            // Dropping the cooldown entry keeps the map from holding a player who is offline.
            EMPTY_HAND_USE_COOLDOWN.remove(player.getUUID());
            UUID uuid = player.getUUID();
            // Everything the deferred task needs is read now, while the player is still in the
            // world and on any vehicle.
            Vec3 capturedPos = player.position();
            ServerLevel capturedWorld = player.level() instanceof ServerLevel sw ? sw : null;
            ShipEntity capturedShip = player.getVehicle() instanceof ShipEntity s ? s : null;
            boolean capturedIsPilot = capturedShip != null && uuid.equals(capturedShip.getDriverUuid());
            Vec3 capturedLocal = capturedShip != null ? capturedShip.worldToShipLocal(capturedPos) : null;
            // A driver leaving stops the ship at once. A passenger leaving does not affect motion.
            if (capturedShip != null && capturedIsPilot) {
                capturedShip.stopImmediatelyForShutdown();
            }
            if (capturedShip != null) {
                LOGGER.info("[Disconnect] Player {} at ({}, {}, {}), ship at ({}, {}, {}), isPilot={}, mounted={}",
                        player.getName().getString(), String.format("%.1f", capturedPos.x),
                        String.format("%.1f", capturedPos.y),
                        String.format("%.1f", capturedPos.z),
                        String.format("%.1f", capturedShip.getX()),
                        String.format("%.1f", capturedShip.getY()),
                        String.format("%.1f", capturedShip.getZ()), capturedIsPilot,
                        player.getVehicle() != null);
            }
            // The rest runs as a queued server task, using only the values captured above.
            server.execute(() -> {
                if (capturedWorld != null) {
                    OfflinePlayerPositionState.get(capturedWorld)
                            .recordDisconnect(uuid, capturedWorld.dimension(), capturedPos);
                }
                ShipEntity rejoinShip = null;
                Vec3 rejoinLocal = null;
                // Only a passenger gets a rejoin spot on the ship they rode. A driver's spot comes
                // only from the deck-walker search below, if at all.
                if (capturedShip != null && !capturedIsPilot) {
                    rejoinShip = capturedShip;
                    rejoinLocal = capturedLocal;
                }
                if (capturedShip != null) {
                    LOGGER.info("Player {} disconnected while {} on ship {} at {} \u2014 dismounting (ship will {})",
                            player.getName().getString(),
                            capturedIsPilot ? "piloting" : "riding as passenger", capturedShip.getUUID(),
                            capturedShip.trackingPosition(),
                            capturedIsPilot ? "begin slew-to-cardinal" : "keep sailing");
                    // The dismount runs only if the player is still on that same ship when the
                    // task runs.
                    if (player.getVehicle() == capturedShip) {
                        player.stopRiding();
                    }
                    player.setNoGravity(false);
                    player.noPhysics = false;
                    player.fallDistance = 0.0;
                    // Puts the player back on the deck half a block above their captured
                    // ship-local spot, if the ship still exists. The position is written by setPos
                    // and by teleportTo.
                    if (capturedLocal != null && !capturedShip.isRemoved()) {
                        Vec3 deckWorld = capturedShip.shipLocalToWorld(capturedLocal);
                        player.setPos(deckWorld.x, deckWorld.y + 0.5, deckWorld.z);
                        player.teleportTo(deckWorld.x, deckWorld.y + 0.5, deckWorld.z);
                    }
                }
                // Fallback for a player who was not riding: the first ship in the level that lists
                // them as a deck walker and whose box, grown by 2, contains their last position.
                if (rejoinShip == null && capturedWorld != null) {
                    for (Entity entity : capturedWorld.getAllEntities()) {
                        if (entity instanceof ShipEntity ship
                                && ship.isDeckWalker(uuid) && ship.getBoundingBox().inflate(2.0).contains(capturedPos)) {
                            rejoinShip = ship;
                            rejoinLocal = ship.worldToShipLocal(capturedPos);
                            break;
                        }
                    }
                }
                // A rejoin entry is written only when both a ship and a local offset were found,
                // and it is stored in the ship's own level.
                if (rejoinShip != null && rejoinLocal != null) {
                    ServerLevel rejoinWorld = (ServerLevel) rejoinShip.level();
                    DeckWalkerRejoinState.get(rejoinWorld).recordDisconnect(uuid, rejoinShip.getUUID(), rejoinLocal);
                    LOGGER.info("Recorded rejoin entry for {} on ship {} (local={}) \u2014 next login will teleport onto deck",
                            player.getName().getString(), rejoinShip.getUUID(), rejoinLocal);
                }
            });
        });

        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof FlagBodyEntity body) {
                // Every flag body that loads joins the set WindState reads; the unload handler
                // below removes it again.
                LOADED_FLAG_BODIES.add(body);
            }
            // Every cat gets the Gizmo goal; the goal itself acts only for a cat named "gizmo".
            if (entity instanceof Cat cat) {
                ((MobGoalSelectorAccessor) cat).magicdrive$getGoalSelector().addGoal(1, new GizmoAggroGoal(cat));
            }
        });
        // Without this removal, the set would keep flag bodies that are no longer in any loaded
        // world.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof FlagBodyEntity body) {
                LOADED_FLAG_BODIES.remove(body);
            }
        });

        // Passes the set that the load and unload handlers maintain.
        WindState.register(LOADED_FLAG_BODIES);
        WindCommand.register();
        OutpostCannonPlacer.register();
        ShipwreckLoot.register();
        EndermanGuardCommand.register();
        PumpkinCloak.register();
        // Adds a command-registration hook; see registerGameruleAliases.
        registerGameruleAliases();

        // As the server stops, every ship that has not been removed, in every level, is
        // force-disassembled.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerLevel world : server.getAllLevels()) {
                AABB searchBox = new AABB(-3.0E7, world.getMinY(), -3.0E7, 3.0E7, world.getMaxY(), 3.0E7);
                List<ShipEntity> ships = world.getEntitiesOfClass(ShipEntity.class, searchBox, s -> !s.isRemoved());
                for (ShipEntity ship : ships) {
                    // Each ship has its own try block, so one failure is logged and the remaining
                    // ships are still processed.
                    try {
                        ship.forceDisassembleForShutdown(world);
                    } catch (Throwable t) {
                        LOGGER.error("Failed to force-disassemble ship {} during shutdown", ship.getUUID(), t);
                    }
                }
                // Logs one line per level, and only when that level had ships.
                if (!ships.isEmpty()) {
                    LOGGER.info("Force-disassembled {} ship(s) in {} on shutdown", ships.size(),
                            world.dimension().identifier());
                }
            }
        });

        // Two payload types go from client to server, for steering and empty-hand use. The six
        // below go from server to client.
        PayloadTypeRegistry.serverboundPlay().register(ShipControlPayload.ID, ShipControlPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ShipEmptyHandUsePayload.ID, ShipEmptyHandUsePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShipBlocksPayload.ID, ShipBlocksPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PassengerOffsetPayload.ID, PassengerOffsetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LeashSnapPayload.ID, LeashSnapPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DeckWalkerNudgePayload.ID, DeckWalkerNudgePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EngageReadoutPayload.ID, EngageReadoutPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(ShipBlockStateUpdatePayload.ID, ShipBlockStateUpdatePayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ShipEmptyHandUsePayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            // Cooldown in game ticks. With the last use at tick 100, a payload at tick 103 is
            // dropped (3 < 4) and one at tick 104 is handled. The stored tick changes only when a
            // payload is handled.
            long now = player.level().getGameTime();
            Long last = EMPTY_HAND_USE_COOLDOWN.get(player.getUUID());
            if (last != null && now - last < EMPTY_HAND_USE_COOLDOWN_TICKS) {
                return;
            }
            EMPTY_HAND_USE_COOLDOWN.put(player.getUUID(), now);
            // The result of handleShipUse is not used on this path.
            handleShipUse(player);
        });
        ServerPlayNetworking.registerGlobalReceiver(ShipControlPayload.ID, (payload, context) -> {
            // Steering input is applied only when the sender rides the ship and is its recorded
            // driver; input from anyone else is ignored.
            if (context.player().getVehicle() instanceof ShipEntity ship
                    && context.player().getUUID().equals(ship.getDriverUuid())) {
                ship.setInput(payload.forward(), payload.backward(), payload.left(), payload.right(), payload.ascend(),
                        payload.descend());
            }
        });

        EntityTrackingEvents.START_TRACKING.register((entity, player) -> {
            // A player who starts tracking a ship with blocks gets the full block snapshot. A ship
            // with no blocks sends nothing.
            if (entity instanceof ShipEntity ship && !ship.getShipBlocks().isEmpty()) {
                ServerPlayNetworking.send(player,
                        new ShipBlocksPayload(ship.getId(),
                        ShipBlocksPayload.buildData(ship.getShipBlocks(), ship.getLocalCollisionBox(),
                        ship.getCapturedPaintings(), ship.getCapturedItemFrames(), ship.getLeashRenderPairs(),
                        ship.getShipMode().name(), ship.getAssemblyFluidSurfaceY(), ship.level().registryAccess())));
            }
        });
    }

    /** Re-exposes every {@code magicdrive:} gamerule command under {@code sailsandairships:} and hides the old names. */
    private static void registerGameruleAliases() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // If no gamerule command node exists yet, there is nothing to alias.
            CommandNode<CommandSourceStack> gameruleNode = dispatcher.getRoot().getChild("gamerule");
            if (gameruleNode == null) {
                return;
            }
            String oldPrefix = "magicdrive:";
            String newPrefix = "sailsandairships:";
            List<String> toRemove = new ArrayList<>();
            List<CommandNode<CommandSourceStack>> aliases = new ArrayList<>();
            // Aliases and names are only collected in this loop and applied after it, so the
            // children collection is not changed while it is being iterated.
            for (CommandNode<CommandSourceStack> child : gameruleNode.getChildren()) {
                if (child.getName().startsWith(oldPrefix)) {
                    // The rule suffix is kept and only the prefix changes. For example,
                    // magicdrive:wind_matters becomes sailsandairships:wind_matters.
                    String aliasName = newPrefix + child.getName().substring(oldPrefix.length());
                    LiteralArgumentBuilder<CommandSourceStack> aliasBuilder =
                            LiteralArgumentBuilder.<CommandSourceStack>literal(aliasName)
                                    .requires(child.getRequirement());
                    if (child.getCommand() != null) {
                        aliasBuilder.executes(child.getCommand());
                    }
                    LiteralCommandNode<CommandSourceStack> aliasNode = aliasBuilder.build();
                    // The original child's argument nodes are attached to the alias as they are,
                    // so both names lead into the same subtree.
                    for (CommandNode<CommandSourceStack> grandchild : child.getChildren()) {
                        aliasNode.addChild(grandchild);
                    }
                    aliases.add(aliasNode);
                    toRemove.add(child.getName());
                }
            }
            // Old names are hidden first, then the aliases are added to the gamerule node.
            removeCommandChildren(gameruleNode, toRemove);
            for (CommandNode<CommandSourceStack> alias : aliases) {
                gameruleNode.addChild(alias);
            }
        });
    }

    /** Brigadier offers no way to remove a child node, so its internal maps are edited reflectively. */
    private static void removeCommandChildren(CommandNode<?> parent, List<String> names) {
        try {
            // CommandNode keeps each child in two maps, "children" for all children and "literals"
            // for literal ones. Only "children", which suggestions and usage list, loses the old
            // names: typed text is parsed through "literals", so a typed sailsandairships: name,
            // which CommandManagerAliasMixin rewrites to magicdrive:, still reaches its rule.
            // Argument nodes are never removed here, so the "arguments" map is left alone.
            for (String fieldName : new String[]{"children"}) {
                // If the field is missing or access is refused, the ReflectiveOperationException
                // is caught below and only a warning is logged.
                Field field = CommandNode.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The cast is unchecked. Removing a name that is not in the map leaves the map
                // unchanged.
                Map<String, ?> map = (Map<String, ?>) field.get(parent);
                for (String name : names) {
                    map.remove(name);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Failure is logged and not rethrown, so command registration still completes, with
            // both prefixes showing.
            LOGGER.warn("Could not hide magicdrive: gamerule suggestions \u2014 both prefixes will appear in autocomplete",
                    e);
        }
    }
}
