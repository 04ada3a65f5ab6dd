// Stand-in for Minecraft's BuiltinStructures (net.minecraft.world.level.levelgen.structure), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltinStructures {
    private BuiltinStructures() {}

    /**
     * Only this key exists here; Minecraft's class defines one per built-in structure.
     */
    public static final ResourceKey<Structure> PILLAGER_OUTPOST =
            ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("pillager_outpost"));
}
