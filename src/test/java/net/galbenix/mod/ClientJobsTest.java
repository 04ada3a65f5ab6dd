/*
 * Runs the client half of the mod inside one shared test game and checks what reaches the screen,
 * the speakers and the outgoing packet log. Server work goes through TestGame: building hulls,
 * assembling ships and ticking. The client's side is driven by MC.tick and read back through the
 * shared Minecraft instance. A ship made on the server is looked at on the client through
 * onClient, which finds the tracked copy by the same entity id. Payloads sent to LOCAL are
 * asserted on the very next line, so the client handles them before send returns. Each test builds
 * at its own far-apart x so the ships, sounds and players of different tests don't meet.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.CannonBlockEntity;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.client.ClientZoomState;
import net.galbenix.mod.client.render.BinnacleBlockEntityRenderer;
import net.galbenix.mod.client.render.CannonballEntityRenderer;
import net.galbenix.mod.client.render.FlagBodyEntityRenderer;
import net.galbenix.mod.client.render.GhastDriveBodyEntityRenderer;
import net.galbenix.mod.client.render.ShipEntityRenderer;
import net.galbenix.mod.client.screen.CannonScreen;
import net.galbenix.mod.client.sound.CannonballWhooshSound;
import net.galbenix.mod.client.sound.ShipMovingSound;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.DeckWalkerNudgePayload;
import net.galbenix.mod.network.EngageReadoutPayload;
import net.galbenix.mod.network.ShipBlockStateUpdatePayload;
import net.galbenix.mod.network.ShipControlPayload;
import net.galbenix.mod.network.ShipEmptyHandUsePayload;
import net.galbenix.mod.screen.CannonScreenHandler;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.StoredBlock;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeRecorder;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The client (jobs 2, 29-32): its start, ship data and rendering, readout HUD, controls, sounds, cannon screen. */
class ClientJobsTest {
    /**
     * The server player that this client plays as. Payloads sent to it land in MC, and MC.player
     * is its client side, so moving or mounting LOCAL changes what MC.player sees. It is shared by
     * every test here.
     */
    private static final ServerPlayer LOCAL = TestGame.client();
    private static final Minecraft MC = Minecraft.getInstance();

    /** The client's copy of a server ship, which the host's entity tracking made when the local player began to track it. */
    private static ShipEntity onClient(ShipEntity ship) {
        // The client copy carries the server entity's id. If the client isn't tracking the ship,
        // getEntity gives null, and the test fails later on that null rather than here.
        return (ShipEntity) MC.level.getEntity(ship.getId());
    }

    /** A ship assembled at x by a new skipper, then sailed ahead and to port for 40 ticks; returns the server ship. */
    private static ShipEntity sailedShip(BlockPos drive) {
        // The name carries the drive's x, so each call joins a different player, standing at the
        // centre of the drive's x column.
        ServerPlayer skipper = TestGame.join("skipper" + drive.getX(), drive.getX() + 0.5, 64, 1.5);
        ShipEntity ship = TestGame.assemble(drive, skipper);
        // Routed as if the skipper's client had sent it, so the server's control handling runs.
        // The four-flag form is the one whose meaning the doc comment gives as ahead and to port.
        PayloadRouting.toServer(skipper, new ShipControlPayload(true, false, true, false));
        TestGame.tick(40);
        return ship;
    }

    private static Object renderer(EntityType<?> type) {
        // Builds the renderer from the provider registered for the type, with a fresh context from
        // the client's dispatcher and item model resolver. It is returned as Object so that only
        // its class is checked.
        return EntityRenderers.getProvider(type)
            .create(new EntityRendererProvider.Context(MC.getEntityRenderDispatcher(), MC.getItemModelResolver()));
    }

