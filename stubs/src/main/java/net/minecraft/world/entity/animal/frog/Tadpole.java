// Stand-in for Minecraft's Tadpole (net.minecraft.world.entity.animal.frog), written from the mod's callers.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.level.Level;

public class Tadpole extends WaterAnimal {
    public Tadpole(EntityType<? extends Tadpole> type, Level level) {
        super(type, level);
    }
}
