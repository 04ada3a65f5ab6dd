// Stand-in for Minecraft's ServerExplosion (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion in a server level: breaks the blocks within its radius whose blast resistance
 * is below its power (unless the interaction keeps blocks).
 */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean breaksBlocks;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    /** Runs the explosion; returns how many blocks it broke. */
    public int explode() {
        List<BlockPos> broken = new ArrayList<>();
        if (breaksBlocks) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(center);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos p = c.offset(dx, dy, dz);
                        if (Vec3.atCenterOf(p).distanceTo(center) > radius) continue;
                        BlockState s = level.getBlockState(p);
                        if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                        float resistance = s.getBlock().properties().explosionResistance();
                        if (resistance >= radius * 4.0f) continue;
                        broken.add(p);
                    }
                }
            }
            for (BlockPos p : broken) level.destroyBlock(p, true, source);
        }
        return broken.size();
    }
}
