package net.galbenix.mod.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * World-level pending-rejoin map for the deck-walker save/disconnect/rejoin flow.
 *
 * When a player logs out walking on a ship, a RejoinTarget holding the ship and the player's
 * ship-local offset is recorded here. On login, {@link DeferredDeckWalkerRejoin} retries
 * placement for a short window, since the ship may not be loaded yet.
 *
 * If the source ship disassembles while the player is offline, the entry is turned into a
 * position-only fallback by {@link #onShipDisassembled}.
 *
 * Consumed (cleared) on first successful placement.
 */
public class DeckWalkerRejoinState extends SavedData
{
	public static final String ID = "magicdrive_deck_walker_rejoin";

	/**
	 * Either shipUuid with localOffset is set, or shipUuid is null and fallbackPos holds the
	 * landing point.
	 */
	public record RejoinTarget(UUID playerUuid, UUID shipUuid, Vec3 localOffset, Vec3 fallbackPos)
	{
		// Sentinel UUID encodes "no ship bound".
		private static final UUID NO_SHIP_UUID = new UUID(0L, 0L);

		/**
		 * Codec fields cannot hold null, so a null ship and fallback are written as sentinel
		 * values and decode turns them back into null. A fallback of exactly (0,0,0) therefore
		 * reloads as no fallback.
		 */
		static final Codec<RejoinTarget> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("Player").forGetter(RejoinTarget::playerUuid),
			UUIDUtil.CODEC.optionalFieldOf("Ship", NO_SHIP_UUID).forGetter(t -> t.shipUuid() != null ? t.shipUuid() : NO_SHIP_UUID),
			Vec3.CODEC.optionalFieldOf("Local", Vec3.ZERO).forGetter(RejoinTarget::localOffset),
			Vec3.CODEC.optionalFieldOf("Fallback", Vec3.ZERO).forGetter(t -> t.fallbackPos() != null ? t.fallbackPos() : Vec3.ZERO)
		).apply(i, (player, ship, local, fallback) -> decode(player, ship, local, fallback)));

		private static RejoinTarget decode(UUID player, UUID ship, Vec3 local, Vec3 fallback)
		{
			return new RejoinTarget(
				player,
				ship.equals(NO_SHIP_UUID) ? null : ship,
				local,
				fallback.equals(Vec3.ZERO) ? null : fallback);
		}
	}

	/**
	 * Saved as a list and re-keyed by player on load, where a later duplicate player wins.
	 */
	private static final Codec<DeckWalkerRejoinState> CODEC = RejoinTarget.CODEC.listOf()
		.xmap(DeckWalkerRejoinState::fromRows, DeckWalkerRejoinState::toRows);

	public static final SavedDataType<DeckWalkerRejoinState> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("magicdrive", ID),
		DeckWalkerRejoinState::new,
		CODEC,
		null
	);

	/**
	 * At most one pending target per player.
	 */
	private final Map<UUID, RejoinTarget> entries = new HashMap<>();

	public static DeckWalkerRejoinState get(ServerLevel world)
	{
		return world.getDataStorage().computeIfAbsent(TYPE);
	}

	/** Records the ship and ship-local offset of a player disconnecting while deck-walking. */
	public void recordDisconnect(UUID playerUuid, UUID shipUuid, Vec3 localOffset)
	{
		// Replaces any earlier entry for the player. There is no fallback yet because the ship
		// still exists.
		entries.put(playerUuid, new RejoinTarget(playerUuid, shipUuid, localOffset, null));
		setDirty();
	}

	/**
	 * Reads without removing and without marking dirty.
	 */
	public RejoinTarget peek(UUID playerUuid)
	{
		return entries.get(playerUuid);
	}

	/**
	 * Marks dirty only when something was actually removed.
	 */
	public RejoinTarget consume(UUID playerUuid)
	{
		RejoinTarget t = entries.remove(playerUuid);
		if (t != null) setDirty();
		return t;
	}

	/**
	 * Entries pointing at the just-disassembled ship get re-keyed to a position-only fallback
	 * by running the captured ship-local offset through localToWorld. Entries whose shipUuid is
	 * already null are left untouched.
	 *
	 * If the transform throws or yields a non-finite position, the disassembly origin is used.
	 */
	public void onShipDisassembled(UUID shipUuid, Vec3 disassemblyOrigin, Function<Vec3, Vec3> localToWorld)
	{
		boolean changed = false;
		// setValue during iteration is not a structural change, so no
		// ConcurrentModificationException is thrown.
		for (Map.Entry<UUID, RejoinTarget> entry : entries.entrySet())
		{
			RejoinTarget t = entry.getValue();
			if (t.shipUuid() == null || !t.shipUuid().equals(shipUuid))
			{
				continue;
			}
			Vec3 landing = disassemblyOrigin;
			try
			{
				Vec3 w = localToWorld.apply(t.localOffset());
				// Null, NaN or infinite results keep the disassembly origin.
				if (w != null && Double.isFinite(w.x) && Double.isFinite(w.y) && Double.isFinite(w.z))
				{
					landing = w;
				}
			}
			catch (RuntimeException ignored)
			{
			}
			// The ship link is cleared and the offset zeroed, so after reload this entry takes the
			// fallback path.
			entry.setValue(new RejoinTarget(t.playerUuid(), null, Vec3.ZERO, landing));
			changed = true;
		}
		if (changed) setDirty();
	}

	/** Remove the entry for a player without teleporting. */
	public void clear(UUID playerUuid)
	{
		if (entries.remove(playerUuid) != null) setDirty();
	}

	private static DeckWalkerRejoinState fromRows(List<RejoinTarget> rows)
	{
		DeckWalkerRejoinState s = new DeckWalkerRejoinState();
		for (RejoinTarget r : rows)
		{
			s.entries.put(r.playerUuid(), r);
		}
		return s;
	}

	private static List<RejoinTarget> toRows(DeckWalkerRejoinState s)
	{
		// Saved order follows the HashMap and is unspecified.
		return List.copyOf(s.entries.values());
	}
}
