// Stand-in for Minecraft's CollisionContext (net.minecraft.world.phys.shapes), written from the mod's callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a block's shape. */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

}
