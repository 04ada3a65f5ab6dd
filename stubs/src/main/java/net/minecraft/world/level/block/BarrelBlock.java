// Stand-in for Minecraft's BarrelBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BarrelBlock extends Block {
    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
