// Stand-in for Minecraft's Cat (net.minecraft.world.entity.animal.feline), written from the mod's callers.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    /**
     * Always starts tabby; nothing here picks a coat at spawn, as Minecraft does.
     */
    private Holder<CatVariant> variant = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
            .lookupOrThrow(Registries.CAT_VARIANT).getOrThrow(CatVariants.TABBY);

    public Holder<CatVariant> getVariant() { return variant; }

    private void setVariant(Holder<CatVariant> variant) { this.variant = variant; }
}
