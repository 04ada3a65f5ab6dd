// Stand-in for Minecraft's AbstractBannerBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractBannerBlock extends Block {
    public AbstractBannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
