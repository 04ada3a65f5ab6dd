/*
 * Draws an assembled ship entity from the list of blocks it stores. extractRenderState copies the
 * entity's pose, wind, sail and decoration data into a ShipRenderState. It fetches a per-entity
 * cache entry from ShipRenderCacheStore, which holds the block view and the baked layers, and
 * rebuilds that entry only when the block count or block-state version changes. submit then
 * rotates the pose stack by the heading change since assembly and sends the baked layers. It then
 * loops over the outer-hull cells, giving sails a deployment and billow state that depends on wind
 * and speed. Paintings, item frames, block entities, flags and leash knots are drawn last, inside
 * the same rotated pose. A static map render-state cache is shared by all renderer instances and
 * throttled by wall-clock time.
 */
package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BlockStateDefinitions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.BalloonFoot;
import net.galbenix.mod.block.FlagBlockEntity;
import net.galbenix.mod.block.MagicDriveBlock;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.client.debug.ShipMotionLogger;
import net.galbenix.mod.client.render.mesh.BakedSolidMesh;
import net.galbenix.mod.client.render.mesh.ShipAoBakeSpike;
import net.galbenix.mod.client.render.mesh.ShipFrameContext;
import net.galbenix.mod.client.render.mesh.ShipMeshCache;
import net.galbenix.mod.client.render.mesh.ShipRenderLayer;
import net.galbenix.mod.client.render.mesh.ShipRenderLayers;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Renders a ship entity by drawing its stored blocks with a Y rotation transform,
 * followed by paintings, item frames, block entities, flags and leash knots.
 */
public class ShipEntityRenderer extends EntityRenderer<ShipEntity, ShipEntityRenderer.ShipRenderState> {


    /** Order passed to the batching submit target for the ship's blocks. */
    private static final int BATCH_ORDER = 0;
    /** Unused switch for baking the static layers into mesh caches. */
    private static final boolean BAKE_ENABLED = false;

    /** Per-{@link MapId} render state cache, refreshed at most once per
     * {@link #MAP_REFRESH_INTERVAL_MS}. Cleared via {@link #clearMapRenderStateCache()}. */
    private static final Map<MapId, MapRenderState> MAP_RENDER_STATE_CACHE = new HashMap<>();
    /** Minimum time between refreshes of a cached map render state. */
    private static final long MAP_REFRESH_INTERVAL_MS = 1_000L;

    /**
     * Returns one MapRenderState per map id and reuses the same object, filling it in place. It
     * re-extracts the map's data only when no timestamp exists or at least MAP_REFRESH_INTERVAL_MS
     * has passed. For example, with a last refresh at 5000 ms, a call at 5600 ms reuses the old
     * state, while a call at 6000 ms re-extracts it and stores 6000.
     */
    private static MapRenderState getOrUpdateMapRenderState(
            Minecraft mc, MapId mapId, MapItemSavedData mapState) {
        MapRenderState rs = MAP_RENDER_STATE_CACHE.get(mapId);
        long now = System.currentTimeMillis();
        Long last = MAP_RENDER_STATE_LAST_UPDATE.get(mapId);
        // A null render state or a missing timestamp forces an extract, so a freshly created state
        // is never returned empty.
        if (rs == null || last == null || now - last >= MAP_REFRESH_INTERVAL_MS) {
            if (rs == null) {
                rs = new MapRenderState();
                MAP_RENDER_STATE_CACHE.put(mapId, rs);
            }
            // Extraction writes into the cached object, so earlier callers holding rs also see the
            // refreshed data.
            mc.getMapRenderer().extractRenderState(mapId, mapState, rs);
            MAP_RENDER_STATE_LAST_UPDATE.put(mapId, now);
        }
        return rs;
    }

    /** Drop all cached map render states and their timestamps. */
    public static void clearMapRenderStateCache() {
        // Both maps are cleared together; clearing only one would leave a timestamp without a
        // state, or the reverse, until the next refresh.
        MAP_RENDER_STATE_CACHE.clear();
        MAP_RENDER_STATE_LAST_UPDATE.clear();
    }

    /** Time of the last refresh for each cached map render state. */
    private static final Map<MapId, Long> MAP_RENDER_STATE_LAST_UPDATE = new HashMap<>();

    private static final int HULL_SKY_DIM = 1;

    private final TextureAtlas paintingAtlas;

    private final ItemModelResolver itemModelManager;

