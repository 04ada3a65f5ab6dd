// Stand-in for Minecraft's WeatheringCopperBlocks (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.List;

/** The copper block in each weathering stage, plain and waxed (Blocks.COPPER_BLOCK). */
public record WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized,
                                     Block waxed, Block waxedExposed, Block waxedWeathered, Block waxedOxidized) {
    public List<Block> asList() {
        return List.of(unaffected, exposed, weathered, oxidized, waxed, waxedExposed, waxedWeathered, waxedOxidized);
    }
}
