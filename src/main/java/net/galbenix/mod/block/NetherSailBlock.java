package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.galbenix.mod.MagicDriveMod;

/**
 * Nether-fabric variant of {@link SailBlock}: uses
 * {@link MagicDriveMod#NETHER_SAIL_ITEMS} as its sail-items table and
 * does not support dyeing.
 */
public class NetherSailBlock extends SailBlock {

	/**
	 * This codec builds this subclass, so decoded blocks keep the nether item table and the
	 * disabled dyeing.
	 */
	public static final MapCodec<NetherSailBlock> CODEC =
			simpleCodec(NetherSailBlock::new);

	public NetherSailBlock(BlockBehaviour.Properties settings) {
		super(settings);
	}

	@Override
	protected MapCodec<? extends SailBlock> codec() {
		return CODEC;
	}

	@Override
	protected Item[] sailItemTable() {
		return MagicDriveMod.NETHER_SAIL_ITEMS;
	}

	@Override
	protected boolean supportsDye() {
		return false;
	}
}
