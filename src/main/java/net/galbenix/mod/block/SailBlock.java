package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.galbenix.mod.MagicDriveMod;

/**
 * A sail fills a vertical chain of cells tagged by PART: a lone cell is SINGLE, otherwise TOP down
 * through MIDDLE to BOTTOM. The whole chain drops as one item whose size follows the chain length,
 * capped at 8.
 */
public class SailBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
	public static final BooleanProperty DEPLOYED = BooleanProperty.create("deployed");
	public static final EnumProperty<Billow> BILLOW = EnumProperty.create("billow", Billow.class);
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);
	public static final BooleanProperty BOSS_FORE = BooleanProperty.create("boss_fore");
	public static final BooleanProperty BOSS_AFT = BooleanProperty.create("boss_aft");

	/** True for logs, planks and fences, which count as mast-like supports. */
	public static boolean isMastConnectable(BlockState state) {
		// Any block in the log, plank or fence tag qualifies, whatever its own block class.
		return state.is(net.minecraft.tags.BlockTags.LOGS)
				|| state.is(net.minecraft.tags.BlockTags.PLANKS)
				|| state.is(net.minecraft.tags.BlockTags.FENCES);
	}

	/** Returns {@code state} with BOSS_FORE / BOSS_AFT set from the blocks in
	 *  front of and behind {@code pos}. Used at placement time. */
	public static BlockState withBoss(BlockGetter world, BlockPos pos, BlockState state) {
		// BOSS_FORE looks at the neighbour in the FACING direction and BOSS_AFT at the opposite
		// neighbour.
		Direction facing = state.getValue(FACING);
		return state
				.setValue(BOSS_FORE, isMastConnectable(world.getBlockState(pos.relative(facing))))
				.setValue(BOSS_AFT, isMastConnectable(world.getBlockState(pos.relative(facing.getOpposite()))));
	}

	public static final MapCodec<SailBlock> CODEC = simpleCodec(SailBlock::new);
	private static final VoxelShape EMPTY = Shapes.empty();
	// Cloth: a full-height, 2-pixel-thick plane through the middle of the block.
	private static final VoxelShape OUTLINE_CLOTH_NS = Block.box(0, 0, 7, 16, 16, 9);
	private static final VoxelShape OUTLINE_CLOTH_EW = Block.box(7, 0, 0, 9, 16, 16);
	// Yard: a 2px-tall, 4px-deep bar along the top of the block, spanning its full width.
	private static final VoxelShape OUTLINE_YARD_NS = Block.box(0, 14, 6, 16, 16, 10);
	private static final VoxelShape OUTLINE_YARD_EW = Block.box(6, 14, 0, 10, 16, 16);

	public SailBlock(BlockBehaviour.Properties settings) {
		super(settings);
		registerDefaultState(defaultBlockState()
				.setValue(FACING, Direction.NORTH)
				.setValue(PART, Part.SINGLE)
				.setValue(DEPLOYED, false)
				.setValue(BILLOW, Billow.NONE)
				.setValue(COLOR, DyeColor.WHITE)
				.setValue(BOSS_FORE, false)
				.setValue(BOSS_AFT, false));
	}

	@Override
	protected MapCodec<? extends SailBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PART, DEPLOYED, BILLOW, COLOR, BOSS_FORE, BOSS_AFT);
	}

	/** Keeps BOSS_FORE / BOSS_AFT in sync when the block in front of or
	 *  behind this sail changes. */
	@Override
	protected BlockState updateShape(BlockState state, LevelReader world, ScheduledTickAccess ticks,
			BlockPos pos, Direction dir, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		Direction facing = state.getValue(FACING);
		// Only the two neighbours along FACING affect the flags; updates from any other direction
		// leave them as they are.
		if (dir == facing) {
			state = state.setValue(BOSS_FORE, isMastConnectable(neighborState));
		} else if (dir == facing.getOpposite()) {
			state = state.setValue(BOSS_AFT, isMastConnectable(neighborState));
		}
		// The updated state goes to super, so vanilla shape handling works on the new flags.
		return super.updateShape(state, world, ticks, pos, dir, neighborPos, neighborState, random);
	}

	/** Only TOP and SINGLE cells collide, and only with the yard bar; the
	 *  other cells of the chain have no collision. */
	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		var part = state.getValue(PART);
		if (part != Part.TOP && part != Part.SINGLE) {
			return EMPTY;
		}
		// A Z-axis facing gives a plane spanning X, so the NS boxes are 16 wide in X and thin in
		// Z.
		boolean nsPlane = state.getValue(FACING).getAxis() == net.minecraft.core.Direction.Axis.Z;
		return nsPlane ? OUTLINE_YARD_NS : OUTLINE_YARD_EW;
	}

	/** Pick-block returns the sail item matching the whole chain's length,
	 *  dyed with this block's color. */
	@Override
	protected ItemStack getCloneItemStack(LevelReader worldView, BlockPos pos, BlockState state, boolean includeData) {
		// A LevelReader that is not a Level cannot be walked, so the chain is taken as length 1.
		int length = worldView instanceof net.minecraft.world.level.Level w ? countChain(w, pos) : 1;
		// This clamps to 1..8 and shifts to an index: length 0 gives 0, 5 gives 4, 12 gives 7. The
		// item table therefore needs at least 8 entries.
		int idx = Math.max(1, Math.min(8, length)) - 1;
		ItemStack stack = new ItemStack(sailItemTable()[idx]);
		if (supportsDye()) {
			net.galbenix.mod.item.WoolBlockItem.applyDyedColor(stack, state.getValue(COLOR));
		}
		return stack;
	}

	/** Outline: TOP and SINGLE cells show the cloth plane plus the yard bar;
	 *  MIDDLE and BOTTOM cells have no outline. */
	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		var part = state.getValue(PART);
		if (part == Part.MIDDLE || part == Part.BOTTOM) {
			return Shapes.empty();
		}
		boolean nsPlane = state.getValue(FACING).getAxis() == net.minecraft.core.Direction.Axis.Z;
		VoxelShape cloth = nsPlane ? OUTLINE_CLOTH_NS : OUTLINE_CLOTH_EW;
		VoxelShape bars = nsPlane ? OUTLINE_YARD_NS : OUTLINE_YARD_EW;
		return Shapes.or(cloth, bars);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// Sails can't be placed on the top face of a block.
		if (ctx.getClickedFace() == Direction.UP) return null;
		// FACING is the player's horizontal direction turned clockwise.
		BlockState s = this.defaultBlockState()
				.setValue(FACING, ctx.getHorizontalDirection().getClockWise())
				.setValue(PART, Part.SINGLE);
		// Placement reads the current neighbours because updateShape only fires on later changes.
		return withBoss(ctx.getLevel(), ctx.getClickedPos(), s);
	}

	/** Sail items indexed by chain length minus one. Subclasses may return a
	 *  different table. */
	protected net.minecraft.world.item.Item[] sailItemTable() {
		return MagicDriveMod.SAIL_ITEMS;
	}

	/** Whether this sail can be recolored with dye. */
	protected boolean supportsDye() {
		return true;
	}

	/** Right-clicking with a dye recolors the clicked sail and the contiguous
	 *  dyeable sails above and below it, consuming one dye outside creative.
	 *  Clicking with the color the sail already has passes. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level world,
			BlockPos pos, Player player, BlockHitResult hit) {
		if (!supportsDye()) return InteractionResult.PASS;

		ItemStack hand = player.getMainHandItem();
		if (!(hand.getItem() instanceof net.minecraft.world.item.DyeItem dyeItem)) {
			return InteractionResult.PASS;
		}
		DyeColor newColor = net.galbenix.mod.item.DyeColors.of(dyeItem);
		// Passing here means a dye of the same colour is not used up.
		if (state.getValue(COLOR) == newColor) {
			return InteractionResult.PASS;
		}
		if (!world.isClientSide()) {
			// UPDATE_CLIENTS sends no neighbour updates, so a recolour never triggers updateShape
			// or the removal hooks.
			world.setBlock(pos, state.setValue(COLOR, newColor), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
			// Walk up and then down the column, recoloring every contiguous
			// dyeable sail block until something else is reached.
			net.minecraft.core.BlockPos cursor = pos.above();
			// This walk ignores PART, so it continues into other sails stacked in the same column.
			// Only a non-sail block or a sail without dye support stops it.
			while (world.getBlockState(cursor).getBlock() instanceof SailBlock sb && sb.supportsDye()) {
				world.setBlock(cursor,
						world.getBlockState(cursor).setValue(COLOR, newColor),
						net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
				cursor = cursor.above();
			}
			cursor = pos.below();
			while (world.getBlockState(cursor).getBlock() instanceof SailBlock sb && sb.supportsDye()) {
				world.setBlock(cursor,
						world.getBlockState(cursor).setValue(COLOR, newColor),
						net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
				cursor = cursor.below();
			}
			// The dye is only looked for in the main hand, and only that stack shrinks.
			if (!player.getAbilities().instabuild) {
				hand.shrink(1);
			}
		}
		// The client also returns SUCCESS without changing anything; the server applies the
		// colour.
		return InteractionResult.SUCCESS;
	}

	/** Per-thread guard so the sibling removals done by the cascade don't
	 *  spawn drops of their own. */
	private static final ThreadLocal<Boolean> IN_CASCADE = ThreadLocal.withInitial(() -> false);

	/** When true, {@link #affectNeighborsAfterRemoval} spawns no drop; the
	 *  siblings are still cleared. */
	public static final ThreadLocal<Boolean> SUPPRESS_DROPS = ThreadLocal.withInitial(() -> false);

	/** Position whose drop {@link #playerWillDestroy} already spawned.
	 *  {@link #affectNeighborsAfterRemoval} consumes the entry and skips its
	 *  own drop for that position so the sail isn't dropped twice. */
	private static final ThreadLocal<BlockPos> SUPPRESS_ONSTATE_DROP =
			new ThreadLocal<>();

	/** Player break: clears the rest of the chain, spawns one sail item sized
	 *  by the chain length (unless the player is in creative), and marks the
	 *  position so the removal hook doesn't drop again. */
	@Override
	public net.minecraft.world.level.block.state.BlockState playerWillDestroy(
			net.minecraft.world.level.Level world, BlockPos pos,
			net.minecraft.world.level.block.state.BlockState state, Player player) {
		// On the client there is no cascade and no drop; the server does both.
		if (world.isClientSide()) {
			return super.playerWillDestroy(world, pos, state, player);
		}
		// Length must be counted before cascadeSiblings clears the chain; afterwards only this
		// cell would remain.
		int length = countChain(world, pos);
		cascadeSiblings(world, pos);
		if (player == null || !player.getAbilities().instabuild) {
			int idx = Math.max(1, Math.min(8, length)) - 1;
			ItemStack stack = new ItemStack(sailItemTable()[idx]);
			var color = state.getValue(COLOR);
			if (supportsDye()) {
				net.galbenix.mod.item.WoolBlockItem.applyDyedColor(stack, color);
			}
			net.minecraft.world.entity.item.ItemEntity drop =
					new net.minecraft.world.entity.item.ItemEntity(
							world,
							pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
							stack);
			drop.setDefaultPickUpDelay();
			world.addFreshEntity(drop);
		}
		// The marker is set even in creative, where nothing dropped, so the removal hook spawns no
		// item either. The position is stored immutable because the incoming pos may be mutable.
		SUPPRESS_ONSTATE_DROP.set(pos.immutable());
		return super.playerWillDestroy(world, pos, state, player);
	}

	/** Removal not already handled by {@link #playerWillDestroy}: drops one
	 *  sail item sized by the chain length and clears the rest of the chain. */
	@Override
	protected void affectNeighborsAfterRemoval(
			BlockState state, ServerLevel world, BlockPos pos,
			boolean moved) {
		super.affectNeighborsAfterRemoval(state, world, pos, moved);

		BlockState newState = world.getBlockState(pos);
		// A change to another sail state, such as a recolour or a boss flag update, is not a
		// removal.
		if (newState.getBlock() instanceof SailBlock) {
			return; // replaced by another sail state
		}

		if (IN_CASCADE.get()) {
			return; // removed by a running cascade
		}

		// playerWillDestroy already dropped for this position; consume the marker.
		BlockPos pending = SUPPRESS_ONSTATE_DROP.get();
		// The marker is cleared only when it matches this position; a marker for any other
		// position stays until it is overwritten.
		if (pending != null && pending.equals(pos)) {
			SUPPRESS_ONSTATE_DROP.set(null);
			return;
		}

		// With SUPPRESS_DROPS set the item is skipped, but the chain is still cleared below.
		if (!SUPPRESS_DROPS.get()) {
			// Drop size = this block plus the rest of its chain.
			int length = 1 + countChainExcluding(world, pos);

			int idx = Math.max(1, Math.min(8, length)) - 1;
			ItemStack stack = new ItemStack(sailItemTable()[idx]);
			var color = state.getValue(COLOR);
			if (supportsDye()) {
				net.galbenix.mod.item.WoolBlockItem.applyDyedColor(stack, color);
			}
			ItemEntity drop = new ItemEntity(world,
					pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
			drop.setDefaultPickUpDelay();
			world.addFreshEntity(drop);
		}

		cascadeSiblings(world, pos);
	}

	/** Counts the chain's sail blocks above and below {@code pos}, not
	 *  counting {@code pos} itself. */
	private static int countChainExcluding(ServerLevel world, BlockPos pos) {
		// Going up, a BOTTOM or SINGLE cell belongs to another chain and stops the count; a TOP is
		// counted and ends it. The walk down mirrors this.
		int n = 0;
		// Up chain.
		BlockPos cursor = pos.above();
		while (true) {
			BlockState bs = world.getBlockState(cursor);
			if (!(bs.getBlock() instanceof SailBlock)) break;
			Part part = bs.getValue(PART);
			if (part == Part.BOTTOM || part == Part.SINGLE) break;
			n++;
			if (part == Part.TOP) break;
			cursor = cursor.above();
		}
		// Down chain.
		cursor = pos.below();
		while (true) {
			BlockState bs = world.getBlockState(cursor);
			if (!(bs.getBlock() instanceof SailBlock)) break;
			Part part = bs.getValue(PART);
			if (part == Part.TOP || part == Part.SINGLE) break;
			n++;
			if (part == Part.BOTTOM) break;
			cursor = cursor.below();
		}
		return n;
	}

	/** Clears the chain's sail blocks above and below {@code pos}. IN_CASCADE
	 *  is set meanwhile so their removal hooks don't drop items. */
	private static void cascadeSiblings(net.minecraft.world.level.Level world, BlockPos pos) {
		// The previous value is saved so nested cascades restore it. The UPDATE_ALL removals below
		// re-enter affectNeighborsAfterRemoval on this thread, where IN_CASCADE makes them return
		// early.
		Boolean prev = IN_CASCADE.get();
		IN_CASCADE.set(true);
		try {
			BlockPos cursor = pos.above();
			while (true) {
				BlockState bs = world.getBlockState(cursor);
				if (!(bs.getBlock() instanceof SailBlock)) break;
				Part part = bs.getValue(PART);
				if (part == Part.BOTTOM || part == Part.SINGLE) break;
				world.setBlock(cursor,
						net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
						net.minecraft.world.level.block.Block.UPDATE_ALL);
				if (part == Part.TOP) break;
				cursor = cursor.above();
			}
			cursor = pos.below();
			while (true) {
				BlockState bs = world.getBlockState(cursor);
				if (!(bs.getBlock() instanceof SailBlock)) break;
				Part part = bs.getValue(PART);
				if (part == Part.TOP || part == Part.SINGLE) break;
				world.setBlock(cursor,
						net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
						net.minecraft.world.level.block.Block.UPDATE_ALL);
				if (part == Part.BOTTOM) break;
				cursor = cursor.below();
			}
		} finally {
			// The value is restored in finally, so an exception cannot leave drops suppressed on
			// this thread.
			IN_CASCADE.set(prev);
		}
	}

	/** Walks up the column to the chain's TOP or SINGLE cell, or the highest
	 *  sail block if the chain ends earlier. Returns {@code pos} unchanged if
	 *  it is not a sail block. */
	public static BlockPos findChainTop(net.minecraft.world.level.Level world, BlockPos pos) {
		BlockPos cursor = pos;
		// For a start position that is not a sail, the loop body never runs.
		while (world.getBlockState(cursor).getBlock() instanceof SailBlock) {
			var part = world.getBlockState(cursor).getValue(PART);
			if (part == Part.TOP || part == Part.SINGLE) return cursor;
			BlockPos up = cursor.above();
			if (!(world.getBlockState(up).getBlock() instanceof SailBlock)) return cursor;
			cursor = up;
		}
		return pos;
	}

	/** Number of sail blocks in the chain containing {@code pos}, counted from
	 *  its top down to the BOTTOM or SINGLE cell. 0 if {@code pos} is not a
	 *  sail block. */
	public static int countChain(net.minecraft.world.level.Level world, BlockPos pos) {
		BlockPos top = findChainTop(world, pos);
		int n = 0;
		BlockPos cursor = top;
		// The count goes down to the first BOTTOM or SINGLE, or to a non-sail block.
		// TOP/MIDDLE/BOTTOM gives 3 and SINGLE gives 1.
		while (world.getBlockState(cursor).getBlock() instanceof SailBlock) {
			var part = world.getBlockState(cursor).getValue(PART);
			n++;
			if (part == Part.BOTTOM || part == Part.SINGLE) break;
			cursor = cursor.below();
		}
		return n;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only FACING turns; the boss and billow flags keep their values.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	/**
	 * The serialized names are used as block state values, so renaming a constant changes how
	 * saved states are read.
	 */
	public enum Part implements StringRepresentable {
		SINGLE,
		BOTTOM,
		MIDDLE,
		TOP;

		@Override
		public String getSerializedName() {
			// Locale.ROOT keeps the lowercase names the same under every system locale.
			return this.name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	public enum Billow implements StringRepresentable {
		NONE,
		FORE,
		AFT;

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(java.util.Locale.ROOT);
		}
	}
}
