// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource), written from the mod's callers.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One instance of damage: its type, who caused it and where it came from. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    public Entity getEntity() { return causingEntity; }

    /** Where the damage came from: the given spot, else the direct entity's position. */
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public String getMsgId() { return type.identifier().getPath(); }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
