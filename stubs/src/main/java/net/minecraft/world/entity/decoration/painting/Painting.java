// Stand-in for Minecraft's Painting (net.minecraft.world.entity.decoration.painting), written from the mod's callers.
package net.minecraft.world.entity.decoration.painting;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A painting on a wall; saves its motif id as "variant" and its facing as a 2D "facing" byte. */
public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant = new KeyedHolder(
            ResourceKey.create(Registries.PAINTING_VARIANT, Identifier.withDefaultNamespace("kebab")));

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Holder<PaintingVariant> getVariant() { return variant; }

    public void setVariant(Holder<PaintingVariant> variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte("facing", (byte) direction.get2DDataValue());
        if (variant != null) {
            variant.unwrapKey().ifPresent(k -> output.putString("variant", k.identifier().toString()));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setDirection(Direction.from2DDataValue(input.getByteOr("facing", (byte) 0)));
        input.getString("variant").map(Identifier::tryParse).ifPresent(id -> {
            ResourceKey<PaintingVariant> key = ResourceKey.create(Registries.PAINTING_VARIANT, id);
            Optional<Registry<PaintingVariant>> reg = level() == null ? Optional.empty()
                    : level().registryAccess().lookup(Registries.PAINTING_VARIANT);
            Optional<? extends Holder<PaintingVariant>> found = reg.flatMap(r -> r.get(id));
            // An id missing from the registry still becomes the variant here, where Minecraft's
            // codec fails to read it.
            this.variant = found.isPresent() ? found.get() : new KeyedHolder(key);
        });
    }

    /** A motif known only by its id (not in this level's registry). */
    private record KeyedHolder(ResourceKey<PaintingVariant> key) implements Holder<PaintingVariant> {
        @Override
        public PaintingVariant value() { return new PaintingVariant(1, 1, key.identifier()); }

        @Override
        public Optional<ResourceKey<PaintingVariant>> unwrapKey() { return Optional.of(key); }
    }
}
