// Stand-in for Minecraft's DamageSources (net.minecraft.world.damagesource), written from the mod's callers.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Makes the damage sources of a level. */
public class DamageSources {
    /**
     * Builds a fresh keyed source on each call. The game resolves keys in its registry and caches
     * common sources such as lava.
     */
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(key, direct, causing);
    }

    public DamageSource lava() { return source(DamageTypes.LAVA); }

    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof net.minecraft.world.entity.player.Player
                ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource explosion(Vec3 at) { return new DamageSource(DamageTypes.EXPLOSION, at); }
}
