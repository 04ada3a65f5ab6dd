// Stand-in for Minecraft's PathNavigation (net.minecraft.world.entity.ai.navigation), written from the mod's callers.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Walks its mob in a straight line toward a target point (no path finding). */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        // Always true here; Minecraft returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean isDone() { return target == null; }

    public void stop() { this.target = null; }

    public void tick() {
        if (target == null) return;
        Vec3 pos = mob.position();
        Vec3 d = target.subtract(pos);
        double dist = d.length();
        double step = 0.25 * speed;
        if (dist <= step || dist < 0.5) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
            return;
        }
        Vec3 move = d.scale(step / dist);
        mob.setPos(pos.x + move.x, pos.y + move.y, pos.z + move.z);
    }
}
