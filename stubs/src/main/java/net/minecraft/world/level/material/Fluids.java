// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla fluids; each registers itself under its minecraft: id. */
public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid("empty", "", false));
    public static final Fluid WATER = register("water", new Fluid("water", "water", true));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid("flowing_water", "water", false));
    public static final Fluid LAVA = register("lava", new Fluid("lava", "lava", true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid("flowing_lava", "lava", false));

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
