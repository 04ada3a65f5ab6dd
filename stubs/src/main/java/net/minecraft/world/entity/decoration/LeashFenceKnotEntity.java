// Stand-in for Minecraft's LeashFenceKnotEntity (net.minecraft.world.entity.decoration), written from the mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** The knot a lead makes on a fence. */
public class LeashFenceKnotEntity extends BlockAttachedEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    public LeashFenceKnotEntity(Level level, BlockPos pos) {
        this(EntityTypes.LEASH_KNOT, level);
        setBlockPos(pos);
    }

    /** The knot already on the fence at {@code pos}, or a new one added to the level. */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, new AABB(pos).inflate(1.0))) {
            if (knot.getPos().equals(pos)) return knot;
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(level, pos);
        level.addFreshEntity(knot);
        return knot;
    }
}