    @Test
    void clientStartRegistersRenderersScreenAndTints() {
        // Ships and blimps share one renderer class.
        assertInstanceOf(ShipEntityRenderer.class, renderer(MagicDriveMod.SHIP_ENTITY_TYPE));
        assertInstanceOf(ShipEntityRenderer.class, renderer(MagicDriveMod.BLIMP_ENTITY_TYPE));
        assertInstanceOf(GhastDriveBodyEntityRenderer.class, renderer(MagicDriveMod.GHAST_DRIVE_BODY_ENTITY_TYPE));
        assertInstanceOf(FlagBodyEntityRenderer.class, renderer(MagicDriveMod.FLAG_BODY_ENTITY_TYPE));
        assertInstanceOf(CannonballEntityRenderer.class, renderer(MagicDriveMod.CANNONBALL_ENTITY_TYPE));
        assertInstanceOf(BinnacleBlockEntityRenderer.class, BlockEntityRenderers.getProvider(MagicDriveMod.BINNACLE_BLOCK_ENTITY)
            .create(new BlockEntityRendererProvider.Context(MC.getBlockEntityRenderDispatcher())));

        BlockState red = MagicDriveMod.SAIL_BLOCK.defaultBlockState().setValue(SailBlock.COLOR, DyeColor.RED);
        // The tint source is fetched for the red state only. Its colour is still read from
        // whatever state it is given, as the blue check below shows.
        BlockTintSource tint = MC.getBlockColors().getTintSource(red, 0);
        assertEquals(DyeColor.RED.getTextureDiffuseColor(), tint.color(red));
        assertEquals(DyeColor.BLUE.getTextureDiffuseColor(), tint.color(red.setValue(SailBlock.COLOR, DyeColor.BLUE)));
        // COLOR must be among the relevant properties, or a recolour of the sail would keep its
        // old tint.
        assertTrue(tint.relevantProperties().contains(SailBlock.COLOR));
        BlockState nether = MagicDriveMod.NETHER_SAIL_BLOCK.defaultBlockState();
        // The nether sail has one fixed tint, compared here as a raw ARGB int.
        assertEquals(-12941960, MC.getBlockColors().getTintSource(nether, 0).color(nether));
    }

