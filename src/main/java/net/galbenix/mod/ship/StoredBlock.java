package net.galbenix.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * One block of a ship in relative (integer) coordinates.
 * {@link #blockEntityNbt} carries the block's BlockEntity payload when it has
 * one (chests, furnaces, signs, ...); null for plain blocks.
 */
public record StoredBlock(BlockPos relativePos, BlockState blockState, @Nullable CompoundTag blockEntityNbt) {

	/**
	 * Uses the same keys as toNbt/fromNbt. An absent BlockEntityData key means a plain block.
	 */
	public void writeTo(ValueOutput view) {
		// The relative offset is packed into one long via BlockPos.asLong, so each axis must stay
		// within that packing's range.
		view.putLong("Pos", relativePos.asLong());
		view.store("State", BlockState.CODEC, blockState);
		if (blockEntityNbt != null) {
			view.store("BlockEntityData", CompoundTag.CODEC, blockEntityNbt);
		}
	}

	public static StoredBlock readFrom(ValueInput view) {
		// A missing Pos decodes as offset 0,0,0, and a missing or unreadable State as air.
		BlockPos pos = BlockPos.of(view.getLongOr("Pos", 0L));
		BlockState state = view.read("State", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
		CompoundTag beNbt = view.read("BlockEntityData", CompoundTag.CODEC).orElse(null);
		return new StoredBlock(pos, state, beNbt);
	}

	public CompoundTag toNbt() {
		CompoundTag nbt = new CompoundTag();
		nbt.putLong("Pos", relativePos.asLong());
		nbt.put("State", NbtUtils.writeBlockState(blockState));
		if (blockEntityNbt != null) {
			// Copies so that callers mutating the returned tag leave this record's payload
			// unchanged.
			nbt.put("BlockEntityData", blockEntityNbt.copy());
		}
		return nbt;
	}

	/**
	 * NBT snapshot for the client mirror: same as {@link #toNbt} but the
	 * block-entity payload is stripped of server-only fields (command data,
	 * loot tables, lock tokens). Inventory items are kept only for brewing
	 * stands and chiseled bookshelves.
	 */
	public CompoundTag toClientNbt() {
		// Pos and State are written exactly as in toNbt, so fromNbt reads either output.
		CompoundTag nbt = new CompoundTag();
		nbt.putLong("Pos", relativePos.asLong());
		nbt.put("State", NbtUtils.writeBlockState(blockState));
		if (blockEntityNbt != null) {
			nbt.put("BlockEntityData", stripServerOnly(blockEntityNbt));
		}
		return nbt;
	}

	private static CompoundTag stripServerOnly(CompoundTag src) {
		// Works on a copy so the removals never touch the stored payload.
		CompoundTag out = src.copy();
		// A payload without an id matches neither type below, so its Items are removed.
		String beId = out.getStringOr("id", "");
		boolean keepItems = beId.equals("minecraft:brewing_stand")
			|| beId.equals("minecraft:chiseled_bookshelf");
		if (!keepItems) {
			out.remove("Items");
		}
		out.remove("Lock");
		out.remove("LootTable");
		out.remove("LootTableSeed");
		out.remove("Command");
		out.remove("LastOutput");
		out.remove("TrackOutput");
		return out;
	}

	public static StoredBlock fromNbt(CompoundTag nbt) {
		BlockPos pos = BlockPos.of(nbt.getLongOr("Pos", 0L));
		BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, nbt.getCompoundOrEmpty("State"));
		// An absent or non-compound BlockEntityData yields null, the same as a plain block.
		CompoundTag beNbt = nbt.getCompound("BlockEntityData").orElse(null);
		return new StoredBlock(pos, state, beNbt);
	}
}
