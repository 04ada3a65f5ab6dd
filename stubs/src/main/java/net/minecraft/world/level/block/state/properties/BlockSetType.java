// Stand-in for Minecraft's BlockSetType (net.minecraft.world.level.block.state.properties), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** A door/trapdoor material: whether a hand opens it and its sounds. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorOpen, SoundEvent doorClose) {
    public static final BlockSetType IRON = of("iron", false, "iron_door");
    public static final BlockSetType OAK = of("oak", true, "wooden_door");

    private static BlockSetType of(String name, boolean byHand, String soundBase) {
        return new BlockSetType(name, byHand,
                SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + soundBase + ".open")),
                SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + soundBase + ".close")));
    }
}