    @Test
    void shipBlocksReachTheClientShipAndItsRenderState() {
        // A loaded chest on the deck and a framed sugar on the drive's east face go aboard too.
        BlockPos drive = TestGame.hull(41000, 0);
        // The chest sits west of the drive and the frame hangs on its east side, so both fall
        // inside the hull that is taken aboard.
        BlockPos chestPos = drive.west();
        TestGame.level().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) TestGame.level().getBlockEntity(chestPos)).setItem(0, new ItemStack(Items.SUGAR, 3));
        ItemFrame framed = new ItemFrame(EntityTypes.ITEM_FRAME, TestGame.level(), drive.east(), Direction.EAST);
        framed.setItem(new ItemStack(Items.SUGAR, 2));
        TestGame.level().addFreshEntity(framed);
        // The ship spawns; the local player starts tracking it and the server sends its blocks to this client.
        ShipEntity ship = TestGame.assemble(drive, TestGame.join("skipper41", 41000.5, 64, 1.5));
        ShipEntity copy = onClient(ship);

        // The client must hold the same blocks in the same order, index by index. Later block
        // updates address a block by its index (see laterShipChangesAndDeckNudgesReachTheClient).
        assertEquals(18, copy.getShipBlocks().size());
        for (int i = 0; i < 18; i++) {
            assertEquals(ship.getShipBlocks().get(i).relativePos(), copy.getShipBlocks().get(i).relativePos());
            assertEquals(ship.getShipBlocks().get(i).blockState(), copy.getShipBlocks().get(i).blockState());
        }
        // The client's chest is told its contents by the menu alone: the server-only inventory stays behind.
        StoredBlock chest = copy.getShipBlocks().stream().filter(b -> b.blockState().is(Blocks.CHEST)).findFirst().orElseThrow();
        assertFalse(chest.blockEntityNbt().contains("Items"));
        // Collision box, mode and fluid surface travel with the blocks. Rendering and client
        // movement read them from the copy.
        assertEquals(ship.getLocalCollisionBox(), copy.getLocalCollisionBox());
        assertEquals(ship.getShipMode(), copy.getShipMode());
        assertEquals(ship.getFluidSurfaceY(), copy.getFluidSurfaceY());
        CapturedItemFrame frameBack = copy.getCapturedItemFrames().get(0);
        assertEquals(List.of(Items.SUGAR, 2, Direction.EAST),
            List.of(frameBack.stack().getItem(), frameBack.stack().getCount(), frameBack.facing()));
        ShipEntityRenderer.ShipRenderState state = (ShipEntityRenderer.ShipRenderState)
            MC.getEntityRenderDispatcher().extractEntity(copy, 0f);
        assertEquals(copy.getShipBlocks(), state.shipBlocks);
        assertEquals(ship.getLocalCollisionBox(), state.collisionBox);
        // Submitted, the baked hull is drawn.
        SubmitNodeRecorder frame = new SubmitNodeRecorder();
        MC.getEntityRenderDispatcher().submit(state, new PoseStack(), frame, new CameraRenderState());
        // The first submission is the hull. A positive vertex count means the stored blocks were
        // baked into geometry.
        assertTrue(frame.submissions().get(0).vertices() > 0);
    }

    @Test
    void theReadoutHudDrawsThePayloadsLines() {
        // Ten lines, two more than the HUD shows, so the cut-off is exercised.
        List<String> lines = List.of("Sailing ship ENGAGED", "a", "b", "c", "d", "e", "f", "g", "h", "i");
        ServerPlayNetworking.send(LOCAL, new EngageReadoutPayload(lines));

        // A 427 by 240 GUI. renderAll draws every registered HUD element into it, so the exact
        // list match below also shows that no other element draws text here.
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(427, 240);
        HudElementRegistry.renderAll(gui, DeltaTracker.ONE);

        // Eight lines at most, top to bottom, the header in gold.
        List<GuiGraphicsExtractor.Text> texts = gui.texts();
        assertEquals(lines.subList(0, 8), texts.stream().map(GuiGraphicsExtractor.Text::text).toList());
        // The header line is drawn in its own colour; every following line is opaque white.
        assertEquals(0xFFFFD24A, texts.get(0).color());
        assertEquals(0xFFFFFFFF, texts.get(1).color());
        assertTrue(texts.get(0).y() < texts.get(7).y());
    }

    @Test
    void aChangeOfTheDriversKeysSendsOneControlPayload() {
        BlockPos drive = TestGame.hull(42000, 0);
        LOCAL.setPos(42000.5, 64, 1.5);
        ShipEntity ship = TestGame.assemble(drive, LOCAL);
        ShipEntity copy = onClient(ship);
        // The client player rides the client copy, as a real driver would, so the client's control
        // code treats it as the driver.
        MC.player.startRiding(copy);
        // The live log of payloads this client has sent; subList views taken later see what was
        // added since.
        List<CustomPacketPayload> sent = ClientPlayNetworking.sent();
        // One tick after mounting lets any payload from boarding go out before the baseline count
        // is taken.
        MC.tick();
        int before = sent.size();

        MC.options.keyUp.setDown(true);
        MC.tick();
        // The second tick with the key still down sends nothing new. A payload goes out only when
        // the key state changes, so exactly one is expected.
        MC.tick();
        // The six-flag payload with only the first flag set is forward alone.
        assertEquals(List.of(new ShipControlPayload(true, false, false, false, false, false)),
            sent.subList(before, sent.size()));
        // The server took it from the local player, the driver: the ship sails north.
        double z0 = ship.getZ();
        TestGame.tick(40);
        // North is toward smaller z, so z falling by over half a block in 40 server ticks shows
        // the server obeyed the client's payload.
        assertTrue(ship.getZ() < z0 - 0.5, "moved north: " + (z0 - ship.getZ()));

        // Letting go sends the release; pressing use with empty hands on the ship sends one use, held or not.
        MC.options.keyUp.setDown(false);
        MC.options.keyUse.setDown(true);
        MC.tick();
        // Use stays down for two ticks, yet only one empty-hand use is expected, so a held key
        // does not repeat it.
        MC.tick();
        MC.options.keyUse.setDown(false);
        // The sublist starts after the forward payload: first comes the all-false release, then
        // the single use.
        assertEquals(List.of(new ShipControlPayload(false, false, false, false, false, false),
            new ShipEmptyHandUsePayload()), sent.subList(before + 1, sent.size()));
    }

    @Test
    void holdingTheZoomOutKeyMovesTheThirdPersonCameraOutByTheZoomMultiplier() {
        KeyMapping.set(266, true); // page up, the zoom-out key
        // Ten ticks of the key held bring the multiplier to 1.5.
        for (int i = 0; i < 10; i++) MC.tick();
        KeyMapping.set(266, false);
        try {
            assertEquals(1.5f, ClientZoomState.getMultiplier(), 1e-4f);
            // The game's default third-person distance is 4 blocks.
            assertEquals(4.0f * 1.5f, MC.gameRenderer.getMainCamera().getMaxZoom(4.0f), 1e-4f);
        } finally {
            // The multiplier lives in ClientZoomState, shared by every test, so it is reset even
            // when an assert fails.
            ClientZoomState.reset();
        }
    }

    @Test
    void laterShipChangesAndDeckNudgesReachTheClient() {
        ShipEntity ship = TestGame.assemble(TestGame.hull(44000, 0), TestGame.join("skipper44", 44000.5, 64, 1.5));
        ShipEntity copy = onClient(ship);

        // A block changed on the server ship changes at the same index on the client's.
        ship.updateStoredBlockState(ship.getShipBlocks().get(5).relativePos(), Blocks.STONE.defaultBlockState());
        assertEquals(Blocks.STONE, copy.getShipBlocks().get(5).blockState().getBlock());
        assertEquals(1, copy.getClientBlockStateVersion());
        // An index the client ship doesn't have is ignored.
        ServerPlayNetworking.send(LOCAL, new ShipBlockStateUpdatePayload(ship.getId(), 17, 1));
        // The version stays at 1, so a rejected update leaves the counter untouched too.
        assertEquals(1, copy.getClientBlockStateVersion());

        // A deck nudge moves and turns the local player at once, with no interpolation.
        Vec3 at = MC.player.position();
        float yaw = MC.player.getYRot();
        // The payload's first three numbers are the offset (0.25, 0, -0.5) and the fourth is a yaw
        // change of 10 degrees, as the asserts below confirm.
        ServerPlayNetworking.send(LOCAL, new DeckWalkerNudgePayload(0.25, 0.0, -0.5, 10f, false));
        assertEquals(at.add(0.25, 0, -0.5), MC.player.position());
        // The previous-tick z equals the current z. With nothing to blend between, the frame draws
        // the nudged spot at once instead of sliding to it.
        assertEquals(MC.player.getZ(), MC.player.zo);
        assertEquals(yaw + 10f, MC.player.getYRot(), 1e-4);
    }

    @Test
    void aCannonballFiredNearThePlayerWhooshesOnce() {
        // A loaded cannon 10 blocks east of the player and 20 up fires on the server; tracking copies the ball here.
        BlockPos pos = BlockPos.containing(MC.player.position().add(10, 20, 0));
        TestGame.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        TestGame.level().setBlockAndUpdate(pos, MagicDriveMod.CANNON_BLOCK.defaultBlockState().setValue(CannonBlock.FACING, Direction.SOUTH));
        CannonBlockEntity cannon = (CannonBlockEntity) TestGame.level().getBlockEntity(pos);
        // Three gunpowder and one cannonball load it. tryFire is called with no player and must
        // report a shot.
        cannon.setItem(CannonBlockEntity.SLOT_GUNPOWDER, new ItemStack(Items.GUNPOWDER, 3));
        cannon.setItem(CannonBlockEntity.SLOT_CANNONBALL, new ItemStack(MagicDriveMod.CANNONBALL_ITEM));
        assertTrue(cannon.tryFire(TestGame.level(), pos, TestGame.level().getBlockState(pos), null));
        // The fired ball is looked up within five blocks of the cannon so that its id can be found
        // on the client later.
        CannonballEntity ball = TestGame.level().getEntitiesOfClass(CannonballEntity.class, new AABB(pos).inflate(5)).get(0);
        // One client tick lets the tracked ball arrive and start its whoosh.
        MC.tick();
        assertEquals(1, whooshes());
        // The whoosh fades out by itself; the same ball, still flying, gets no second one.
        for (int i = 0; i < 20; i++) {
            TestGame.tick(1);
            MC.tick();
        }
        // The ball still exists on the client, so the zero count below comes from the sound
        // ending, not from the ball being gone.
        assertFalse(MC.level.getEntity(ball.getId()).isRemoved());
        assertEquals(0, whooshes());
    }

    private static long whooshes() {
        // Counts every playing whoosh, whichever ball it belongs to.
        return MC.getSoundManager().getPlaying().stream().filter(CannonballWhooshSound.class::isInstance).count();
    }

    @Test
    void theBinnacleNeedleKeepsPointingNorthAsTheShipTurns() {
        BlockPos drive = TestGame.hull(45000, 0);
        // The binnacle sits east of the drive, inside the hull, so it sails with the ship.
        TestGame.level().setBlockAndUpdate(drive.east(), MagicDriveMod.BINNACLE_BLOCK.defaultBlockState());
        ShipEntity copy = onClient(sailedShip(drive));
        // Two client ticks let the copy catch up with the server ship's turned heading.
        MC.tick();
        MC.tick();

        ShipEntityRenderer.ShipRenderState state = (ShipEntityRenderer.ShipRenderState)
            MC.getEntityRenderDispatcher().extractEntity(copy, 1f);
        // Partial tick 1 gives the latest heading. A change below -30 degrees shows the ship
        // turned well to port.
        assertTrue(state.headingDelta < -30f, "turned: " + state.headingDelta);
        SubmitNodeRecorder frame = new SubmitNodeRecorder();
        MC.getEntityRenderDispatcher().submit(state, new PoseStack(), frame, new CameraRenderState());
        // The hull is drawn turned; the needle's two arms (the binnacle's block models) still lie north-south.
        Vector3f hullNorth = frame.submissions().get(0).pose().transformDirection(new Vector3f(0, 0, 1));
        assertTrue(Math.abs(hullNorth.x) > 0.5f, "hull turned: " + hullNorth);
        List<SubmitNodeRecorder.Submission> arms = frame.submissions().stream()
            .filter(sub -> sub.kind().equals("block_model")).toList();
        assertEquals(2, arms.size());
        for (SubmitNodeRecorder.Submission arm : arms) {
            Vector3f along = arm.pose().transformDirection(new Vector3f(0, 0, 1));
            // Each arm's local +z keeps no x part and a clear z part, so the needle stays on the
            // world's north-south line while the hull turns.
            assertEquals(0f, along.x, 1e-4f);
            assertTrue(along.z > 0.2f, "north-south: " + along);
        }
    }

    @Test
    void aSailingShipPlaysOneMovingSoundThatEndsWhenTheShipLeaves() {
        ShipEntity ship = sailedShip(TestGame.hull(46000, 0));
        ShipEntity copy = onClient(ship);
        // Five client ticks let the moving sound start for the sailing copy.
        for (int i = 0; i < 5; i++) MC.tick();
        assertEquals(1, movingSounds(copy));

        // The server ship is removed; so is its client copy.
        ship.discard();
        // One server tick ends the tracking, then two client ticks remove the copy and let its
        // sound stop.
        TestGame.tick(1);
        MC.tick();
        MC.tick();
        // The copy's last x is still readable after removal and locates where its sound was.
        assertEquals(0, movingSounds(copy));
    }

    /** Ship moving sounds playing at the ship (a sound follows its ship). */
    private static long movingSounds(ShipEntity ship) {
        // Sounds are matched within 10 blocks of x. Ships from other tests sail at least a
        // thousand blocks away, so their sounds are not counted.
        return MC.getSoundManager().getPlaying().stream()
            .filter(sound -> sound instanceof ShipMovingSound && Math.abs(sound.getX() - ship.getX()) < 10).count();
    }

    @Test
    void usingACannonOpensTheCannonScreenOnItsMenu() {
        // The stone below gives the cannon a block to stand on.
        BlockPos pos = new BlockPos(43000, 81, 0);
        TestGame.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        TestGame.level().setBlockAndUpdate(pos, MagicDriveMod.CANNON_BLOCK.defaultBlockState());
        // LOCAL stands one and a half blocks north of the cannon, the side the hit below names as
        // its face.
        LOCAL.setPos(43000.5, 81, -1.5);
        // Used on the server. The menu opening there must reach the client and open the screen.
        TestGame.level().getBlockState(pos).useWithoutItem(TestGame.level(), LOCAL,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));

        CannonScreen screen = assertInstanceOf(CannonScreen.class, MC.screen);
        CannonScreenHandler menu = screen.getMenu();
        // Equal container ids show that the client screen is bound to the menu the server opened.
        assertEquals(LOCAL.containerMenu.containerId, menu.containerId);
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(427, 240);
        screen.render(gui, 0, 0, 0f);
        // Panel edge and body, then a rim and a well for each of the 2 cannon and 36 inventory slots.
        assertEquals(2 + 2 * 38, gui.fills().size());
        // The panel is 176 wide and 166 tall, centred on 427 by 240: (427 - 176) / 2 rounds to 125
        // and (240 - 166) / 2 = 37, giving corners 125,37 and 301,203.
        assertEquals(new GuiGraphicsExtractor.Fill(125, 37, 301, 203, 0xFF555555), gui.fills().get(0));
    }
}
