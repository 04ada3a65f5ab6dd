// Stand-in for Minecraft's DecoratedPotBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DecoratedPotBlock extends Block {
    public DecoratedPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
