package net.galbenix.mod.ship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Per-tick retry probe for {@link DeckWalkerRejoinState}. After a player logs in holding a
 * recorded rejoin target, placement is re-attempted on every overworld tick, using the level
 * the player currently lives in. The probe completes one of three ways:
 * <ul>
 *   <li>Targeted ShipEntity is loaded -> teleport onto it, consume the RejoinTarget.</li>
 *   <li>The entry holds a fallback position (ship disassembled while offline) -> teleport there,
 *       consume the entry.</li>
 *   <li>Retry window expired without the ship loading -> consume the entry, log a note,
 *       and let the player sit at their saved Pos.</li>
 * </ul>
 */
public final class DeferredDeckWalkerRejoin
{
	/**
	 * Game ticks, about half a second at the standard 20 ticks per second.
	 */
	private static final int RETRY_TICKS = 10;

	private record Pending(UUID playerUuid, long expiryGameTime) {}

	/**
	 * Static and shared across levels. It is cleared on server stop so a later server in the same
	 * process starts empty.
	 */
	private static final List<Pending> PENDING = new ArrayList<>();
	private static boolean tickHookRegistered = false;

	private DeferredDeckWalkerRejoin() {}

	public static void attempt(ServerPlayer player)
	{
		if (!(player.level() instanceof ServerLevel level)) return;
		// The tick and stop hooks are registered once, on first use.
		ensureHook();

		DeckWalkerRejoinState rs = DeckWalkerRejoinState.get(level);
		DeckWalkerRejoinState.RejoinTarget target = rs.peek(player.getUUID());
		if (target == null) return;

		// Try once inline before registering for retries.
		if (tryResolve(player, level, rs, target)) return;

		// Example: game time 1000 gives expiry 1010.
		PENDING.add(new Pending(player.getUUID(), level.getGameTime() + RETRY_TICKS));
	}

	private static void ensureHook()
	{
		if (tickHookRegistered) return;
		tickHookRegistered = true;

		ServerTickEvents.END_LEVEL_TICK.register(DeferredDeckWalkerRejoin::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
	}

	private static void tick(ServerLevel level)
	{
		if (PENDING.isEmpty()) return;
		// END_LEVEL_TICK fires for every level. Filtering to the overworld processes each pending
		// player once per server tick.
		if (level.dimension() != Level.OVERWORLD) return;

		MinecraftServer server = level.getServer();

		long now = level.getGameTime();
		Iterator<Pending> it = PENDING.iterator();
		while (it.hasNext())
		{
			Pending p = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(p.playerUuid());
			// A player who left only drops the retry. The saved entry stays for their next login.
			if (player == null || !(player.level() instanceof ServerLevel pl))
			{
				it.remove();
				continue;
			}
			DeckWalkerRejoinState rs = DeckWalkerRejoinState.get(pl);
			DeckWalkerRejoinState.RejoinTarget target = rs.peek(p.playerUuid());
			// Already consumed elsewhere, so there is nothing to retry.
			if (target == null)
			{
				it.remove();
				continue;
			}

			if (tryResolve(player, pl, rs, target))
			{
				it.remove();
				continue;
			}

			// Checked after the attempt, so the expiry tick still gets one try.
			if (now >= p.expiryGameTime())
			{
				// Ship didn't load within the retry window. Drop the entry -- the player stays
				// where Vanilla saved their Pos.
				rs.consume(p.playerUuid());
				MagicDriveMod.LOGGER.info(
					"Deck-walker rejoin: ship {} not loaded within retry window; player {} stays at saved Pos",
					target.shipUuid(), player.getName().getString());
				it.remove();
			}
		}
	}

	/**
	 * Returns false only when the bound ship is not loaded yet. Every true path has consumed the
	 * entry.
	 */
	private static boolean tryResolve(ServerPlayer player, ServerLevel level, DeckWalkerRejoinState rs, DeckWalkerRejoinState.RejoinTarget target)
	{
		if (target.shipUuid() != null)
		{
			ShipEntity match = findShip(level, target.shipUuid());
			if (match == null) return false;

			// Convert ship-local meters to world and teleport, lifted 0.5 above the stored point.
			Vec3 w = match.shipLocalToWorld(target.localOffset());
			player.teleportTo(w.x, w.y + 0.5, w.z);
			rs.consume(player.getUUID());
			MagicDriveMod.LOGGER.info(
				"Deck-walker rejoin: teleported {} onto ship {} at {}",
				player.getName().getString(), match.getUUID(), w);
			return true;
		}
		// Ship disassembled during disconnect; rejoin at the recorded fallback position.
		if (target.fallbackPos() != null)
		{
			Vec3 w = target.fallbackPos();
			player.teleportTo(w.x, w.y + 1.0, w.z);
			rs.consume(player.getUUID());
			MagicDriveMod.LOGGER.info(
				"Deck-walker rejoin: ship was disassembled offline; teleported {} to deck cell {}",
				player.getName().getString(), w);
			return true;
		}
		// Neither ship nor fallback: nothing to place, just drop the entry.
		rs.consume(player.getUUID());
		return true;
	}

	private static ShipEntity findShip(ServerLevel level, UUID shipUuid)
	{
		// Scan the whole level for the ship entity.
		AABB big = new AABB(-3.0e7, level.getMinY(), -3.0e7, 3.0e7, level.getMaxY(), 3.0e7);
		for (ShipEntity ship : level.getEntitiesOfClass(ShipEntity.class, big, s -> !s.isRemoved()))
		{
			if (ship.getUUID().equals(shipUuid)) return ship;
		}
		return null;
	}
}
