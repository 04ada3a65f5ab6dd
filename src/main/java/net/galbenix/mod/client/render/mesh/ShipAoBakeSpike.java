package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.client.render.ShipBlockRenderView;
import net.galbenix.mod.client.render.ShipSubmitTarget;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Bakes a ship's hull through the vanilla ambient-occlusion tesselation of
 * {@link ModelBlockRenderer} into a CPU-resident {@link BakedSolidMesh}, which is
 * then replayed into the submit-node collector via {@link ShipSubmitTarget}.
 * <p>
 * {@code tesselateBlock} reads per-vertex light and cull data from the
 * {@link ShipBlockRenderView} passed in.
 */
public final class ShipAoBakeSpike {

    private ShipAoBakeSpike() {
    }

    /**
     * When off, {@link #submitCachedLayer} submits nothing and returns {@code false}.
     */
    public static volatile boolean ENABLED = true;

    /**
     * Set the first time a hull bake throws inside
     * {@link ModelBlockRenderer#tesselateBlock}. The first failure is logged at
     * warn level with the exception and cell position; later failures log at
     * debug only.
     */
    private static volatile boolean bakeFailureLogged = false;

    /**
     * Emit the once-per-session warn-level diagnostic for a hull bake
     * failure and arm the one-shot guard so subsequent failures fall
     * back to debug. The worst case of two threads racing the first
     * failure is a duplicate warn.
     */
    private static void warnBakeFailureOnce(String where, BlockPos cell, Throwable t) {
        if (bakeFailureLogged) return;
        bakeFailureLogged = true;
        MagicDriveMod.LOGGER.warn(
                "[ShipAoBakeSpike] Hull AO bake failed at {} cell {} — ship hull may "
                + "render invisible or partial. This is the prime suspect for Sodium/Iris-shader "
                + "rendering reports; include the exception below + your Sodium/Iris versions and "
                + "whether a shaderpack is enabled. Press F7 in-game to fall back to the per-block "
                + "render path. (Further bake failures this session log at debug.)",
                where, cell, t);
    }

    /**
     * Shared {@link ModelBlockRenderer} for both bakes, created lazily on first use.
     */
    private static ModelBlockRenderer renderer(Minecraft mc) {
        // Created once and then reused, so block colours come from the first Minecraft instance
        // passed in.
        if (modelRenderer == null) {
            modelRenderer = new ModelBlockRenderer(true, true, mc.getBlockColors());
        }
        return modelRenderer;
    }

    private static ModelBlockRenderer modelRenderer;

