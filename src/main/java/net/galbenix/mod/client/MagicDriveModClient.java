package net.galbenix.mod.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.client.render.BinnacleBlockEntityRenderer;
import net.galbenix.mod.client.render.CannonballEntityRenderer;
import net.galbenix.mod.client.render.FlagBodyEntityRenderer;
import net.galbenix.mod.client.render.GhastDriveBodyEntityRenderer;
import net.galbenix.mod.client.render.ShipEntityRenderer;
import net.galbenix.mod.client.screen.CannonScreen;
import net.galbenix.mod.client.sound.CannonballWhooshSound;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.LeashSnapPayload;
import net.galbenix.mod.network.PassengerOffsetPayload;
import net.galbenix.mod.network.ShipBlockStateUpdatePayload;
import net.galbenix.mod.network.ShipBlocksPayload;
import net.galbenix.mod.network.ShipControlPayload;

public class MagicDriveModClient implements ClientModInitializer {
    private boolean lastForward, lastBackward, lastLeft, lastRight, lastAscend, lastDescend;
    private boolean lastUseKeyPressed; // for detecting right-click press
    private final Set<Integer> activeShipSounds = new HashSet<>();
    // Track active sound instances by ship entity ID
    private final java.util.Map<Integer, net.galbenix.mod.client.sound.ShipMovingSound> shipSounds = new java.util.HashMap<>();
    // Previous Y sample per blimp, used to detect a blimp that only moves vertically
    // so its moving sound still starts.
    private final java.util.Map<Integer, Double> blimpPrevY = new java.util.HashMap<>();
    // Ids of ships whose block list has arrived on this client (added on
    // ShipBlocksPayload, pruned in the tick loop once the entity is gone). Lets the
    // tick loop look up ships by id instead of iterating every entity.
    private final java.util.Set<Integer> knownShipIds = new java.util.HashSet<>();
    // Ship AABBs to mark dirty again for a few ticks after a block list arrives.
    // Holds [minX,minY,minZ,maxX,maxY,maxZ, ticksLeft].
    private static final List<int[]> pendingHullReMesh = new ArrayList<>();
    // Cannonballs that already got a whoosh sound (weak keys, so dead balls drop out).
    private final Map<Entity, Object> whooshedBalls = new WeakHashMap<>();

