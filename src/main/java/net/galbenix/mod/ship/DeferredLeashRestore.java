/*
 * Queues leash reattachments for mobs that are not loaded yet and settles them from a server tick
 * hook. queue stores the dimension, mob UUID, fence position and an expiry game time in one shared
 * static list. tick walks that list once per Overworld tick and either ties each found mob to a
 * knot on its fence, drops a lead where the fence stood, or drops a lead once the entry expires.
 * The first queue call registers both hooks.
 */
package net.galbenix.mod.ship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.galbenix.mod.MagicDriveMod;

/**
 * Deferred reattach of a leashed mob to its fence once the mob is
 * loaded again.
 *
 * The queue is processed on the Overworld tick. Mobs not found within
 * RETRY_TICKS drop a lead at their queued fence pos so the lead
 * isn't lost.
 */
public final class DeferredLeashRestore {
    /**
     * Game ticks an entry waits for its mob before it is given up and its lead dropped.
     */
    private static final int RETRY_TICKS = 100;

    private record Pending(ResourceKey<Level> dim, UUID mobUuid, BlockPos fencePos, long expiryGameTime) {}

    /**
     * Shared by every level and by every server run in the process; tick removes settled entries,
     * and SERVER_STOPPED empties it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Never reset, so queue registers the hooks at most once per process, even across a server
     * stop and start.
     */
    private static boolean tickHookRegistered = false;

    private DeferredLeashRestore() {}

    public static void queue(ServerLevel level, UUID mobUuid, BlockPos fencePos) {
        if (!tickHookRegistered) {
            tickHookRegistered = true;
            ServerTickEvents.END_LEVEL_TICK.register(DeferredLeashRestore::tick);
            // Clear queue on stop so lingering entries can't fire on
            // the next start of the same save.
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
        }
        // Example: queued at level game time 5000, the entry expires at 5100.
        PENDING.add(new Pending(level.dimension(), mobUuid, fencePos, level.getGameTime() + RETRY_TICKS));
    }

    private static void tick(ServerLevel level) {
        // END_LEVEL_TICK fires for every level, so this limits processing to one pass per server
        // tick; entries from other dimensions are still resolved through server.getLevel.
        if (level.dimension() != Level.OVERWORLD) return;
        if (PENDING.isEmpty()) return;
        MinecraftServer server = level.getServer();
        long now = level.getGameTime();

        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            ServerLevel el = server.getLevel(p.dim());
            if (el == null) continue; // dim not loaded this tick; try later
            Entity mob = el.getEntity(p.mobUuid());
            // Only a live Leashable mob settles the entry here; a missing or removed mob falls
            // through to the expiry check.
            if (mob instanceof Leashable leashable && !mob.isRemoved()) {
                if (el.getBlockState(p.fencePos()).is(BlockTags.FENCES)) {
                    LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(el, p.fencePos());
                    leashable.setLeashedTo(knot, true);
                    MagicDriveMod.LOGGER.info("Deferred leash restore: reattached mob {} to fence at {}",
                            p.mobUuid(), p.fencePos());
                } else {
                    Block.popResource(el, p.fencePos(), new ItemStack(Items.LEAD));
                    MagicDriveMod.LOGGER.info("Deferred leash restore: fence at {} gone — dropped lead",
                            p.fencePos());
                }
                // Removing through the iterator keeps the loop valid while the list shrinks.
                it.remove();
            } else if (now >= p.expiryGameTime()) {
                // now is the Overworld's game time, so with expiry 5100 the lead drops on the
                // first pass where that time has reached 5100 and the mob is still absent.
                Block.popResource(el, p.fencePos(), new ItemStack(Items.LEAD));
                MagicDriveMod.LOGGER.info("Deferred leash restore: mob {} never appeared — dropped lead at {}",
                        p.mobUuid(), p.fencePos());
                it.remove();
            }
        }
    }
}
