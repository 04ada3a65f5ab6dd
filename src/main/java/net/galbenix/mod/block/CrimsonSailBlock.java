/*
 * A sail block that keeps SailBlock's behaviour but supplies its own item table and reports that
 * it takes no dye.
 */
package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.galbenix.mod.MagicDriveMod;

/**
 * Crimson sail variant. Uses its own sail item table and doesn't take dye.
 */
public class CrimsonSailBlock extends SailBlock {
    /**
     * Returned by codec() below, so this subtype is built from its properties rather than through
     * SailBlock's codec.
     */
    public static final MapCodec<CrimsonSailBlock> CODEC = simpleCodec(CrimsonSailBlock::new);

    public CrimsonSailBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends SailBlock> codec() {
        return CODEC;
    }

    @Override protected Item[] sailItemTable() { return MagicDriveMod.CRIMSON_SAIL_ITEMS; }
    /**
     * Returning false turns off the dye path in SailBlock.
     */
    @Override protected boolean supportsDye() { return false; }
}