    /**
     * Resolves the painting atlas and item model resolver from the provider context, and bakes the
     * two flag models once, so every frame reuses the same ModelPart trees.
     */
    public ShipEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.paintingAtlas = ctx.getAtlas(AtlasIds.PAINTINGS);
        this.itemModelManager = ctx.getItemModelResolver();
        this.flagPostModel = new StaticModel(buildFlagPostModel().bakeRoot());
        this.flagClothModel = new StaticModel(buildFlagClothModel().bakeRoot());
    }

    @Override
    public ShipRenderState createRenderState() {
        return new ShipRenderState();
    }

    /**
     * Combines the ship view's light with the real world's light at the cell's world position.
     * Block light takes the brighter of the two and sky light the darker, minus one. For example,
     * world (block 3, sky 15) and ship (block 10, sky 12) give block 10 and sky 11. It returns 0
     * when the moving-block path is active, and returns the ship light alone when no client level
     * is loaded.
     */
    private static int hybridHullLight(ShipBlockRenderView shipView, BlockPos relPos, BlockPos worldPos) {
        if (ShipSubmitTarget.USE_MOVING_BLOCK) return 0;
        int shipLight = ShipBlockRenderView.getLightCoords(shipView, relPos);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return shipLight;
        int worldLight = ShipBlockRenderView.getLightCoords(level, worldPos);
        int block = Math.max(LightCoordsUtil.block(worldLight), LightCoordsUtil.block(shipLight));
        int sky = Math.min(LightCoordsUtil.sky(worldLight), LightCoordsUtil.sky(shipLight));
        // Math.max keeps the dimmed value from going below zero when both sky values are already
        // 0.
        sky = Math.max(0, sky - 1); // dim sky light by one level
        return LightCoordsUtil.pack(block, sky);
    }

    /**
     * Runs once per frame before submit and copies everything submit needs into the state, so
     * submit never touches the entity. It also builds leash states, resolves item models for the
     * item frames, and refreshes the cached block view and baked layers for this entity.
     */
    @Override
    public void extractRenderState(ShipEntity entity, ShipRenderState state, float tickDelta) {
        super.extractRenderState(entity, state, tickDelta);
        state.shipBlocks = entity.getShipBlocks();
        // Pose data passed through to the motion logger.
        state.absoluteYaw = entity.getYRot();
        state.syncedSpeed = entity.getSyncedSpeed();
        state.syncedHeading = entity.getSyncedHeading();
        state.renderTickDelta = tickDelta;
        state.clientAge = entity.tickCount;
        // Pass paintings and item frames to queue for rendering on top
        state.paintings = entity.getCapturedPaintings();
        state.itemFrames = entity.getCapturedItemFrames();
        // Each pair is {@code [entityId, fenceRelX, fenceRelY, fenceRelZ]}.
        state.leashPairs = entity.getLeashRenderPairs();
        // Build leash states from the ship-local fence to the mob's interpolated position.
        state.leashStates = null;
        // Leash states stay null unless at least one leashed mob is found in the client level and
        // passes the height check below.
        if (state.leashPairs != null && !state.leashPairs.isEmpty()) {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) {
                ShipEntity.ShipPose pose = entity.currentPose();
                java.util.ArrayList<EntityRenderState.LeashState> leashList = new java.util.ArrayList<>();
                for (int[] pair : state.leashPairs) {
                    int mobId = pair[0];
                    int fx = pair[1], fy = pair[2], fz = pair[3];
                    net.minecraft.world.entity.Entity mob = client.level.getEntity(mobId);
                    if (mob == null) continue;
                    // start = fence anchor, end = mob body at 40% of its height.
                    Vec3 fenceLocal = new Vec3(fx, fy + 0.75, fz);
                    Vec3 fenceOffset = pose.rotateOnly(fenceLocal);
                    Vec3 fenceWorld = pose.toWorld(fenceLocal);
                    Vec3 mobWorld = mob.getPosition(tickDelta).add(0.0, mob.getBbHeight() * 0.4, 0.0);
                    // Leashes whose ends are more than 10 blocks apart vertically are dropped for
                    // this frame.
                    if (Math.abs(fenceWorld.y - mobWorld.y) > 10.0D) continue;
                    EntityRenderState.LeashState ld = new EntityRenderState.LeashState();
                    ld.offset = fenceOffset;
                    ld.start = fenceWorld;
                    ld.end = mobWorld;
                    int mobLight = ShipBlockRenderView.getLightCoords(client.level, mob.blockPosition());
                    ld.startBlockLight = LightCoordsUtil.block(mobLight);
                    ld.startSkyLight = LightCoordsUtil.sky(mobLight);
                    BlockPos fenceBlockPos = BlockPos.containing(fenceWorld);
                    int fenceLight = ShipBlockRenderView.getLightCoords(client.level, fenceBlockPos);
                    ld.endBlockLight = LightCoordsUtil.block(fenceLight);
                    ld.endSkyLight = LightCoordsUtil.sky(fenceLight);
                    ld.slack = true;
                    leashList.add(ld);
                }
                if (!leashList.isEmpty()) state.leashStates = leashList;
            }
        }
        // Resolve each item frame's item model once per extract.
        List<CapturedItemFrame> frames = state.itemFrames;
        if (frames != null && !frames.isEmpty()) {
            // The list of item render states only grows. Entries are matched to frames by index,
            // so an extra entry left from a larger frame list is simply unused.
            while (state.itemFrameRenderStates.size() < frames.size()) {
                state.itemFrameRenderStates.add(new ItemStackRenderState());
            }
            for (int i = 0; i < frames.size(); i++) {
                CapturedItemFrame f = frames.get(i);
                ItemStackRenderState rs = state.itemFrameRenderStates.get(i);
                // Clearing first means a frame whose stack is now empty does not keep the item
                // model from an earlier frame.
                rs.clear();
                if (!f.stack().isEmpty()) {
                    itemModelManager.updateForNonLiving(rs, f.stack(), ItemDisplayContext.FIXED, entity);
                }
            }
        }
        state.collisionBox = entity.getLocalCollisionBox();
        state.isMoving = entity.isMoving();
        state.shipSpeed = entity.getSyncedSpeed();
        state.windDirection = entity.getWindDirection();
        state.windMatters = entity.isWindMatters();
        state.sailStage = entity.getSailStage();
        state.debugRender = entity.isDebugRender();
        // Interpolated heading change since assembly.
        state.headingDelta = entity.getLerpedHeading(tickDelta) - entity.getOriginalHeading();
        state.originalHeading = entity.getOriginalHeading();
        state.entityWorldPos = BlockPos.containing(entity.trackingPosition());

        ClientLevel clientWorld = Minecraft.getInstance().level;
        BlockAndTintGetter world = clientWorld;

        List<StoredBlock> blocks = state.shipBlocks;
        // Without blocks or a client level, every cached field in the state is set to null in the
        // else branch, which makes submit return early.
        if (blocks != null && !blocks.isEmpty() && world != null) {
            ShipRenderCacheStore.Entry cacheEntry = ShipRenderCacheStore.getOrCreate(entity);
            int stateVer = entity.getClientBlockStateVersion();
            // Rebuild the view and drop baked meshes when the block count or block-state version changes.
            if (cacheEntry.view == null
                    || cacheEntry.blocksSize != blocks.size()
                    || cacheEntry.blockStateVersion != stateVer) {
                // LAVA ships pass the fluid surface height relative to the entity's block position.
                boolean lavaAmbient = entity.getShipMode() == ShipMode.LAVA
                        && entity.getAssemblyFluidSurfaceY() != Integer.MIN_VALUE;
                // For example, a fluid surface at Y 62 with the entity in block Y 60 gives
                // relLavaY 2. If the mode is not LAVA, or the surface is the Integer.MIN_VALUE
                // marker, relLavaY is 0.
                int relLavaY = lavaAmbient ? (entity.getAssemblyFluidSurfaceY() - state.entityWorldPos.getY()) : 0;
                cacheEntry.view = new ShipBlockRenderView(blocks, world, state.entityWorldPos,
                        lavaAmbient, relLavaY, clientWorld);
                // The old mesh cache is closed before it is dropped. All baked layers and the sail
                // key are reset so that the new view is baked from scratch.
                if (cacheEntry.meshCache != null) { cacheEntry.meshCache.close(); cacheEntry.meshCache = null; }
                cacheEntry.bakedSolid = null; cacheEntry.bakedCutout = null; cacheEntry.bakedTranslucent = null;
                cacheEntry.aoBakeBuilt = false; cacheEntry.bakedSails = null; cacheEntry.sailKey = null;
                cacheEntry.blocksSize = blocks.size();
                cacheEntry.blockStateVersion = stateVer;
            }

            // Bake the three static layers once per view.
            if (ShipAoBakeSpike.ENABLED && !cacheEntry.aoBakeBuilt) {
                cacheEntry.bakedSolid = ShipAoBakeSpike.bake(cacheEntry.view, blocks,
                        net.minecraft.client.renderer.rendertype.RenderTypes.solidMovingBlock());
                cacheEntry.bakedCutout = ShipAoBakeSpike.bake(cacheEntry.view, blocks,
                        net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock());
                cacheEntry.bakedTranslucent = ShipAoBakeSpike.bake(cacheEntry.view, blocks,
                        net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock());
                cacheEntry.aoBakeBuilt = true;
            }

            // Keep the view's world anchor current every extract.
            cacheEntry.view.setEntityWorldPos(state.entityWorldPos);

            state.shipBlockView = cacheEntry.view;
            state.shipMeshCache = cacheEntry.meshCache;
            state.bakedSolid = cacheEntry.bakedSolid;
            state.bakedCutout = cacheEntry.bakedCutout;
            state.bakedTranslucent = cacheEntry.bakedTranslucent;
            state.renderCacheEntry = cacheEntry;
            // cachedBlocks is the same list as shipBlocks whenever a view exists; renderShipFlags
            // reads it and skips the ship when it is null.
            state.cachedBlocks = blocks;
        } else {
            state.shipBlockView = null;
            state.cachedBlocks = null;
            state.shipMeshCache = null;
            state.bakedSolid = null;
            state.bakedCutout = null;
            state.bakedTranslucent = null;
        }
    }

    /**
     * Sends all ship geometry inside one pushed pose that is rotated by -headingDelta and shifted
     * by -0.5 on X and Z, so each stored relPos can be translated directly. The debug wireframes
     * are drawn after that pose is popped, because they work in unrotated offsets from the entity.
     */
    @Override
    public void submit(ShipRenderState state, PoseStack matrices,
                       SubmitNodeCollector queue, CameraRenderState camera) {
        super.submit(state, matrices, queue, camera);

        List<StoredBlock> blocks = state.shipBlocks;
        // A state without a block view has nothing to draw; this matches the else branch of
        // extractRenderState.
        if (blocks == null || blocks.isEmpty() || state.shipBlockView == null) {
            return;
        }

        ShipMotionLogger.record(state.x, state.y, state.z,
                state.absoluteYaw, state.syncedSpeed, state.syncedHeading,
                state.renderTickDelta, state.clientAge);

        ShipSubmitTarget target = ShipSubmitTarget.of(queue);
        // Most block cells go through this batching target; the decorations below use
        // ShipSubmitTarget.of(queue) directly.
        ShipSubmitTarget batchQueue = target.batching(BATCH_ORDER);
        // Frustum culling is disabled; the per-cell culling branch below never runs.
        Frustum frustum = null;
        float cullYawRad = (float) Math.toRadians(state.headingDelta);
        double cullCos = Math.cos(cullYawRad);
        double cullSin = Math.sin(cullYawRad);
        matrices.pushPose();
        // The rotation is negated relative to headingDelta; renderShipFlags adds headingDelta back
        // to undo it for the flag yaw.
        matrices.mulPose(Axis.YP.rotationDegrees(-state.headingDelta));
        // move block (0,0,0) corner to ship's collision-box origin
        matrices.translate(-0.5, 0.0, -0.5);

        // Submit every baked mesh layer through its backend.
        if (state.shipMeshCache != null && !state.shipMeshCache.isEmpty()) {
            ShipFrameContext frameCtx = new ShipFrameContext(matrices, frustum,
                                                              camera.pos,
                                                              state.renderTickDelta,
                                                              new net.minecraft.world.phys.Vec3(state.x, state.y, state.z),
                                                              state.headingDelta,
                                                              queue);
            // Each mesh cache entry is handed to the cache's single backend with a shared frame
            // context holding the pose, camera, interpolated entity position and heading change.
            for (var entry : state.shipMeshCache.entries()) {
                state.shipMeshCache.backend().submitForFrame(entry.getValue(), frameCtx);
            }
        }

        // Submit the AO-baked static layers (no-ops when a layer is null).
        ShipAoBakeSpike.submitCachedLayer(queue, matrices, state.bakedSolid, net.minecraft.client.renderer.rendertype.RenderTypes.solidMovingBlock());
        ShipAoBakeSpike.submitCachedLayer(queue, matrices, state.bakedCutout, net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock());
        ShipAoBakeSpike.submitCachedLayer(queue, matrices, state.bakedTranslucent, net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock());
        // Sail cells collected for the live sail bake.
        java.util.List<ShipAoBakeSpike.LiveCell> liveSailCells = new java.util.ArrayList<>();

        // Filters run in a fixed order: air, non-hull cells, the debug-mode block filter,
        // synthetic block-entity blocks, then sails. Cells drawn by the mesh cache or the AO-baked
        // layers are skipped after that. Any cell that remains goes through the cached model parts
        // or the plain block path.
        for (StoredBlock stored : blocks) {
            BlockState blockState = stored.blockState();
            if (blockState.isAir()) continue;
            BlockPos relPos = stored.relativePos();
            // Skip cells not on the outer hull.
            if (!state.shipBlockView.isOuterHull(relPos)) continue;
            if (frustum != null) {
                double cellLocalX = relPos.getX(), cellLocalZ = relPos.getZ();
                double rotX = cellLocalX * cullCos + cellLocalZ * cullSin;
                double rotZ = -cellLocalX * cullSin + cellLocalZ * cullCos;
                double cwx = state.x + rotX;
                double cwy = state.y + relPos.getY() + 0.5;
                double cwz = state.z + rotZ;
                if (!frustum.isVisible(new AABB(cwx - 0.75, cwy - 0.75, cwz - 0.75,
                        cwx + 0.75, cwy + 0.75, cwz + 0.75))) continue;
            }
            // Debug-render filter: only drive, balloon and sail blocks are drawn.
            if (state.debugRender) {
                Block b = blockState.getBlock();
                boolean keep = b instanceof MagicDriveBlock
                        || b instanceof BalloonFoot
                        || b instanceof SailBlock;
                if (!keep) continue;
            }
            Block block = blockState.getBlock();
            // These blocks are drawn by renderSyntheticBlockEntities, so drawing them here as well
            // would duplicate them.
            if (ShipBlockRenderView.isSyntheticBlockEntityBlock(blockState)) {
                continue;
            }
            if (block instanceof SailBlock) {
                SailBlock.Billow billow = SailBlock.Billow.NONE;
                // Dead zone: sails hang when the ship heads within 40° of upwind.
                boolean inDeadZone = false;
                if (state.windMatters) {
                    // Converts the wind direction to a Minecraft yaw and then to the upwind yaw.
                    // For example, a windDirection of 90 gives a wind yaw of 180 and an upwind yaw
                    // of 360. A current heading of 10 then wraps to an angle of 10 degrees from
                    // upwind, which is below 40, so the sail hangs.
                    float windMcYaw = 270f - state.windDirection;
                    float upwindYaw = windMcYaw + 180f;
                    float currentHeadingFull = state.originalHeading + state.headingDelta;
                    float angleToUpwind = Math.abs(Mth.wrapDegrees(currentHeadingFull - upwindYaw));
                    inDeadZone = angleToUpwind < 40f;
                }
                // A stationary ship, or one in the dead zone, keeps Billow.NONE, so the sail is
                // drawn without billowing.
                if (state.isMoving && !inDeadZone) {
                    Direction sailFacing = blockState.getValue(SailBlock.FACING);
                    // Ship forward direction from the assembly heading snapped to a quadrant.
                    int headingQuadrant = ((Math.round(state.originalHeading / 90f) % 4) + 4) % 4;
                    Direction shipForward = switch (headingQuadrant) {
                        case 0 -> Direction.SOUTH;
                        case 1 -> Direction.WEST;
                        case 2 -> Direction.NORTH;
                        case 3 -> Direction.EAST;
                        default -> Direction.SOUTH;
                    };
                    // A sail facing along the ship's forward axis counts as a square rig; a sail
                    // facing across it is handled as fore-and-aft.
                    boolean squareRig = sailFacing.getAxis() == shipForward.getAxis();

                    if (squareRig) {
                        boolean movingForward = state.shipSpeed > 0f;
                        boolean sailFacesForward = sailFacing == shipForward;
                        // The billow is FORE when the direction of motion matches the sail's
                        // facing. With forward SOUTH and a SOUTH-facing sail, positive speed gives
                        // FORE and non-positive speed gives AFT.
                        billow = movingForward == sailFacesForward
                                ? SailBlock.Billow.FORE : SailBlock.Billow.AFT;
                    } else {
                        // Fore-and-aft sail: compare which side of the heading the wind and the
                        // rotated sail facing lie on.
                        float currentHeading = state.originalHeading + state.headingDelta;
                        double headRad = Math.toRadians(currentHeading);
                        double headX = -Math.sin(headRad), headZ = Math.cos(headRad);
                        double windRad = Math.toRadians(270.0 - state.windDirection);
                        double windX = -Math.sin(windRad), windZ = Math.cos(windRad);
                        // windCross is the 2D cross product of the heading and wind vectors, and
                        // its sign tells which side of the heading the wind lies on.
                        double windCross = headX * windZ - headZ * windX;

                        // Rotate sailFacing by headingDelta to match the visual yaw.
                        float hdRad = (float) Math.toRadians(state.headingDelta);
                        double cosHd = Math.cos(hdRad), sinHd = Math.sin(hdRad);
                        double visFacingX = sailFacing.getStepX() * cosHd - sailFacing.getStepZ() * sinHd;
                        double visFacingZ = sailFacing.getStepX() * sinHd + sailFacing.getStepZ() * cosHd;
                        // sailCross does the same for the rotated sail facing. The sail billows
                        // FORE when the wind and the facing lie on the same side, including the
                        // case where both cross products are zero.
                        double sailCross = headX * visFacingZ - headZ * visFacingX;

                        billow = (windCross >= 0) == (sailCross >= 0)
                                ? SailBlock.Billow.FORE : SailBlock.Billow.AFT;
                    }
                }
                SailBlock.Part part = blockState.getValue(SailBlock.PART);
                // Parts deploy in stages from the top down. For example, a sailStage of 2 deploys
                // TOP, SINGLE and MIDDLE parts but leaves BOTTOM furled, and a stage of 0 deploys
                // nothing.
                boolean partDeployed = switch (part) {
                    case TOP, SINGLE -> state.sailStage >= 1;
                    case MIDDLE      -> state.sailStage >= 2;
                    case BOTTOM      -> state.sailStage >= 3;
                };
                // Only the render copy of the state is changed; the stored block keeps its
                // original DEPLOYED and BILLOW values.
                BlockState sailState = blockState
                        .setValue(SailBlock.DEPLOYED, partDeployed)
                        .setValue(SailBlock.BILLOW, billow);
                if (ShipAoBakeSpike.ENABLED) {
                    liveSailCells.add(new ShipAoBakeSpike.LiveCell(relPos, sailState));
                    continue; // baked and submitted after the loop
                }
                BlockPos sailWorldPos = state.entityWorldPos.offset(relPos);
                int sailLight = hybridHullLight(state.shipBlockView, relPos, sailWorldPos);
                matrices.pushPose();
                matrices.translate(relPos.getX(), relPos.getY(), relPos.getZ());
                batchQueue.submitBlock(matrices, sailState, sailLight,
                        OverlayTexture.NO_OVERLAY, state.shipBlockView, relPos, sailWorldPos);
                matrices.popPose();
                continue;
            }

            ShipRenderLayer cellShipLayer = ShipRenderLayers.forBlockState(blockState);
            // A cell whose layer already has a mesh in the ship mesh cache was sent by the backend
            // loop above, so it is skipped here.
            if (cellShipLayer != null && state.shipMeshCache != null
                    && state.shipMeshCache.get(cellShipLayer) != null) {
                // Already drawn by the mesh cache above.
                continue;
            }

            ShipBlockRenderView.CachedRender cached = state.shipBlockView.getRenderCache(relPos);

            // Skip cells whose layer was already drawn by the AO-baked meshes.
            if (ShipAoBakeSpike.ENABLED && cached != null) {
                var ml = cached.movingLayer();
                // Matches the cell's moving layer against the three baked layers; a layer whose
                // bake is null is still drawn cell by cell.
                if (ml == net.minecraft.client.renderer.rendertype.RenderTypes.solidMovingBlock()
                                && state.bakedSolid != null
                        || ml == net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock()
                                && state.bakedCutout != null
                        || ml == net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock()
                                && state.bakedTranslucent != null) continue;
            }

            BlockPos worldPos = state.entityWorldPos.offset(relPos);

            matrices.pushPose();
            matrices.translate(relPos.getX(), relPos.getY(), relPos.getZ());

            // The cached path reuses the model parts, tint count and rendered state precomputed by
            // the view. Only the light is computed again each frame, because it depends on the
            // world position.
            if (cached != null) {
                int light = hybridHullLight(state.shipBlockView, relPos, worldPos);
                // Submit the cached model parts directly.
                batchQueue.submitCachedBlock(matrices, cached.movingLayer(), cached.parts(),
                        cached.maxTintIndex(), light, OverlayTexture.NO_OVERLAY,
                        cached.renderedState(), state.shipBlockView, relPos, worldPos);
            } else {
                BlockState rendered = blockState;
                // Water and lava cells are swapped for the mod's sailing fluid blocks before being
                // submitted. This swap happens only on the uncached path.
                if (blockState.is(Blocks.WATER)) {
                    rendered = MagicDriveMod.SAILING_WATER_BLOCK.defaultBlockState();
                } else if (blockState.is(Blocks.LAVA)) {
                    rendered = MagicDriveMod.SAILING_LAVA_BLOCK.defaultBlockState();
                }
                int light = hybridHullLight(state.shipBlockView, relPos, worldPos);
                batchQueue.submitBlock(matrices, rendered, light,
                        OverlayTexture.NO_OVERLAY, state.shipBlockView, relPos, worldPos);
            }

            matrices.popPose();
        }

        // Live sail cells: rebake only when the collected cell list changes.
        if (ShipAoBakeSpike.ENABLED && state.renderCacheEntry != null) {
            ShipRenderCacheStore.Entry e = state.renderCacheEntry;
            // The sails are baked again only when the collected cell list is not equal to the
            // previous one. The list is then kept as the new key, so an unchanged sail layout
            // reuses its bake.
            if (!liveSailCells.equals(e.sailKey)) {
                e.bakedSails = ShipAoBakeSpike.bakeLiveCells(state.shipBlockView, liveSailCells);
                e.sailKey = liveSailCells;
            }
            ShipAoBakeSpike.submitCachedLayer(queue, matrices, e.bakedSails,
                    net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock());
        }

        // Decorations are hidden in debug render mode.
        if (!state.debugRender) {
            // Render paintings and item frames on top of the ship blocks
            if (state.paintings != null && !state.paintings.isEmpty()) {
                renderPaintings(state, matrices, queue);
            }
            if (state.itemFrames != null && !state.itemFrames.isEmpty()) {
                renderItemFrames(state, matrices, queue);
            }
            // Block entities and flags are drawn inside the rotated ship pose, so their positions
            // are ship-local, just like the blocks.
            renderSyntheticBlockEntities(state, matrices, queue, camera);
            renderShipFlags(state, matrices, queue);
        }
        // Leash knots are rendered regardless of debug mode.
        renderLeashKnots(state, matrices, queue, camera);

        matrices.popPose();

        if (state.debugRender) {
            // Called after the ship pose is popped, since the wireframe offsets are world
            // positions minus the entity position and carry no ship rotation.
            renderBarrierWireframes(state, matrices, queue);
        }
    }

    /**
     * Draws a vanilla leash knot at each ship-local fence that has a leashed mob,
     * lit by the mob's block light.
     */
    private void renderLeashKnots(ShipRenderState state, PoseStack poseStack, SubmitNodeCollector queue,
                                  CameraRenderState cameraState) {
        // The knot renderer is driven through a single placeholder knot entity. Each knot is
        // placed by translating to the fence cell inside the rotated ship pose.
        if (state.leashPairs == null || state.leashPairs.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        // Lazily created knot entity used to fetch and drive the knot renderer.
        if (tempKnot == null || tempKnot.level() != client.level) {
            tempKnot = new LeashFenceKnotEntity(net.minecraft.world.entity.EntityTypes.LEASH_KNOT, client.level);
        }
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        EntityRenderer<? super LeashFenceKnotEntity, ?> renderer = dispatcher.getRenderer(tempKnot);
        if (renderer == null) return;
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityRenderer rawRenderer = renderer;
        for (int[] pair : state.leashPairs) {
            int mobId = pair[0];
            int fx = pair[1], fy = pair[2], fz = pair[3];
            net.minecraft.world.entity.Entity mob = client.level.getEntity(mobId);
            if (mob == null) continue;
                // A failure in one knot is logged and the loop moves on to the next pair, while
                // the finally block keeps the pose stack balanced.
                try {
                    EntityRenderState rs = rawRenderer.createRenderState();
                    if (rs == null) continue;
                    rawRenderer.extractRenderState(tempKnot, rs, state.renderTickDelta);
                    // The light extracted from the placeholder is replaced with the light at the
                    // leashed mob's block.
                    rs.lightCoords = ShipBlockRenderView.getLightCoords(
                            client.level, mob.blockPosition());
                    poseStack.pushPose();
                    try {
                        // Places the knot at the fence cell's horizontal center, 0.375 above its
                        // floor.
                        poseStack.translate(fx + 0.5, fy + 0.375, fz + 0.5);
                        rawRenderer.submit(rs, poseStack, queue, cameraState);
                    } finally {
                        poseStack.popPose();
                    }
                } catch (Throwable t) {
                    MagicDriveMod.LOGGER.warn("[KnotDiag] knot render threw at relPos=({},{},{}): {}",
                            fx, fy, fz, t.toString(), t);
                }
        }
    }

    /**
     * Debug-only wireframe outlining every ship barrier block in the world around the
     * ship, sized by its {@code Y_SHAPE} value.
     */
    private void renderBarrierWireframes(ShipRenderState state, PoseStack poseStack,
                                         SubmitNodeCollector queue) {
        // Scan the world blocks inside the ship's horizontal footprint and vertical extent.
        Minecraft client = Minecraft.getInstance();
        // Scans a world-aligned box around the entity for barrier blocks. Its horizontal half-size
        // is the collision box's largest absolute X or Z extent times 1.4143, plus one block. For
        // example, an extent of 5 gives r = 8.07. Its vertical range is the box's height plus one
        // block above and below.
        if (client.level == null || state.collisionBox == null) return;
        var lookup = client.level;
        AABB localBox = state.collisionBox;
        double horizMax = Math.max(
                Math.max(Math.abs(localBox.minX), Math.abs(localBox.maxX)),
                Math.max(Math.abs(localBox.minZ), Math.abs(localBox.maxZ)));
        double r = horizMax * 1.4143 + 1.0; // diagonal half-span + margin (horizontal cull radius)
        int wx0 = (int) Math.floor(state.x - r), wx1 = (int) Math.ceil(state.x + r);
        int wz0 = (int) Math.floor(state.z - r), wz1 = (int) Math.ceil(state.z + r);
        // With the loop bounds inclusive at both ends, r = 8.07 at x = 100.2 scans X from 92 to
        // 109, and the number of lookups grows with the cube of the ship's size.
        int wy0 = (int) Math.floor(state.y + localBox.minY) - 1, wy1 = (int) Math.ceil(state.y + localBox.maxY) + 1;
        var mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        var layer = net.minecraft.client.renderer.rendertype.RenderTypes.LINES;
        for (int wx = wx0; wx <= wx1; wx++) {
            for (int wy = wy0; wy <= wy1; wy++) {
                for (int wz = wz0; wz <= wz1; wz++) {
                    mp.set(wx, wy, wz);
                    net.minecraft.world.level.block.state.BlockState bs = lookup.getBlockState(mp);
                    if (!(bs.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock)) continue;
                    int s = bs.getValue(net.galbenix.mod.block.ShipBarrierBlock.Y_SHAPE);
                    // A Y_SHAPE of 0 draws nothing. Other values are mapped to a vertical slice of
                    // the cell just below.
                    if (s == 0) continue;
                    // 1..8: filled from the bottom, 9..15: filled from the top, otherwise full.
                    double ylo, yhi;
                    // For example, s = 4 gives 0.0 to 0.5, s = 12 gives 0.5 to 1.0, and any value
                    // above 15 gives the full cell.
                    if (s <= 8) { ylo = 0.0; yhi = s / 8.0; }
                    else if (s <= 15) { ylo = 1.0 - (s - 8) / 8.0; yhi = 1.0; }
                    else { ylo = 0.0; yhi = 1.0; }
                    // Corners are expressed relative to the entity position so that they line up
                    // with the entity's render origin.
                    double x0 = wx - state.x, x1 = wx + 1 - state.x;
                    double y0 = wy + ylo - state.y, y1 = wy + yhi - state.y;
                    double z0 = wz - state.z, z1 = wz + 1 - state.z;
                    // Each barrier cell gets its own custom submit, which writes 12 edges as 24
                    // line vertices.
                    ShipSubmitTarget.of(queue).submitCustom(poseStack, layer, (entry, consumer) -> {
                        // bottom ring (y0), top ring (y1), 4 verticals (line list = segment pairs)
                        emitLine(entry, consumer, x0, y0, z0, x1, y0, z0);
                        emitLine(entry, consumer, x1, y0, z0, x1, y0, z1);
                        emitLine(entry, consumer, x1, y0, z1, x0, y0, z1);
                        emitLine(entry, consumer, x0, y0, z1, x0, y0, z0);
                        emitLine(entry, consumer, x0, y1, z0, x1, y1, z0);
                        emitLine(entry, consumer, x1, y1, z0, x1, y1, z1);
                        emitLine(entry, consumer, x1, y1, z1, x0, y1, z1);
                        emitLine(entry, consumer, x0, y1, z1, x0, y1, z0);
                        emitLine(entry, consumer, x0, y0, z0, x0, y1, z0);
                        emitLine(entry, consumer, x1, y0, z0, x1, y1, z0);
                        emitLine(entry, consumer, x1, y0, z1, x1, y1, z1);
                        emitLine(entry, consumer, x0, y0, z1, x0, y1, z1);
                    });
                }
            }
        }
    }

    /** Emit one yellow debug line segment, using its direction as the normal. */
    private static void emitLine(com.mojang.blaze3d.vertex.PoseStack.Pose entry,
                                 com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                 double x0, double y0, double z0, double x1, double y1, double z1) {
        // The normal is the unit direction of the segment. A zero-length segment leaves a zero
        // normal instead of dividing by zero.
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 0f) { dx /= len; dy /= len; dz /= len; }
        // Both vertices share the same opaque yellow color, line width and normal.
        consumer.addVertex(entry, (float) x0, (float) y0, (float) z0).setColor(0xFFFFFF00).setLineWidth(2.0F).setNormal(entry, dx, dy, dz);
        consumer.addVertex(entry, (float) x1, (float) y1, (float) z1).setColor(0xFFFFFF00).setLineWidth(2.0F).setNormal(entry, dx, dy, dz);
    }

    private static final Identifier FLAG_POST_TEXTURE = Identifier.fromNamespaceAndPath(
            "magicdrive", "textures/entity/flag_post.png");
    private static final Identifier FLAG_CLOTH_TEXTURE = Identifier.fromNamespaceAndPath(
            "magicdrive", "textures/entity/flag_cloth.png");

    /** Flag post and cloth models, built once per renderer. */
    private final Model<Unit> flagPostModel;
    private final Model<Unit> flagClothModel;

    private LeashFenceKnotEntity tempKnot;

    // ─── Flag model definitions ──────────
    // A pose-transform is applied by the caller via poseStack.mulPose before submitModel.

    private static LayerDefinition buildFlagPostModel() {
        // A 2×16×2 pixel box centered on the origin in X and Z, rising one block from the floor.
        MeshDefinition data = new MeshDefinition();
        data.getRoot().addOrReplaceChild("post",
            CubeListBuilder.create().texOffs(0, 0)
                .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 16.0F, 2.0F),
            PartPose.ZERO);
        return LayerDefinition.create(data, 16, 16);
    }

    /**
     * A 32×16×0.5 pixel box that starts at the post's +X face and extends two blocks along X,
     * centered on the Z plane. Both flag models declare a 16×16 texture size.
     */
    private static LayerDefinition buildFlagClothModel() {
        MeshDefinition data = new MeshDefinition();
        data.getRoot().addOrReplaceChild("cloth",
            CubeListBuilder.create().texOffs(0, 0)
                .addBox(1.0F, 0.0F, -0.25F, 32.0F, 16.0F, 0.5F),
            PartPose.ZERO);
        return LayerDefinition.create(data, 16, 16);
    }

    /** Model with no animation; all transforms come from the pose stack. */
    private static class StaticModel extends Model<Unit> {
        /**
         * Uses entityCutout as the default render type. Callers here pass their own RenderType for
         * each submit.
         */
        StaticModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
        }
        @Override
        public void setupAnim(Unit state) {
            // No-op. Animation is applied via poseStack.mulPose.
        }
    }

    /**
     * Draws a post, a tinted cloth and any banner pattern layers for each flag block. All three
     * parts are full-bright and turned to the wind yaw, regardless of the ship's heading.
     */
    private void renderShipFlags(ShipRenderState state, PoseStack poseStack, SubmitNodeCollector queue) {
        if (state.cachedBlocks == null) return;
        // Adding headingDelta cancels the ship rotation pushed in submit(), so flags point along the wind.
        float flagYaw = state.windDirection + state.headingDelta;
        // This value packs the maximum block and sky light, so flags ignore the ship's lighting.
        int maxLight = 0xF000F0;
        RenderType postLayer = RenderTypes.entityCutout(FLAG_POST_TEXTURE);
        RenderType clothLayer = RenderTypes.entityCutout(FLAG_CLOTH_TEXTURE);

        // Colors and patterns come from the live block entity, or else from the stored NBT.
        Map<BlockPos, BlockEntity> beMap =
            state.shipBlockView != null ? state.shipBlockView.getBlockEntityMap() : null;
        for (StoredBlock stored : state.cachedBlocks) {
            if (stored.blockState().getBlock() != MagicDriveMod.FLAG_BLOCK) continue;
            BlockPos relPos = stored.relativePos();

            // Defaults to opaque white with no patterns when neither a block entity nor usable NBT
            // is found.
            int clothArgb = 0xFFFFFFFF;
            net.minecraft.world.level.block.entity.BannerPatternLayers patterns =
                net.minecraft.world.level.block.entity.BannerPatternLayers.EMPTY;

            if (beMap != null && beMap.get(relPos) instanceof FlagBlockEntity flagBE) {
                // Forces full alpha on the dye's RGB value so the cloth is never drawn
                // transparent.
                clothArgb = 0xFF000000 | (flagBE.getBaseColor().getTextureDiffuseColor() & 0x00FFFFFF);
                patterns = flagBE.getPatterns();
            } else {
                net.minecraft.nbt.CompoundTag nbt = stored.blockEntityNbt();
                if (nbt != null) {
                    if (nbt.contains("BaseColor")) {
                        String colorName = nbt.getStringOr("BaseColor", "white");
                        // An unknown color name falls back to WHITE.
                        net.minecraft.world.item.DyeColor dc = net.minecraft.world.item.DyeColor.byName(colorName, net.minecraft.world.item.DyeColor.WHITE);
                        clothArgb = 0xFF000000 | (dc.getTextureDiffuseColor() & 0x00FFFFFF);
                    }
                    if (nbt.contains("Patterns")) {
                        var wrapperLookup = Minecraft.getInstance().level.registryAccess();
                        com.mojang.serialization.DataResult<net.minecraft.world.level.block.entity.BannerPatternLayers> parsed =
                            net.minecraft.world.level.block.entity.BannerPatternLayers.CODEC.parse(
                                wrapperLookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE),
                                nbt.get("Patterns"));
                        // A pattern list that fails to decode keeps the EMPTY default, so only the
                        // plain cloth is drawn.
                        if (parsed.result().isPresent())
                            patterns = parsed.result().get();
                    }
                }
            }

            poseStack.pushPose();
            // The post is centered in the cell horizontally and stands on the cell's floor.
            poseStack.translate(relPos.getX() + 0.5, relPos.getY(), relPos.getZ() + 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(flagYaw));

            // Post is untinted; the cloth takes the base color.
            ShipSubmitTarget.of(queue).submitModel(flagPostModel, Unit.INSTANCE, poseStack, postLayer,
                maxLight, OverlayTexture.NO_OVERLAY, -1, null, 0, null);

            ShipSubmitTarget.of(queue).submitModel(flagClothModel, Unit.INSTANCE, poseStack, clothLayer,
                maxLight, OverlayTexture.NO_OVERLAY, clothArgb, null, 0, null);

            // One tinted quad per banner pattern layer, using the flag body renderer's texture cache.
            for (var layer : patterns.layers()) {
                net.minecraft.world.level.block.entity.BannerPattern bp = layer.pattern().value();
                Identifier assetId = bp.assetId();
                Identifier texId = FlagBodyEntityRenderer.getOrLoadPatternTexture(assetId);
                // Pattern textures that FlagBodyEntityRenderer cannot supply are skipped; the
                // other layers are still drawn.
                if (texId == null) continue;
                RenderType patternLayer = RenderTypes.entityTranslucent(texId);
                int tint = 0xFF000000 | (layer.color().getTextureDiffuseColor() & 0x00FFFFFF);
                // These fixed UV bounds select the cloth area of the pattern texture that is
                // passed to emitPatternQuad.
                float u0 = 0.015625f, u1 = 0.328125f;
                float v0 = 0.171875f, v1 = 0.484375f;
                ShipSubmitTarget.of(queue).submitCustom(poseStack, patternLayer,
                    (entry, consumer) ->
                        FlagBodyEntityRenderer.emitPatternQuad(entry, consumer,
                            u0, v0, u1, v1, tint, maxLight));
            }
            poseStack.popPose();
        }
    }

    /**
     * Drives the block-entity renderers for the block entities held by the
     * ship's {@link ShipBlockRenderView#getBlockEntityMap}: create the render
     * state, extract it, light it from the ship view, then submit it at the
     * block's ship-local position. Renderers that throw are skipped.
     */
    private void renderSyntheticBlockEntities(ShipRenderState state, PoseStack poseStack,
                                              SubmitNodeCollector queue,
                                              CameraRenderState cameraState) {
        // Relies on the block-entity map built by the current view, so block entities exist only
        // after extractRenderState has built the view.
        if (state.shipBlockView == null) return;
        var beMap = state.shipBlockView.getBlockEntityMap();
        if (beMap.isEmpty()) return;
        BlockEntityRenderDispatcher mgr = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (Map.Entry<BlockPos, BlockEntity> entry : beMap.entrySet()) {
            BlockPos relPos = entry.getKey();
            BlockEntity be = entry.getValue();
            // Binnacle needle follows the ship's interpolated heading change.
            if (be instanceof net.galbenix.mod.block.BinnacleBlockEntity binnacle) {
                // Written before the renderer runs, so the binnacle's renderer sees this frame's
                // interpolated heading change.
                binnacle.clientShipHeadingDelta = state.headingDelta;
            }
            try {
                // Raw types let any block entity be passed to whatever renderer the dispatcher
                // returns.
                BlockEntityRenderer renderer = mgr.getRenderer(be);
                if (renderer == null) continue;
                BlockEntityRenderState rs = renderer.createRenderState();
                if (rs == null) continue;
                renderer.extractRenderState(be, rs, state.renderTickDelta, cameraState.pos,
                        (ModelFeatureRenderer.CrumblingOverlay) null);
                // Replaces the extracted light with the ship view's light at the ship-local cell.
                rs.lightCoords = ShipBlockRenderView.getLightCoords(state.shipBlockView, relPos);
                poseStack.pushPose();
                try {
                    poseStack.translate(relPos.getX(), relPos.getY(), relPos.getZ());
                    renderer.submit(rs, poseStack, queue, cameraState);
                } finally {
                    poseStack.popPose();
                }
            } catch (Throwable t) {
                // Logged at debug level only, so a block entity that keeps failing stays silent in
                // normal logs.
                MagicDriveMod.LOGGER.debug("Skipped synthetic BE render at {}: {}",
                    relPos, t.toString());
            }
        }
    }

    /**
     * For each captured frame, places the pose at the frame's ship-local position and turns it to
     * the frame's facing. It draws the item frame block model, then either a map or the held item
     * resolved during extract.
     */
    private void renderItemFrames(ShipRenderState state, PoseStack poseStack,
                                  SubmitNodeCollector queue) {
        // Per frame: the frame block model, then either the map or the held item.
        for (int i = 0; i < state.itemFrames.size(); i++) {
            CapturedItemFrame f = state.itemFrames.get(i);
            // Guarded by size, although extract grows the list to match the frame count whenever
            // frames exist.
            ItemStackRenderState itemRs = i < state.itemFrameRenderStates.size()
                    ? state.itemFrameRenderStates.get(i) : null;
            Vec3 rel = f.relPos();
            Direction facing = f.facing();
            // Without a ship view the frame is full-bright; otherwise the light comes from the
            // cell containing the frame.
            int light = state.shipBlockView == null
                    ? 0xF000F0
                    : ShipBlockRenderView.getLightCoords(state.shipBlockView,
                            BlockPos.containing(rel.x, rel.y, rel.z));

            poseStack.pushPose();
            poseStack.translate(rel.x, rel.y, rel.z);
            // Moves 0.46875 blocks along the facing before the rotation is applied.
            poseStack.translate(facing.getStepX() * 0.46875,
                    facing.getStepY() * 0.46875,
                    facing.getStepZ() * 0.46875);
            // Wall frames turn about Y; floor and ceiling frames tip 90 degrees about X, with the
            // sign taken from the facing, and then flip 180 degrees about Y.
            if (facing.getAxis().isHorizontal()) {
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F * facing.getAxisDirection().getStep()));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }

            MapId mapId = f.stack().get(DataComponents.MAP_ID);
            boolean isMap = mapId != null;
            // Use vanilla's item frame block model and tints.
            BlockState frameState = BlockStateDefinitions.getItemFrameFakeState(f.glow(), isMap);
            BlockStateModel frameModel = ShipSubmitTarget.resolveModel(frameState);

            poseStack.pushPose();
            // Centers the block model, which spans 0 to 1, on the frame's pivot.
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            if (frameModel != null) {
                List<BlockStateModelPart> frameParts = ShipSubmitTarget.collectParts(frameModel, BlockPos.ZERO);
                int[] frameTints = ShipSubmitTarget.computeTints(frameState, state.shipBlockView,
                        BlockPos.ZERO, ShipSubmitTarget.maxTintIndex(frameParts));
                ShipSubmitTarget.of(queue).submitBlockModelRaw(poseStack,
                        RenderTypes.entitySolidZOffsetForward(TextureAtlas.LOCATION_BLOCKS),
                        frameParts, frameTints, light, OverlayTexture.NO_OVERLAY, 0);
            }
            poseStack.popPose();

            // Glow frames draw their contents full-bright, while the frame model keeps the cell
            // light.
            int itemLight = f.glow() ? 0xF000F0 : light;

            if (isMap) {
                Minecraft mc = Minecraft.getInstance();
                // The map is skipped silently until its data is available in the client level.
                MapItemSavedData mapState = mc.level == null ? null : mc.level.getMapData(mapId);
                if (mapState != null) {
                    MapRenderState mapRs = getOrUpdateMapRenderState(mc, mapId, mapState);
                    poseStack.translate(0.0F, 0.0F, 0.4375F);
                    // Each rotation step is 45 degrees. For example, a rotation of 2 turns the
                    // content by 90 degrees about Z.
                    poseStack.mulPose(Axis.ZP.rotationDegrees(f.rotation() * 45.0F));
                    if (facing.getAxis().isHorizontal()) {
                        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
                    }
                    // Scales by 1/128 and then shifts by -64, so the 128-pixel map fills one block
                    // centered on the pivot.
                    poseStack.scale(0.0078125F, 0.0078125F, 0.0078125F);
                    poseStack.translate(-64.0F, -64.0F, 0.0F);
                    poseStack.translate(0.0F, 0.0F, -1.0F);
                    mc.getMapRenderer().render(mapRs, poseStack,
                            queue, true, itemLight);
                }
            } else if (itemRs != null && !itemRs.isEmpty()) {
                poseStack.translate(0.0F, 0.0F, 0.4375F);
                poseStack.mulPose(Axis.ZP.rotationDegrees(f.rotation() * 45.0F));
                // Held items are drawn at half size after the same push and rotation steps.
                poseStack.scale(0.5F, 0.5F, 0.5F);
                itemRs.submit(poseStack, queue, itemLight, OverlayTexture.NO_OVERLAY, 0);
            }

            poseStack.popPose();
        }
    }

    /**
     * Draws each captured painting's front face as a single quad at its
     * ship-local position, rotated to its facing.
     */
    private void renderPaintings(ShipRenderState state, PoseStack poseStack,
                                  SubmitNodeCollector queue) {
        // The painting registry is taken from the network connection; with no connection or no
        // registry, nothing is drawn.
        Registry<PaintingVariant> paintingRegistry = Minecraft.getInstance().getConnection() == null
                ? null : Minecraft.getInstance().getConnection().registryAccess()
                        .lookup(Registries.PAINTING_VARIANT).orElse(null);
        if (paintingRegistry == null) return;
        for (CapturedPainting p : state.paintings) {
            PaintingVariant variant = paintingRegistry.getValue(p.variantId());
            // Unknown variants and missing sprites are skipped one painting at a time.
            if (variant == null) continue;
            TextureAtlasSprite frontSprite = paintingAtlas.getSprite(variant.assetId());
            if (frontSprite == null) continue;
            RenderType layer = RenderTypes.entitySolidZOffsetForward(frontSprite.atlasLocation());
            Vec3 rel = p.relPos();
            Direction facing = p.facing();
            int light = state.shipBlockView == null
                ? 0xF000F0
                : ShipBlockRenderView.getLightCoords(state.shipBlockView, BlockPos.containing(rel.x, rel.y, rel.z));
            poseStack.pushPose();
            poseStack.translate(rel.x, rel.y, rel.z);
            // Turns the quad to face the painting's direction about Y.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - facing.toYRot()));
            // The quad is centered on relPos, so a 4×2 painting spans ±2 horizontally and ±1
            // vertically.
            float halfW = p.widthBlocks() / 2f;
            float halfH = p.heightBlocks() / 2f;
            float minU = frontSprite.getU0();
            float maxU = frontSprite.getU1();
            float minV = frontSprite.getV0();
            float maxV = frontSprite.getV1();
            // Places the face at z = -0.03125 in the rotated pose.
            float z = -0.5f + 0.46875f;
            ShipSubmitTarget.of(queue).submitCustom(poseStack, layer, (entry, consumer) -> {
                // The +X edge uses minU and the -X edge uses maxU, and the vertices are wound so
                // that the front faces along the -Z normal.
                emitVertex(entry, consumer,  halfW, -halfH, z, minU, maxV, light, 0.0f, 0.0f, -1.0f);
                emitVertex(entry, consumer, -halfW, -halfH, z, maxU, maxV, light, 0.0f, 0.0f, -1.0f);
                emitVertex(entry, consumer, -halfW,  halfH, z, maxU, minV, light, 0.0f, 0.0f, -1.0f);
                emitVertex(entry, consumer,  halfW,  halfH, z, minU, minV, light, 0.0f, 0.0f, -1.0f);
            });
            poseStack.popPose();
        }
    }

    /**
     * Writes one white, unshaded, textured vertex with the given packed light and normal.
     */
    private static void emitVertex(PoseStack.Pose entry, VertexConsumer consumer,
                                   float x, float y, float z, float u, float v,
                                   int light, float nx, float ny, float nz) {
        consumer.addVertex(entry, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, nx, ny, nz);
    }

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit. Public fields carry
     * entity data, while package-private fields carry references into the shared
     * ShipRenderCacheStore entry, so several frames may point at the same view and meshes.
     */
    public static class ShipRenderState extends EntityRenderState {
        /** Blocks to render. Populated by {@link #extractRenderState}. */
        public List<StoredBlock> shipBlocks;
        /** Captured paintings to render. Populated in extractRenderState. */
        public List<CapturedPainting> paintings;
        /** Captured item frames to render. Populated in extractRenderState. */
        public List<CapturedItemFrame> itemFrames;
        /** Extracted item render states keyed by capture order. */
        public final List<net.minecraft.client.renderer.item.ItemStackRenderState> itemFrameRenderStates =
                new java.util.ArrayList<>();
        /** Leash pairs for knots: {@code [entityId, fenceRelX, fenceRelY, fenceRelZ]}. */
        public List<int[]> leashPairs;
        /** Entity-local {@link AABB} for the debug wireframe. Populated in {@link #extractRenderState}. */
        public AABB collisionBox;
        /**
         * True while the entity reports motion; when false, sails stay unbillowed.
         */
        public boolean isMoving;
        /**
         * Signed synced speed; its sign chooses FORE or AFT billow for square-rigged sails.
         */
        public float shipSpeed;
        /**
         * Wind direction in the entity's own degrees; submit converts it with 270 minus this value
         * to get a yaw.
         */
        public float windDirection;
        /**
         * When false, no dead-zone check runs, so moving sails always billow.
         */
        public boolean windMatters;
        /** Debug render mode flag. */
        public boolean debugRender;
        /** Mirror of {@link ShipEntity#getSailStage()} for the sail {@code DEPLOYED} overrides. */
        public int sailStage;
        /** Current heading minus original heading. */
        public float headingDelta;
        /** Ship's heading at assembly (render yaw = originalHeading + headingDelta). */
        public float originalHeading;
        /** Block position containing the entity's tracking position. */
        public BlockPos entityWorldPos = BlockPos.ZERO;
        // ── Cached render data (from ShipRenderCacheStore.Entry) ──
        ShipBlockRenderView shipBlockView;
        /**
         * Same list as shipBlocks when a block view exists, otherwise null.
         */
        List<StoredBlock> cachedBlocks;
        /**
         * Mesh cache from the render cache entry; null until something assigns it, and set to null
         * again whenever the view is rebuilt.
         */
        ShipMeshCache shipMeshCache;
        /**
         * AO-baked solid layer; null while baking is disabled or not yet built.
         */
        BakedSolidMesh bakedSolid;
        BakedSolidMesh bakedCutout;
        BakedSolidMesh bakedTranslucent;
        /**
         * Entry whose sail bake and sail key submit updates directly.
         */
        ShipRenderCacheStore.Entry renderCacheEntry;
        /**
         * Entity yaw passed only to the motion logger.
         */
        public float absoluteYaw;
        public float syncedSpeed;
        public float syncedHeading;
        /**
         * Partial tick used for extraction; it also drives leash knots and block-entity
         * extraction.
         */
        public float renderTickDelta;
        /**
         * Entity tick count recorded with each motion log sample.
         */
        public int clientAge;
    }
}
