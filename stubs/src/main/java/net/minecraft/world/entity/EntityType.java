// Stand-in for Minecraft's EntityType (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
    /** Every built type by its id, so saved entities can be made again from their "id". */
    private static final Map<Identifier, EntityType<?>> BY_ID = new LinkedHashMap<>();

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
               boolean serialize, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
        if (key != null) BY_ID.put(key.identifier(), this);
    }

    static {
        // Vanilla types register themselves when EntityTypes loads; BuiltInRegistries.ENTITY_TYPE loads this class first.
        EntityTypes.bootstrap();
    }

    static <T extends Entity> EntityType<T> vanilla(String path, EntityFactory<T> factory, EntityDimensions dims) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(path));
        // Each type here gets category MISC, no fire immunity, tracking range 10 and update
        // interval 20, unlike vanilla, where for example the pillager is a MONSTER and the cat a
        // CREATURE.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                new EntityType<>(factory, MobCategory.MISC, dims, false, true, 10, 20, key));
    }

    /** The id the type is registered under, else the id it was built with. */
    public static Identifier getKey(EntityType<?> type) {
        Identifier registered = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (registered != null) return registered;
        // Vanilla reads only the registry; here a type that was never registered still gives the
        // key it was built with.
        return type.key == null ? null : type.key.identifier();
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier ident = Identifier.tryParse(id);
        if (ident == null) return Optional.empty();
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(ident)) {
            return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(ident));
        }
        // Falls back to types made by Builder.build without being registered, which vanilla does
        // not find, since it looks only in the registry.
        return Optional.ofNullable(BY_ID.get(ident));
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getHeight() { return dimensions.height(); }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSerialize() { return serialize; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public String toShortString() {
        return key == null ? "unregistered" : key.identifier().getPath();
    }

    @Override
    public String toString() {
        return key == null ? "EntityType[unregistered]" : "EntityType[" + key.identifier() + "]";
    }

    /** Makes the entity saved in {@code tag} (by its "id"), loads its data and its passengers. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request,
                                             Function<Entity, Entity> onLoaded) {
        ValueInput input = TagValueInput.create(
                new net.minecraft.util.ProblemReporter.ScopedCollector(org.slf4j.LoggerFactory.getLogger("EntityType")),
                level.registryAccess(), tag);
        return loadEntityRecursive(input, level, request, onLoaded);
    }

    private static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnRequest request,
                                              Function<Entity, Entity> onLoaded) {
        Optional<EntityType<?>> type = input.getString("id").flatMap(EntityType::byString);
        if (type.isEmpty()) return null;
        Entity entity = type.get().create(level, request.reason());
        if (entity == null) return null;
        entity.load(input);
        Entity result = onLoaded.apply(entity);
        if (result == null) return null;
        for (ValueInput child : input.childrenListOrEmpty("Passengers")) {
            Entity passenger = loadEntityRecursive(child, level, request, onLoaded);
            if (passenger != null) passenger.startRiding(result, true, false);
        }
        return result;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune;
        private boolean serialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, clientTrackingRange,
                    updateInterval, key);
        }
    }
}