    @Override
    public void onInitializeClient() {
        // Lets shared entity code look up the local player's id; -1 when there is
        // no local player.
        net.galbenix.mod.entity.ShipEntity.localPlayerIdSupplier = () -> {
            Minecraft mc = Minecraft.getInstance();
            return mc.player == null ? -1 : mc.player.getId();
        };

        // Evict a ship's render cache when it leaves this client's world.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof ShipEntity ship) {
                net.galbenix.mod.client.render.ShipRenderCacheStore.dispose(ship);
            }
        });

        // Clear the map render-state and flag pattern caches on disconnect.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            net.galbenix.mod.client.render.ShipEntityRenderer.clearMapRenderStateCache();
            net.galbenix.mod.client.render.FlagBodyEntityRenderer.clearPatternCache();
        });

        // Drop the flag pattern cache whenever client resources are reloaded.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        // This id names the reload listener to Fabric. It must stay unique among
                        // client reload listeners.
                        return Identifier.fromNamespaceAndPath("magicdrive", "flag_pattern_cache_clear");
                    }
                    @Override
                    public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager manager) {
                        net.galbenix.mod.client.render.FlagBodyEntityRenderer.clearPatternCache();
                    }
                });

        // Register entity renderers
        EntityRendererRegistry.register(MagicDriveMod.SHIP_ENTITY_TYPE, ShipEntityRenderer::new);
        // Blimp reuses the ship renderer under its own entity type.
        EntityRendererRegistry.register(MagicDriveMod.BLIMP_ENTITY_TYPE, ShipEntityRenderer::new);
        EntityRendererRegistry.register(MagicDriveMod.GHAST_DRIVE_BODY_ENTITY_TYPE,
                GhastDriveBodyEntityRenderer::new);
        EntityRendererRegistry.register(MagicDriveMod.FLAG_BODY_ENTITY_TYPE,
                FlagBodyEntityRenderer::new);
        EntityRendererRegistry.register(MagicDriveMod.CANNONBALL_ENTITY_TYPE,
                CannonballEntityRenderer::new);

        // Register the cannon GUI against its menu type.
        MenuScreens.register(MagicDriveMod.CANNON_SCREEN_HANDLER_TYPE, CannonScreen::new);

        // Binnacle block entity renderer.
        BlockEntityRenderers.register(MagicDriveMod.BINNACLE_BLOCK_ENTITY,
                BinnacleBlockEntityRenderer::new);

        // Sail tint follows the block's dye color.
        BlockColorRegistry.register(
                List.of(new BlockTintSource() {
                    @Override
                    public int color(BlockState state) {
                        // The tint depends only on the COLOR property. relevantProperties below
                        // must list it so tint caching follows color changes.
                        return state.getValue(SailBlock.COLOR).getTextureDiffuseColor();
                    }

                    @Override
                    public java.util.Set<net.minecraft.world.level.block.state.properties.Property<?>> relevantProperties() {
                        return java.util.Set.of(SailBlock.COLOR);
                    }
                }),
                MagicDriveMod.SAIL_BLOCK);

        // Fixed ARGB tints for the nether sail, crimson sail and ghast drive block.
        BlockColorRegistry.register(
                List.of((BlockTintSource) state -> -12941960),
                MagicDriveMod.NETHER_SAIL_BLOCK);
        BlockColorRegistry.register(
                List.of((BlockTintSource) state -> -7594466),
                MagicDriveMod.CRIMSON_SAIL_BLOCK);
        BlockColorRegistry.register(
                List.of((BlockTintSource) state -> -6102045),
                MagicDriveMod.GHAST_DRIVE_BLOCK);

        // Register the engage readout HUD.
        EngageReadoutHud.register();

        // Server → client: ship blocks, collision box, mode, fluid surface and
        // captured paintings / item frames / leash pairs.
        ClientPlayNetworking.registerGlobalReceiver(ShipBlocksPayload.ID, (payload, context) -> {
            Minecraft client = context.client();
            // Payload callbacks run off the client thread. Level and entity access is deferred
            // onto it here, and the level may be gone by then.
            client.execute(() -> {
                if (client.level == null) return;
                Entity entity = client.level.getEntity(payload.entityId());
                if (entity instanceof ShipEntity ship) {
                    java.util.List<net.galbenix.mod.ship.StoredBlock> blocks =
                            payload.extractBlocks();
                    ship.setShipBlocksClient(blocks, payload.extractCollisionBox(),
                            payload.extractShipMode(), payload.extractFluidSurfaceY());
                    ship.setCapturedPaintings(payload.extractPaintings());
                    // Item frame data needs the connection's registry access. getConnection() is
                    // read after the null-level check, inside the client thread.
                    net.minecraft.core.RegistryAccess.Frozen regAccess =
                            client.getConnection().registryAccess();
                    ship.setCapturedItemFrames(payload.extractItemFrames(regAccess));
                    ship.setLeashRenderPairs(payload.extractLeashPairs());

                    // Track this ship so the tick loop can find it by id.
                    knownShipIds.add(payload.entityId());

                    // Mark the ship's padded world-space AABB dirty now, and queue it
                    // to be marked again every 8 ticks for 40 ticks.
                    if (client.levelRenderer != null && !blocks.isEmpty()) {
                        net.minecraft.core.BlockPos origin = ship.blockPosition();
                        // Sentinels: the first block always replaces all six values.
                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
                        for (net.galbenix.mod.ship.StoredBlock sb : blocks) {
                            net.minecraft.core.BlockPos rp = sb.relativePos();
                            if (rp.getX() < minX) minX = rp.getX();
                            if (rp.getY() < minY) minY = rp.getY();
                            if (rp.getZ() < minZ) minZ = rp.getZ();
                            if (rp.getX() > maxX) maxX = rp.getX();
                            if (rp.getY() > maxY) maxY = rp.getY();
                            if (rp.getZ() > maxZ) maxZ = rp.getZ();
                        }
                        // Relative extents become world coordinates, widened by 8 on every side.
                        // Example: origin x=100, relative x from -3 to 5 gives a dirty range of
                        // 89..113.
                        final int HULL_RELIGHT_PAD = 8;
                        minX = origin.getX() + minX - HULL_RELIGHT_PAD;
                        minY = origin.getY() + minY - HULL_RELIGHT_PAD;
                        minZ = origin.getZ() + minZ - HULL_RELIGHT_PAD;
                        maxX = origin.getX() + maxX + HULL_RELIGHT_PAD;
                        maxY = origin.getY() + maxY + HULL_RELIGHT_PAD;
                        maxZ = origin.getZ() + maxZ + HULL_RELIGHT_PAD;
                        client.levelExtractor.setBlocksDirty(minX, minY, minZ, maxX, maxY, maxZ);
                        // Slot 6 is the countdown read by the tick loop. The array must keep
                        // exactly seven ints in this order.
                        pendingHullReMesh.add(
                                new int[]{minX, minY, minZ, maxX, maxY, maxZ, 40});
                    }
                }
            });
        });

        // Server → client: a lead snapped; drop the matching leash render pair.
        ClientPlayNetworking.registerGlobalReceiver(LeashSnapPayload.ID,
                (payload, context) -> {
                    Minecraft client = context.client();
                    client.execute(() -> {
                        if (client.level == null) return;
                        Entity e = client.level.getEntity(payload.shipEntityId());
                        if (e instanceof ShipEntity ship) {
                            ship.removeLeashRenderPair(payload.mobEntityId());
                        }
                    });
                });
        // Server → client: a single stored block's state id changed; update it in place.
        ClientPlayNetworking.registerGlobalReceiver(ShipBlockStateUpdatePayload.ID,
            (payload, context) -> {
                Minecraft client = context.client();
                client.execute(() -> {
                    if (client.level == null) return;
                    Entity e = client.level.getEntity(payload.shipEntityId());
                    if (e instanceof ShipEntity ship) {
                        // The block state arrives as a numeric id and is mapped back through the
                        // block-state id registry.
                        ship.updateStoredBlockStateClient(
                                payload.blockIndex(),
                                net.minecraft.world.level.block.Block.stateById(
                                        payload.blockStateId()));
                    }
                });
            });

        // Server → client: a passenger's standing offset on a ship.
        ClientPlayNetworking.registerGlobalReceiver(PassengerOffsetPayload.ID,
            (payload, context) -> {
                Minecraft client = context.client();
                client.execute(() -> {
                    if (client.level == null) return;
                    Entity entity = client.level.getEntity(payload.shipEntityId());
                    if (entity instanceof ShipEntity ship) {
                        // The offset is rebuilt from three separate doubles into a Vec3 keyed by
                        // the passenger's entity id.
                        ship.setPassengerOffsetClient(payload.passengerEntityId(),
                                new net.minecraft.world.phys.Vec3(
                                        payload.offsetX(), payload.offsetY(), payload.offsetZ()));
                    }
                });
            });

        // Client end of the deck-walker nudge.
        DeckWalkerNudgeQueue.register();

        // Toggle the ship and pilot motion loggers together. Default F9 (298).
        KeyMapping motionLogKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.motion_log",
                        298,
                        KeyMapping.Category.MISC
                ));

        // Toggle ShipSubmitTarget.USE_MOVING_BLOCK (render path A/B). Default F6 (295).
        KeyMapping renderPathKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.render_path_toggle",
                        295,
                        KeyMapping.Category.MISC
                ));

        // Toggle ShipAoBakeSpike.ENABLED.
        KeyMapping aoBakeKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.ao_bake_toggle",
                        296,                  // GLFW_KEY_F7
                        KeyMapping.Category.MISC
                ));

        // Blimp descend key, read while riding a ship.
        KeyMapping blimpDescendKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.blimp_descend",
                        341,                  // GLFW_KEY_LEFT_CONTROL
                        KeyMapping.Category.MOVEMENT
                ));

        // Camera-zoom keybinds. Hold zoom_out / zoom_in to adjust the zoom
        // gradually, tap zoom_reset to snap back. The tick below treats `isDown()`
        // on the held pair as a continuous adjust and `consumeClick()` on reset
        // as a single-fire snap.
        KeyMapping zoomOutKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.camera_zoom_out",
                        266,                  // GLFW_KEY_PAGE_UP
                        KeyMapping.Category.MISC
                ));
        KeyMapping zoomInKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.camera_zoom_in",
                        267,                  // GLFW_KEY_PAGE_DOWN
                        KeyMapping.Category.MISC
                ));
        KeyMapping zoomResetKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.magicdrive.camera_zoom_reset",
                        268,                  // GLFW_KEY_HOME
                        KeyMapping.Category.MISC
                ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Motion log toggle — handled regardless of whether the player is piloting.
            if (motionLogKey.consumeClick()) {
                // Both loggers are flipped together, but the overlay reports only
                // ShipMotionLogger's state.
                net.galbenix.mod.client.debug.ShipMotionLogger.toggle();
                net.galbenix.mod.client.debug.PilotMotionLogger.toggle();
                if (client.player != null) {
                    client.player.sendOverlayMessage(
                            Component.literal("Motion logs: "
                                    + (net.galbenix.mod.client.debug.ShipMotionLogger.isEnabled()
                                        ? "ON (ship_motion.csv + pilot_motion.csv)"
                                        : "OFF")));
                }
            }
            // Pilot logger tick runs every client tick.
            net.galbenix.mod.client.debug.PilotMotionLogger.tick();
            // Age and drain the pending hull AABBs queued by the ShipBlocksPayload
            // receiver: mark dirty every 8 ticks until the countdown runs out.
            if (!pendingHullReMesh.isEmpty() && client.levelRenderer != null) {
                // Only the client thread touches this list: the receiver's work runs inside
                // client.execute, and this tick runs there too. That is why the plain ArrayList
                // needs no locking.
                java.util.Iterator<int[]> it = pendingHullReMesh.iterator();
                while (it.hasNext()) {
                    int[] r = it.next();
                    // Five more marks come after the one in the receiver. A new entry starts at
                    // 40, so the countdown hits a multiple of 8 at 40, 32, 24, 16 and 8. The first
                    // of these lands on the very next tick, then one every 8 ticks.
                    if ((r[6] % 8) == 0) {
                        client.levelExtractor.setBlocksDirty(
                                r[0], r[1], r[2], r[3], r[4], r[5]);
                    }
                    // Decrement comes after the check, so an entry lives 40 ticks. At 1 it drops
                    // to 0 and is removed without another mark.
                    if (--r[6] <= 0) it.remove();
                }
            }
            // Renderer A/B toggle — independent of pilot gating.
            if (renderPathKey.consumeClick()) {
                // Flips a static field, so the change holds for every ship until the key is
                // pressed again.
                boolean next = !net.galbenix.mod.client.render.ShipSubmitTarget.USE_MOVING_BLOCK;
                net.galbenix.mod.client.render.ShipSubmitTarget.USE_MOVING_BLOCK = next;
                if (client.player != null) {
                    client.player.sendOverlayMessage(
                            Component.literal("Ship render path: " + (next
                                    ? "A — submitMovingBlock (vanilla world light)"
                                    : "B — submitBlockModel (mod internal light)")));
                }
            }
            if (aoBakeKey.consumeClick()) {
                boolean next = !net.galbenix.mod.client.render.mesh.ShipAoBakeSpike.ENABLED;
                net.galbenix.mod.client.render.mesh.ShipAoBakeSpike.ENABLED = next;
                if (client.player != null) {
                    client.player.sendOverlayMessage(
                            Component.literal("SOLID AO bake spike: " + (next ? "ON" : "OFF")));
                }
            }
            // Camera zoom polling — independent of pilot gating.
            boolean zoomChanged = false;
            // isDown is polled once per tick, so holding the key calls stepOut about 20 times per
            // second and sends an overlay message each tick.
            if (zoomOutKey.isDown()) {
                ClientZoomState.stepOut();
                zoomChanged = true;
            }
            if (zoomInKey.isDown()) {
                ClientZoomState.stepIn();
                zoomChanged = true;
            }
            // while, not if: every click queued since the last tick is consumed. Otherwise
            // leftover clicks would fire resets on later ticks.
            while (zoomResetKey.consumeClick()) {
                ClientZoomState.reset();
                zoomChanged = true;
            }
            // Only one overlay per tick, even when both zoom keys and reset are active together.
            // It shows the multiplier after all changes were applied.
            if (zoomChanged && client.player != null) {
                client.player.sendOverlayMessage(
                        Component.literal(String.format("Zoom %.2fx",
                                ClientZoomState.getMultiplier())));
            }

            // Send ship controls while riding a ship, only when the input state changes.
            if (client.player != null && client.player.getVehicle() instanceof ShipEntity) {
                // isDown is hold-semantic — true only while the key is physically held.
                net.minecraft.client.Options options = client.options;
                boolean forward  = options.keyUp.isDown();
                boolean backward = options.keyDown.isDown();
                boolean left     = options.keyLeft.isDown();
                boolean right    = options.keyRight.isDown();
                boolean ascend   = options.keyJump.isDown();
                boolean descend  = blimpDescendKey.isDown();

                // A packet is sent only on a change in any of the six inputs, not every tick. The
                // last* fields must be updated before sending so the same state is not resent.
                if (forward != lastForward || backward != lastBackward || left != lastLeft || right != lastRight || ascend != lastAscend || descend != lastDescend) {
                    lastForward = forward;
                    lastBackward = backward;
                    lastLeft = left;
                    lastRight = right;
                    lastAscend = ascend;
                    lastDescend = descend;
                    ClientPlayNetworking.send(new ShipControlPayload(forward, backward, left, right, ascend, descend));
                }
            } else {
                // Reset state when not riding a ship
                lastForward = lastBackward = lastLeft = lastRight = lastAscend = lastDescend = false;
            }

            // Empty-hand use-key press while riding or standing on a ship.
            if (client.player != null && client.options != null) {
                boolean useKeyPressed = client.options.keyUse.isDown();
                // Edge detection on the use key. lastUseKeyPressed is updated every tick, even off
                // a ship, so a key held while walking onto a ship does not fire. The key must be
                // released and pressed again.
                if (useKeyPressed && !lastUseKeyPressed) {
                    // "Press" transition (was up last tick, down now).
                    boolean emptyHanded = client.player.getMainHandItem().isEmpty()
                            && client.player.getOffhandItem().isEmpty();
                    // Send if riding a ship or standing on/near one
                    if (emptyHanded && isOnShip(client)) {
                        net.minecraft.network.protocol.common.custom.CustomPacketPayload payload = new net.galbenix.mod.network.ShipEmptyHandUsePayload();
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(payload);
                    }
                }
                lastUseKeyPressed = useKeyPressed;
            }

            // Start a whoosh sound once for each cannonball within 96 blocks.
            if (client.level != null && client.player != null) {
                // 96 is an inflate on every side, so the search box is 192 blocks wide around the
                // player's box, not a sphere.
                for (CannonballEntity ball : client.level.getEntitiesOfClass(CannonballEntity.class,
                        client.player.getBoundingBox().inflate(96.0), b -> true)) {
                    // A WeakHashMap put returns null only on the first insertion for a ball, so
                    // each cannonball gets exactly one whoosh. Balls already tracked keep their
                    // entry until collected.
                    if (whooshedBalls.put(ball, Boolean.TRUE) == null) {
                        client.getSoundManager().play(new CannonballWhooshSound(ball));
                    }
                }
            }

            // Drive the ShipMovingSound and wake effects for every known ship.
            if (client.level != null && !knownShipIds.isEmpty()) {
                // Prune finished ship sounds
                shipSounds.entrySet().removeIf(e -> {
                    net.galbenix.mod.client.sound.ShipMovingSound s = e.getValue();
                    if (s.isStopped()) {
                        activeShipSounds.remove(e.getKey());
                        return true;
                    }
                    return false;
                });

                // The set is allocated only once a blimp is seen. Ticks with only ships allocate
                // nothing.
                Set<Integer> seenBlimps = null;   // lazily populated only while blimps exist
                java.util.Iterator<Integer> it = knownShipIds.iterator();
                while (it.hasNext()) {
                    int id = it.next();
                    Entity shipEnt = client.level.getEntity(id);
                    // Entities that are gone or no longer ships are dropped from the id set. Their
                    // prev-Y sample goes too, so a reused id starts with no sample.
                    if (!(shipEnt instanceof ShipEntity ship)) {
                        // Ship is no longer in this client's world — stop tracking it.
                        it.remove();
                        blimpPrevY.remove(id);
                        continue;
                    }
                    net.galbenix.mod.client.render.ShipWakeEffects.tick(client, ship);
                    // isMoving() does not cover a blimp that only rises or descends,
                    // so detect vertical motion via a per-ship prev-Y sample.
                    boolean blimp = ship instanceof net.galbenix.mod.entity.BlimpEntity;
                    boolean climbing = false;
                    if (blimp) {
                        if (seenBlimps == null) seenBlimps = new java.util.HashSet<>();
                        seenBlimps.add(id);
                        // put returns the previous sample and stores the new one in one step. On a
                        // blimp's first tick prevY is null, so climbing stays false.
                        Double prevY = blimpPrevY.put(id, ship.getY());
                        // 0.005 blocks per tick is 0.1 blocks per second at 20 ticks per second.
                        // Slower vertical drift does not start a sound.
                        climbing = prevY != null
                                && Math.abs(ship.getY() - prevY) > 0.005;
                    }
                    // At most one moving sound per ship. A new one starts only after the previous
                    // one has stopped and been pruned.
                    if ((!ship.isMoving() && !climbing) || activeShipSounds.contains(id)) continue;
                    net.galbenix.mod.client.sound.ShipMovingSound sound =
                            new net.galbenix.mod.client.sound.ShipMovingSound(ship);
                    client.getSoundManager().play(sound);
                    shipSounds.put(id, sound);
                    activeShipSounds.add(id);
                }
                // Drop prev-Y samples of blimps that were not seen this tick.
                if (seenBlimps != null) blimpPrevY.keySet().retainAll(seenBlimps);
                else blimpPrevY.clear();
            }
        });
    }

    /**
     * True if the local player is riding a ShipEntity, or is inside or within
     * 1.5 blocks of the bounding box of any known ShipEntity.
     */
    private boolean isOnShip(Minecraft client) {
        // Both a player and a level are needed. Without either, the player cannot be on a ship.
        if (client.player == null || client.level == null) return false;
        // Fast exit: already riding a ship.
        if (client.player.getVehicle() instanceof ShipEntity) return true;

        // No known ships on this client → nothing to stand near.
        if (knownShipIds.isEmpty()) return false;

        // Near-ship criterion: player position is inside the ship's AABB inflated by 1.5.
        for (Integer id : knownShipIds) {
            Entity e = client.level.getEntity(id);
            if (!(e instanceof ShipEntity ship)) continue;
            net.minecraft.world.phys.AABB box = ship.getBoundingBox();
            // Only the player's feet position is tested, against the ship's current entity
            // bounding box widened by 1.5 blocks on every side.
            if (box.inflate(1.5).contains(client.player.position())) return true;
        }
        return false;
    }

}
