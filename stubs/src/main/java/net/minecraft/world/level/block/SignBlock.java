// Stand-in for Minecraft's SignBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SignBlock extends Block {
    public SignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