    /**
     * Tesselate every stored block whose cached render entry uses {@code solidLayer}
     * into a single {@link BakedSolidMesh}. Returns {@code null} when nothing was
     * emitted or no {@link Minecraft} instance exists.
     */
    public static BakedSolidMesh bake(ShipBlockRenderView view, List<StoredBlock> blocks,
                                      net.minecraft.client.renderer.rendertype.RenderType solidLayer) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ModelBlockRenderer mbr = renderer(mc);
        BakedSolidMesh mesh = new BakedSolidMesh();
        Emitter emitter = new Emitter(mesh);
        PoseStack ps = new PoseStack();
        for (StoredBlock sb : blocks) {
            BlockPos rel = sb.relativePos();
            ShipBlockRenderView.CachedRender cached = view.getRenderCache(rel);
            // Compares RenderType by identity; a cell matches only if its cache entry holds this
            // exact instance. Cells with no cache entry are skipped.
            if (cached == null || cached.movingLayer() != solidLayer) {
                continue; // only bank cells of the requested layer
            }
            BlockState state = cached.renderedState();
            BlockStateModel model = ShipSubmitTarget.resolveModel(state);
            if (model == null) {
                continue;
            }
            // Each cell is translated to its ship-relative position, e.g. cell (3, 1, -2) shifts
            // its model by 3, 1 and -2. The push is undone after the try, so a throwing cell does
            // not shift the next one.
            ps.pushPose();
            ps.translate(rel.getX(), rel.getY(), rel.getZ());
            // Must be set before tesselating, because Emitter reads the pose for every quad it
            // forwards.
            emitter.pose = ps.last();
            try {
                // Tint factors of 1.0 make Emitter skip its colour multiply. The seed comes from
                // the cell position, so random model variants stay fixed per cell across rebakes.
                mbr.tesselateBlock(emitter, 1.0f, 1.0f, 1.0f, view, rel, state, model, state.getSeed(rel));
            } catch (Throwable t) {
                // First failure per session warn-logs, later ones go to debug.
                // The failing cell is left out of the mesh.
                warnBakeFailureOnce("bake", rel, t);
                MagicDriveMod.LOGGER.debug("ShipAoBakeSpike.bake: cell {} threw: {}", rel, t.toString());
            }
            ps.popPose();
        }
        // Commits the last open vertex; without it the final vertex would be dropped and a
        // one-vertex capture would read as empty.
        mesh.finish();
        // An empty capture becomes null, so callers check only for null to detect "nothing to
        // draw".
        return mesh.isEmpty() ? null : mesh;
    }

    /**
     * Submit the baked mesh into the submit-node collector under {@code layer}.
     * Self-gated on {@link #ENABLED}; an empty or null mesh submits nothing.
     *
     * @return whether the mesh was submitted
     */
    public static boolean submitCachedLayer(SubmitNodeCollector queue, PoseStack matrices,
                                            BakedSolidMesh mesh,
                                            net.minecraft.client.renderer.rendertype.RenderType layer) {
        if (!ENABLED || mesh == null || mesh.isEmpty()) {
            return false;
        }
        // The lambda captures the mesh, and replay runs when the collector invokes it, using the
        // pose snapshot it supplies.
        ShipSubmitTarget.of(queue).submitCustom(matrices, layer, (poseSnap, vc) -> mesh.replay(vc, poseSnap));
        return true;
    }

    /**
     * One cell for {@link #bakeLiveCells}: its ship-relative position and block state.
     */
    public record LiveCell(BlockPos rel, BlockState state) {
    }

    /**
     * Tesselate the given cells with the same {@link Emitter} and
     * {@link ModelBlockRenderer#tesselateBlock} kernel as {@link #bake}. Cells whose
     * model does not resolve are skipped. Returns {@code null} when {@code cells} is
     * empty, nothing was emitted, or no {@link Minecraft} instance exists.
     */
    public static BakedSolidMesh bakeLiveCells(ShipBlockRenderView view,
                                               List<LiveCell> cells) {
        // Checked before touching the Minecraft instance, so an empty list never creates the
        // shared renderer.
        if (cells.isEmpty()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ModelBlockRenderer mbr = renderer(mc);
        BakedSolidMesh mesh = new BakedSolidMesh();
        Emitter emitter = new Emitter(mesh);
        PoseStack ps = new PoseStack();
        for (LiveCell c : cells) {
            // Unlike bake, there is no render-cache or layer filter; every cell whose model
            // resolves is tesselated with its given state.
            BlockStateModel model = ShipSubmitTarget.resolveModel(c.state());
            if (model == null) {
                continue;
            }
            ps.pushPose();
            ps.translate(c.rel().getX(), c.rel().getY(), c.rel().getZ());
            emitter.pose = ps.last();
            try {
                mbr.tesselateBlock(emitter, 1.0f, 1.0f, 1.0f, view, c.rel(), c.state(),
                        model, c.state().getSeed(c.rel()));
            } catch (Throwable t) {
                // Same warn-once policy as bake.
                warnBakeFailureOnce("bakeLiveCells", c.rel(), t);
                MagicDriveMod.LOGGER.debug("ShipAoBakeSpike.bakeLiveCells: cell {} threw: {}", c.rel(), t.toString());
            }
            ps.popPose();
        }
        mesh.finish();
        return mesh.isEmpty() ? null : mesh;
    }

    /**
     * Forwards each quad from the {@link ModelBlockRenderer} into the target
     * {@link VertexConsumer} at the current pose, first multiplying the quad
     * instance's colour by the {@code r/g/b} factors passed to {@link #put}.
     */
    private static final class Emitter implements BlockQuadOutput {

        final VertexConsumer vc;
        /**
         * Reassigned before each tesselateBlock call; it always holds the current cell's pose.
         */
        PoseStack.Pose pose;

        Emitter(VertexConsumer vc) {
            this.vc = vc;
        }

        public void put(float r, float g, float b, BakedQuad quad, QuadInstance instance) {
            // All-1.0 factors leave the colour unchanged, so only tint otherwise.
            if (r != 1.0f || g != 1.0f || b != 1.0f) {
                // Alpha is forced to 0xFF and each factor is scaled to a byte, e.g. r=0.5 gives
                // round(127.5)=128, which is 0x80 in the red byte.
                int packed = 0xFF000000
                        | (Math.round(r * 255.0f) << 16)
                        | (Math.round(g * 255.0f) << 8)
                        | Math.round(b * 255.0f);
                instance.multiplyColor(packed);
            }
            vc.putBakedQuad(pose, quad, instance);
        }
    }

}
