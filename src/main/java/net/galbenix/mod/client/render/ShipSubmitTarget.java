/*
 * Sends ship block and model draws to a vanilla submit collector. When USE_MOVING_BLOCK is set,
 * each block goes out as a vanilla moving block at its world position. Otherwise its block-state
 * model parts are collected with a seed taken from the relative position, the render type comes
 * from the highest chunk-section layer among the quads, and a tint array is filled from the block
 * colours. The public static helpers let callers resolve parts and layer once and then call
 * submitCachedBlock, so only tints are computed per draw.
 */
package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.Model;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Submission target for ship rendering. Wraps a top-level
 * {@link SubmitNodeCollector} and the ordered collector that draws go to.
 */
public final class ShipSubmitTarget {

	/**
	 * When true, ship blocks are submitted as vanilla moving blocks instead of
	 * as collected block-model parts with computed tints.
	 */
	public static volatile boolean USE_MOVING_BLOCK = true;

	/**
	 * Shared empty array returned whenever no quad is tinted, so every such call receives this
	 * same instance.
	 */
	private static final int[] NO_TINTS = new int[0];

	/**
	 * Null for a target made by batching; for a target from of, top and submit are the same
	 * collector.
	 */
	private final @Nullable SubmitNodeCollector top;
	private final OrderedSubmitNodeCollector submit;

	private ShipSubmitTarget(@Nullable SubmitNodeCollector top, OrderedSubmitNodeCollector submit) {
		this.top = top;
		this.submit = submit;
	}

	public static ShipSubmitTarget of(SubmitNodeCollector queue) {
		return new ShipSubmitTarget(queue, queue);
	}

	/**
	 * Returns null on a batched target.
	 */
	public SubmitNodeCollector queue() { return top; }

	/** Returns a target that submits into the given order of the top-level queue. */
	public ShipSubmitTarget batching(int order) {
		// The batched target has no top-level queue, so it cannot be batched again.
		return new ShipSubmitTarget(null, top.order(order));
	}

	public void submitBlock(PoseStack pose, BlockState state, int light, int overlay,
		BlockAndTintGetter view, BlockPos relPos, BlockPos worldPos) {
		// The flag is read on every call, so changing it affects the very next block; view and
		// relPos are unused on this path.
		if (USE_MOVING_BLOCK) {
			submitMovingBlock(pose, state, worldPos);
			return;
		}
		BlockStateModel model = resolveModel(state);
		if (model == null) return;
		List<BlockStateModelPart> parts = collectParts(model, relPos);
		if (parts.isEmpty()) return;
		RenderType layer = dominantMovingType(parts);
		// The tint array is sized by the highest tint index, so quads using indices 0 and 1 give a
		// two-entry array.
		int[] tints = computeTints(state, view, relPos, maxTintIndex(parts));
		submit.submitBlockModel(pose, layer, parts, tints, light, overlay, 0);
	}

	/**
	 * Submits using a cached moving-layer render type + pre-resolved parts.
	 * Caller is responsible for parts/layer caching across frames. Only the
	 * tint array is computed per call.
	 */
	public void submitCachedBlock(PoseStack pose, RenderType movingLayer, List<BlockStateModelPart> parts,
		int maxTintIndex, int light, int overlay,
		BlockState state, BlockAndTintGetter view, BlockPos relPos, BlockPos worldPos) {
		if (USE_MOVING_BLOCK) {
			submitMovingBlock(pose, state, worldPos);
			return;
		}
		int[] tints = computeTints(state, view, relPos, maxTintIndex);
		submit.submitBlockModel(pose, movingLayer, parts, tints, light, overlay, 0);
	}

	/** Fully direct submit with caller-owned tint array. */
	public void submitBlockModelRaw(PoseStack pose, RenderType layer, List<BlockStateModelPart> parts,
		int[] tints, int light, int overlay, int outline) {
		// The only path that passes a caller-chosen outline value; the others pass 0.
		submit.submitBlockModel(pose, layer, parts, tints, light, overlay, outline);
	}

	/**
	 * Submits the block as a vanilla moving block at its world position,
	 * taking biome, lighting and light engine from the client level.
	 */
	private void submitMovingBlock(PoseStack pose, BlockState state, BlockPos worldPos) {
		ClientLevel level = Minecraft.getInstance().level;
		// With no client level the block is skipped and nothing is drawn.
		if (level == null) return;
		MovingBlockRenderState m = new MovingBlockRenderState();
		// This path seeds model variants from the world position, while collectParts seeds from
		// the relative position, so the two paths can pick different variants.
		m.randomSeedPos = worldPos;
		m.blockPos = worldPos;
		m.blockState = state;
		m.biome = level.getBiome(worldPos);
		m.cardinalLighting = level.cardinalLighting();
		m.lightEngine = level.getLightEngine();
		submit.submitMovingBlock(pose, m, 0);
	}


