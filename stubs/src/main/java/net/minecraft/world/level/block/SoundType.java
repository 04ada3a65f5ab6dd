// Stand-in for Minecraft's SoundType (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType METAL = new SoundType("metal");

    /**
     * Holds only the break sound; Minecraft's SoundType also has volume, pitch and other sounds.
     */
    private final SoundEvent breakSound;

    private SoundType(String name) {
        this.breakSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + ".break"));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
