/*
 * Turns a right-click on the drive block into engaging or disengaging a moving ship, and keeps a
 * horizontal facing that the placed block also copies into its block entity. On the server, an
 * inactive drive classifies the structure around it as a blimp or a ship and runs the matching
 * assembler. It then spawns a ShipEntity or BlimpEntity at the drive block's position and seats
 * the clicking player as driver. It also tows boats and mobs standing on the lifted blocks,
 * records offline players inside the area for deck landing on rejoin, and sends a readout of the
 * ship's stats. An active drive instead tells every ShipEntity within 200 blocks to begin stopping
 * and marks itself inactive.
 */
package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.BlimpEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.EngageReadoutPayload;
import net.galbenix.mod.ship.BlimpAssembler;
import net.galbenix.mod.ship.DeckWalkerRejoinState;
import net.galbenix.mod.ship.OfflinePlayerPositionState;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

import org.jetbrains.annotations.Nullable;

public class MagicDriveBlock extends BaseEntityBlock {

    /**
     * Limited to the four horizontal directions, so the drive's heading always maps to a flat yaw.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Built from the one-argument properties constructor and handed back by codec(), so every
     * block made from it is a plain MagicDriveBlock.
     */
    public static final MapCodec<MagicDriveBlock> CODEC = simpleCodec(MagicDriveBlock::new);

    public MagicDriveBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // NORTH is the default state, so a drive that is not placed through getStateForPlacement
        // still has a heading.
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be registered here before setValue can use it on any state of this
        // block.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The new drive points the way the placing player was looking horizontally, so the ship
        // later engages heading that way.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror only changes the facing, expressed as the rotation that mirror implies for the
        // current direction.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // Copies the facing into the block entity, whose own stored value is what getFacing falls
        // back to when the state has no facing property.
        if (world.getBlockEntity(pos) instanceof MagicDriveBlockEntity driveEntity) {
            driveEntity.setFacing(state.getValue(FACING));
        }
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Draws the block's normal model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MagicDriveBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        MagicDriveMod.LOGGER.debug("[onUse] ENTER — world.isClient={}, pos={}", world.isClientSide(), pos);
        // The client only reports success; all assembly, spawning and messaging happen on the
        // server side below.
        if (world.isClientSide()) return InteractionResult.SUCCESS;

        BlockEntity blockEntity = world.getBlockEntity(pos);
        // Without the drive's block entity there is no active flag or facing to read, so the click
        // is left for other handlers.
        if (!(blockEntity instanceof MagicDriveBlockEntity driveEntity)) {
            MagicDriveMod.LOGGER.debug("[onUse] BlockEntity not a MagicDriveBlockEntity — returning PASS");
            return InteractionResult.PASS;
        }
        MagicDriveMod.LOGGER.debug("[onUse] driveEntity.isActive={}", driveEntity.isActive());

