/*
 * Mixin interface that, once applied to Cat, lets other code call Cat's setVariant with a
 * CatVariant holder through magicdrive$setVariant.
 */
package net.galbenix.mod.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.CatVariant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for {@code Cat.setVariant(Holder<CatVariant>)}.
 */
@Mixin(Cat.class)
public interface CatVariantInvoker {
    @Invoker("setVariant")
    void magicdrive$setVariant(Holder<CatVariant> variant);
}
