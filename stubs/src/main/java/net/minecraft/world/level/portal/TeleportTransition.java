// Stand-in for Minecraft's TeleportTransition (net.minecraft.world.level.portal), written from the mod's callers.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/** Where a teleport goes: level, position, motion, rotation, and what to do afterwards. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> { };
    /** In the game this keeps the destination chunks loaded for a while; every chunk stays loaded here. */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> { };

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