	public static @Nullable BlockStateModel resolveModel(BlockState state) {
		Minecraft mc = Minecraft.getInstance();
		// A null model makes submitBlock return without drawing.
		if (mc == null) return null;
		return mc.getModelManager().getBlockStateModelSet().get(state);
	}

	public static List<BlockStateModelPart> collectParts(BlockStateModel model, BlockPos seedPos) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		// A fresh generator seeded from the position means the same position picks the same
		// weighted variants on every frame.
		RandomSource rand = RandomSource.create();
		rand.setSeed(seedFor(seedPos));
		model.collectParts(rand, parts);
		return parts;
	}

	private static long seedFor(BlockPos pos) {
		// The X product is computed in int and widened only at the XOR; position (0,0,0) gives l =
		// 0 and so seed 0.
		long l = pos.getX() * 3129871 ^ pos.getZ() * 116129781L ^ pos.getY();
		l = l * l * 42317861L + l * 11L;
		return l >> 16;
	}

	/** All six faces plus {@code null} for quads that are not face-culled. */
	private static final Direction[] DIRECTION_KEYS;

	static {
		// The six directions come first, followed by null, so the loops below also read the quads
		// that are not face-culled.
		Direction[] dirs = Direction.values();
		DIRECTION_KEYS = new Direction[dirs.length + 1];
		System.arraycopy(dirs, 0, DIRECTION_KEYS, 0, dirs.length);
		DIRECTION_KEYS[dirs.length] = null;
	}

	/** Picks the highest layer used by any quad of the parts. */
	public static ChunkSectionLayer dominantLayer(List<BlockStateModelPart> parts) {
		// Layers are ranked by enum ordinal; an empty part list leaves SOLID, and parts mixing
		// solid and translucent quads return TRANSLUCENT.
		ChunkSectionLayer best = ChunkSectionLayer.SOLID;
		for (BlockStateModelPart part : parts) {
			for (Direction d : DIRECTION_KEYS) {
				List<BakedQuad> quads = part.getQuads(d);
				// A part may return null for a direction; that direction is skipped.
				if (quads == null) continue;
				for (BakedQuad q : quads) {
					ChunkSectionLayer l = q.materialInfo().layer();
					if (l.ordinal() > best.ordinal()) best = l;
				}
			}
		}
		return best;
	}

	public static RenderType dominantMovingType(List<BlockStateModelPart> parts) {
		return movingTypeFor(dominantLayer(parts));
	}

	public static RenderType movingTypeFor(ChunkSectionLayer layer) {
		// The switch expression has no default, so it must name every ChunkSectionLayer constant
		// to compile.
		return switch (layer) {
			case SOLID -> RenderTypes.solidMovingBlock();
			case CUTOUT -> RenderTypes.cutoutMovingBlock();
			case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
		};
	}

	public static int maxTintIndex(List<BlockStateModelPart> parts) {
		// Stays -1 when no quad has a non-negative tint index, which makes computeTints return
		// NO_TINTS.
		int max = -1;
		for (BlockStateModelPart part : parts) {
			for (Direction d : DIRECTION_KEYS) {
				List<BakedQuad> quads = part.getQuads(d);
				if (quads == null) continue;
				for (BakedQuad q : quads) {
					int ti = q.materialInfo().tintIndex();
					if (ti > max) max = ti;
				}
			}
		}
		return max;
	}

	public static int[] computeTints(BlockState state, BlockAndTintGetter view, BlockPos pos, int maxTintIndex) {
		if (maxTintIndex < 0) return NO_TINTS;
		int[] tints = new int[maxTintIndex + 1];
		BlockColors bc = Minecraft.getInstance().getBlockColors();
		for (int i = 0; i <= maxTintIndex; i++) {
			// Opaque white is kept when an index has no tint source or the source throws.
			int color = 0xFFFFFFFF;
			// A throw from one tint source affects only its own index; the loop continues with the
			// next.
			try {
				BlockTintSource src = bc.getTintSource(state, i);
				// The OR forces the alpha byte to FF whatever the source returns.
				if (src != null) color = 0xFF000000 | src.colorInWorld(state, view, pos);
			} catch (Throwable ignored) {}
			tints[i] = color;
		}
		return tints;
	}

	public <S> void submitModel(Model<? super S> model, S state, PoseStack matrices,
		RenderType layer, int light, int overlay, int color,
		@Nullable TextureAtlasSprite sprite,
		int outlineColor, @Nullable ModelFeatureRenderer.CrumblingOverlay crumbling) {
		// Forwards unchanged to the ordered collector, so a batched target's model draws land in
		// its order.
		submit.submitModel(model, state, matrices, layer, light, overlay, color, sprite, outlineColor, crumbling);
	}

	public void submitCustom(PoseStack matrices, RenderType layer, SubmitNodeCollector.CustomGeometryRenderer command) {
		// Custom geometry also goes to the ordered collector, never to the top-level queue.
		submit.submitCustomGeometry(matrices, layer, command);
	}
}