        // An inactive drive engages; the else branch further down disengages an active one.
        if (!driveEntity.isActive()) {
            ServerLevel serverWorld = (ServerLevel) world;
            Direction driveFacing = driveEntity.getFacing();

            BlimpAssembler.ClassifyResult classification = BlimpAssembler.classify(serverWorld, driveEntity);
            // A broken blimp still counts as a blimp here, so when airships are turned off, the
            // gamerule message wins over the blimp error message.
            boolean isBlimp = (classification instanceof BlimpAssembler.ClassifyBlimp)
                    || (classification instanceof BlimpAssembler.ClassifyBlimpError);
            if (isBlimp && !serverWorld.getGameRules().get(MagicDriveMod.ENABLE_AIRSHIPS)) {
                player.sendSystemMessage(Component.literal(
                        "Airships are disabled in this world (enable with "
                        + "/gamerule sailsandairships:enable_airships true)."));
                return InteractionResult.SUCCESS;
            }
            // Classification errors stop the engage before anything is assembled or removed from
            // the world.
            if (classification instanceof BlimpAssembler.ClassifyBlimpError err) {
                player.sendSystemMessage(Component.literal(err.message()));
                return InteractionResult.SUCCESS;
            }

            MagicDriveMod.LOGGER.debug("[onUse] calling assembler (isBlimp={})", isBlimp);
            // The cast holds because the ClassifyBlimpError case has already returned, so a blimp
            // classification here is a ClassifyBlimp; ships leave blimpOutcome null.
            BlimpAssembler.AssembleOutcome blimpOutcome = isBlimp
                    ? BlimpAssembler.assembleBlimp(serverWorld, driveEntity, player,
                            (BlimpAssembler.ClassifyBlimp) classification)
                    : null;
            // Both paths end up with the same AssemblyResult type, so the rest of the method
            // treats blimps and ships alike.
            ShipAssembler.AssemblyResult result = isBlimp
                    ? blimpOutcome.result()
                    : ShipAssembler.assemble(serverWorld, driveEntity, player);
            MagicDriveMod.LOGGER.debug("[onUse] assembler returned — rejected={}, reason={}",
                    result.isRejected(), result.isRejected() ? result.rejectionReason() : "n/a");

            // A rejected assembly spawns nothing and only shows the reason to the player.
            if (result.isRejected()) {
                player.sendSystemMessage(Component.literal(result.rejectionReason()));
                return InteractionResult.SUCCESS;
            }

            // Any failure while creating and spawning the ship entity is logged
            // and aborts the engage.
            ShipEntity shipEntity;
            try {
                shipEntity = isBlimp
                        ? new BlimpEntity(MagicDriveMod.BLIMP_ENTITY_TYPE, world)
                        : new ShipEntity(MagicDriveMod.SHIP_ENTITY_TYPE, world);
                // The starting yaw comes from the drive's facing, and the readout later uses that
                // same facing to pick which hull extent to use.
                float initialHeading = ShipEntity.directionToYaw(driveFacing);
                MagicDriveMod.LOGGER.debug(
                        "[ShipCreate] pre setShipData — blocks={}, collisionBox={}, origin={}, heading={}, draft={}, mode={}, fluidSurfaceY={}",
                        result.blocks().size(), result.collisionBox(), result.originPos(),
                        initialHeading, result.draftDepth(), result.shipMode(), result.fluidSurfaceY());
                // The ship receives the lifted blocks, their local collision box, the origin, and
                // its draft, mode and fluid surface height before any position is set.
                shipEntity.setShipData(
                        result.blocks(),
                        result.collisionBox(),
                        result.originPos(),
                        initialHeading,
                        result.draftDepth(),
                        result.shipMode(),
                        result.fluidSurfaceY()
                );
                MagicDriveMod.LOGGER.debug("[ShipCreate] post setShipData");

                // Pin the original heading to the drive block's facing.
                shipEntity.setOriginalHeading(initialHeading);

                // Anchor position at the drive block centre.
                shipEntity.setPos(
                        result.originPos().getX() + 0.5,
                        result.originPos().getY(),
                        result.originPos().getZ() + 0.5
                );
                // The rotation matches the heading passed to setShipData, so the model and the
                // collision agree from the first tick.
                shipEntity.setYRot(initialHeading);

                // Bed spawns, paintings and item frames are captured before spawning.
                shipEntity.captureBedSpawns(serverWorld);
                shipEntity.setCapturedPaintings(result.capturedPaintings());
                shipEntity.setCapturedItemFrames(result.capturedItemFrames());

                // Register leashed-mob id → fence-rel-pos pairs before spawning.
                for (Map.Entry<UUID, BlockPos> entry
                        : result.leashedMobFenceRelPos().entrySet()) {
                    // Leashed mobs that cannot be found in this level are left out of the render
                    // pairs.
                    Entity mob = serverWorld.getEntity(entry.getKey());
                    if (mob != null) {
                        shipEntity.addLeashRenderPair(mob.getId(), entry.getValue());
                    }
                }

                MagicDriveMod.LOGGER.debug("[ShipCreate] pre spawnEntity");
                // If the world refuses the entity, the blocks go back, nobody boards and no readout
                // is sent.
                boolean spawned = serverWorld.addFreshEntity(shipEntity);
                MagicDriveMod.LOGGER.debug("[ShipCreate] post spawnEntity → {}", spawned);
                if (!spawned) {
                    MagicDriveMod.LOGGER.error(
                            "[ShipCreate] spawnEntity returned false — ship entity not added to world");
                    ShipAssembler.disassemble(serverWorld, result.blocks(), result.originPos(), 0);
                    return InteractionResult.SUCCESS;
                }

                // Apply the blimp physics profile before anyone boards.
                if (isBlimp && shipEntity instanceof BlimpEntity blimp
                        && blimpOutcome != null && blimpOutcome.analysis() != null) {
                    blimp.applyPhysicsProfile(blimpOutcome.analysis());
                }
            } catch (Throwable t) {
                // Catches Throwable, so Errors raised during creation also end the engage with a
                // message instead of propagating; the lifted blocks go back where they were.
                MagicDriveMod.LOGGER.error(
                        "[ShipCreate] exception during ship creation — blocks put back", t);
                ShipAssembler.disassemble(serverWorld, result.blocks(), result.originPos(), 0);
                player.sendSystemMessage(Component.literal(
                        "Ship creation failed — check server log"));
                return InteractionResult.SUCCESS;
            }

            // These setters run after the try block, so they only apply to a ship that is already
            // in the world.
            shipEntity.setLeashedMobs(result.leashedMobFenceRelPos());
            shipEntity.setCapturedAquatic(result.capturedAquatic());
            // Applied after setLeashedMobs so the speed penalty can count the mobs that were just
            // registered.
            shipEntity.applyLeashTowSpeedPenalty();

            // The clicking player is forced onto the ship first and becomes its driver.
            player.startRiding(shipEntity, true, true);
            shipEntity.setDriver(player);

            // Tow all mobs and boats standing on ship blocks.
            AABB shipWorldBox = result.collisionBox()
                    .move(result.originPos().getX() + 0.5, result.originPos().getY(),
                            result.originPos().getZ() + 0.5)
                    .inflate(1.0);
            // Build the set of world positions actually occupied by ship blocks
            Set<BlockPos> shipWorldBlockPositions = new HashSet<>();
            // Lists only the cells that really hold ship blocks, so an entity inside the box but
            // above empty air is not towed.
            for (StoredBlock sb : result.blocks()) {
                shipWorldBlockPositions.add(result.originPos().offset(sb.relativePos()));
            }
            // The box query leaves out the driver, who is already riding.
            List<Entity> nearbyEntities = world.getEntities(player, shipWorldBox);
            // Boats first, so their passengers can be recognised as already towed.
            for (Entity entity : nearbyEntities) {
                // Boats count only when at least one cell under their footprint is a ship block.
                if (!(entity instanceof AbstractBoat)
                        || !isStandingOnShipBlock(entity, shipWorldBlockPositions)) continue;
                // The tow offset is the entity's position relative to the ship at this moment, so
                // it keeps its spot on the deck as the ship moves.
                Vec3 worldOff = entity.trackingPosition()
                        .subtract(shipEntity.trackingPosition());
                shipEntity.addTowedMob(entity, worldOff);
                shipEntity.addBoatPassengerProtection(entity);
            }
            for (Entity entity : nearbyEntities) {
                // Other players standing on deck become extra passengers instead of being towed.
                if (entity instanceof Player) {
                    if (isStandingOnShipBlock(entity, shipWorldBlockPositions)) {
                        entity.startRiding(shipEntity, true, true);
                    }
                } else if (!(entity instanceof AbstractBoat)
                        && entity instanceof LivingEntity) {
                    // Skip mobs already towed as passengers of a boat handled above.
                    if (entity.isPassenger()
                            && entity.getVehicle() instanceof AbstractBoat
                            && shipEntity.isTowedMob(entity.getVehicle().getUUID())) {
                        continue;
                    }
                    if (isStandingOnShipBlock(entity, shipWorldBlockPositions)) {
                        // Drop any existing leash before towing.
                        if (entity instanceof Leashable l
                                && l.getLeashHolder() != null) {
                            l.dropLeash();
                        }
                        Vec3 worldOff = entity.trackingPosition()
                                .subtract(shipEntity.trackingPosition());
                        shipEntity.addTowedMob(entity, worldOff);
                    }
                }
            }

            // Record any offline players inside the area the ship now covers.
            // They will land onto the deck when they rejoin.
            OfflinePlayerPositionState offlineState = OfflinePlayerPositionState.get(serverWorld);
            DeckWalkerRejoinState rejoinState = DeckWalkerRejoinState.get(serverWorld);
            for (OfflinePlayerPositionState.Entry entry
                    : offlineState.snapshotForDimension(serverWorld.dimension())) {
                // Offline players are matched against the inflated box, not the exact ship cells.
                if (!shipWorldBox.contains(entry.pos())) continue;

                // Record the intended local offset for the rejoin.
                Vec3 localOffset = shipEntity.worldToShipLocal(entry.pos());
                // The offline player's position is converted into ship-local coordinates so that,
                // on rejoin, they can be placed at the same spot on the deck.
                rejoinState.recordDisconnect(entry.playerUuid(), shipEntity.getUUID(), localOffset);

                MagicDriveMod.LOGGER.info(
                        "Captured offline player {} at {} into new ship {} (local offset {});"
                                + " will land on deck on rejoin",
                        entry.playerUuid(), entry.pos(), shipEntity.getUUID(),
                        localOffset);
            }

            // Tow the leashed mobs captured by the assembler.
            for (Map.Entry<UUID, BlockPos> entry
                    : result.leashedMobFenceRelPos().entrySet()) {
                // Mobs the assembler found leashed to ship fences are towed whether or not they
                // stand on a ship block, but only if they can still be found.
                Entity mob = serverWorld.getEntity(entry.getKey());
                if (mob == null) continue;
                BlockPos fenceRel = entry.getValue();
                Vec3 worldOff = mob.trackingPosition()
                        .subtract(shipEntity.trackingPosition());
                shipEntity.addTowedMob(mob, worldOff);
            }

            if (isBlimp && shipEntity instanceof BlimpEntity blimpForMsg) {
                // Blimp engage readout, sent only when an analysis is available.
                BlimpAssembler.Analysis analysis = blimpOutcome != null ? blimpOutcome.analysis() : null;
                if (analysis != null) {
                    int leashCount = result.leashedMobFenceRelPos().size();
                    // Only mobs beyond LEASH_TOW_FREE_COUNT cost speed; with three more than that
                    // count, the readout shows −3 b/s.
                    int leashPenalty = Math.max(0, leashCount - ShipEntity.LEASH_TOW_FREE_COUNT);
                    String leashSuffix = leashPenalty > 0
                            ? String.format(" (−%d b/s leash tow)", leashPenalty)
                            : "";
                    List<String> readout = new ArrayList<>();
                    readout.add("Airship ENGAGED — heading " + driveFacing.getName().toUpperCase());
                    readout.add(String.format("Weight %.1f · Volume %.1f",
                            analysis.weight(), analysis.envelopeVolume()));
                    readout.add(String.format("Forward %.1f b/s%s",
                            blimpForMsg.getMaxForwardBps(), leashSuffix));
                    readout.add(String.format("Climb %.1f b/s", blimpForMsg.getMaxClimbBps()));
                    // Buoyancy in use is weight / (lift + weight); weight 30 with lift 10 gives
                    // 75%. The 1e-6 guard skips the line instead of dividing by zero.
                    double liftCapacity = analysis.lift() + analysis.weight();
                    if (liftCapacity > 1e-6) {
                        double pct = (analysis.weight() / liftCapacity) * 100.0;
                        readout.add(String.format("%.0f%% of available buoyancy used", pct));
                    }
                    sendEngageReadout(player, readout);
                }
            } else {
                int effectiveSails = shipEntity.getEffectiveSailCount();
                int totalBlocks = result.structuralBlockCount();
                double displacement = ShipAssembler.computeDisplacement(result.blocks());
                // Sails per unit of displacement; a hull with almost no displacement gets a ratio
                // of 0, not a division by zero.
                double sailRatio = displacement > 1e-6 ? (double) effectiveSails / displacement : 0.0;

                // Estimate forward speed for the readout, capped by hull length
                // along the heading.
                AABB cb = result.collisionBox();
                double hullLengthX = cb.maxX - cb.minX;
                double hullLengthZ = cb.maxZ - cb.minZ;
                // Rounds the yaw to a quarter turn and folds it into 0..3; the +4 handles negative
                // yaw. For example, −90 becomes round(−1) = −1, then −1 % 4 = −1, +4 = 3, and 3 %
                // 4 = 3.
                int snappedHeading = (Math.round(
                        ShipEntity.directionToYaw(driveFacing) / 90.0f) % 4 + 4) % 4;
                // Headings 0 and 2 use the hull's Z extent as its length, and headings 1 and 3 use
                // its X extent.
                double hullLength = (snappedHeading == 0 || snappedHeading == 2)
                        ? hullLengthZ : hullLengthX;
                // The estimate is the smallest of three caps. A 20-block hull, a mode maximum of 8
                // and a sail term of 5 give 5 b/s.
                double speedBps = Math.min(hullLength,
                        Math.min(result.shipMode().maxForwardBps(), ShipEntity.SAIL_SPEED_K * sailRatio));
                int leashCount = result.leashedMobFenceRelPos().size();
                // Each full 100 effective sails lets one more leashed mob tow for free; 250 sails
                // add 2.
                int freeCount = ShipEntity.LEASH_TOW_FREE_COUNT + effectiveSails / 100;
                int leashPenalty = Math.max(0, leashCount - freeCount);
                // The leash penalty lowers the speed, but never below LEASH_TOW_MIN_BPS.
                double finalSpeedBps = leashPenalty > 0 ? Math.max(ShipEntity.LEASH_TOW_MIN_BPS, speedBps - leashPenalty) : speedBps;
                String leashSuffix = leashPenalty > 0
                        ? String.format(" (−%d b/s leash tow)", leashPenalty) : "";

                // Displayed as 1:displacement-per-sail, with "∞" when there are no effective
                // sails.
                String ratio = effectiveSails > 0
                        ? String.format("%.1f", displacement / effectiveSails) : "∞";

                List<String> readout = new ArrayList<>();
                String shipLabel = result.shipMode() == ShipMode.LAVA
                        ? "Lava ship" : "Sailing ship";
                readout.add(shipLabel + " ENGAGED — heading " + driveFacing.getName().toUpperCase());
                readout.add(totalBlocks + " hull · " + String.format("%.0f", displacement) + " disp");
                readout.add(effectiveSails + " sail (1:" + ratio + ")");
                readout.add(String.format("%.1f b/s%s", finalSpeedBps, leashSuffix));
                sendEngageReadout(player, readout);
            }

            // Any assembler warning arrives after the readout, on both the blimp and ship paths.
            if (result.warningMessage() != null) {
                player.sendSystemMessage(Component.literal(result.warningMessage()));
            }
        } else {
            // Disengage: tell every ship near the drive to begin stopping.
            ServerLevel serverWorld = (ServerLevel) world;
            // The box reaches 200 blocks from the drive on every axis. Every ShipEntity inside it,
            // blimps included, is told to stop, not only the one this drive launched.
            AABB searchBox = new AABB(pos).inflate(200);
            List<ShipEntity> ships = serverWorld.getEntitiesOfClass(ShipEntity.class, searchBox,
                    candidate -> true);
            for (ShipEntity ship : ships) {
                ship.beginStopping();
            }
            // The drive is marked inactive at once, so the next click runs the engage branch
            // again.
            driveEntity.setActive(false);
            player.sendOverlayMessage(Component.literal("Magic Drive disengaged"));
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Sends the engage-readout list to {@code player} if they are a ServerPlayer.
     * No-op otherwise.
     */
    private static void sendEngageReadout(Player player, List<String> lines) {
        // Only server-side players have a connection for the custom payload.
        if (player instanceof ServerPlayer sp) {
            ServerPlayNetworking.send(sp, new EngageReadoutPayload(lines));
        }
    }

    /**
     * Does {@code e} stand on any block in {@code shipCells}? Checks every cell
     * directly beneath the footprint of the entity's bounding box.
     */
    private static boolean isStandingOnShipBlock(Entity e, Set<BlockPos> shipCells) {
        AABB bb = e.getBoundingBox();
        // Looks 0.1 below the feet, so an entity standing exactly on a block top finds that block:
        // minY 65.0 gives floor(64.9) = 64.
        int yFloor = (int) Math.floor(bb.minY - 0.1);
        int xLo = (int) Math.floor(bb.minX);
        // Every cell column the footprint touches is tested; a box from X 10.7 to 11.3 checks
        // cells 10 and 11.
        int xHi = (int) Math.floor(bb.maxX);
        int zLo = (int) Math.floor(bb.minZ);
        int zHi = (int) Math.floor(bb.maxZ);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        for (int x = xLo; x <= xHi; x++) {
            for (int z = zLo; z <= zHi; z++) {
                cur.set(x, yFloor, z);
                // The mutable position is found in the set because block positions compare by
                // their coordinates.
                if (shipCells.contains(cur)) return true;
            }
        }
        // No cell beneath the footprint belongs to the ship.
        return false;
    }
}
