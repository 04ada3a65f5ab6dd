// Stand-in for Minecraft's ProjectileUtil (net.minecraft.world.entity.projectile), written from the mod's callers.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity in {@code box} (passing {@code filter}) whose slightly grown box the segment start-end crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, box, filter, 0.3f);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            AABB grown = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = grown.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hit = e;
                    hitPos = clip.get();
                }
            } else if (grown.contains(start) && best > 0) {
                // An entity whose grown box already holds the start counts as hit at distance 0 in
                // this stub, unlike Minecraft's projectile overload, which only takes entities the
                // segment clips into.
                best = 0;
                hit = e;
                hitPos = start;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
}
