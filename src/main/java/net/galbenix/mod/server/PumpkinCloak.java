/*
 * Hides players whose lowercased profile name is in a fixed set from other players' tab lists
 * while a carved pumpkin is in their head slot. A server-end tick handler compares each matching
 * player's pumpkin state with the last state recorded in hiddenInTab. Only when that state changes
 * does it send every other player a player-info remove packet or an initializing add packet. A
 * join handler sends the newcomer removes for each matching player now wearing the pumpkin, and
 * disconnect drops the map entry.
 */
package net.galbenix.mod.server;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

public final class PumpkinCloak
{
    private PumpkinCloak()
    {
    }

    private static final Set<String> CLOAK_NAMES = Set.of("pumpkinwearer");

    public static boolean isCloakName(ServerPlayer player)
    {
        if (player == null) return false;
        if (CLOAK_NAMES.isEmpty()) return false;
        // Lowercasing with Locale.ROOT keeps matching independent of the server locale, so entries
        // in CLOAK_NAMES must be lowercase to ever match.
        return CLOAK_NAMES.contains(player.getGameProfile().name().toLowerCase(Locale.ROOT));
    }

    public static boolean isWearingCarvedPumpkin(ServerPlayer player)
    {
        if (player == null) return false;
        return player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
    }

    public static boolean suppressJoin(ServerPlayer player)
    {
        return isCloakName(player);
    }

    public static boolean cloaked(ServerPlayer player)
    {
        return isCloakName(player) && isWearingCarvedPumpkin(player);
    }

    /**
     * Last visibility sent to others per matching player, keyed by UUID; a missing entry counts as
     * not hidden.
     */
    private static final Map<UUID, Boolean> hiddenInTab = new HashMap<>();

    public static void register()
    {
        ServerTickEvents.END_SERVER_TICK.register(server ->
        {
            var list = server.getPlayerList();
            for (ServerPlayer player : list.getPlayers())
            {
                if (!isCloakName(player))
                {
                    continue;
                }
                boolean wantHidden = isWearingCarvedPumpkin(player);
                Boolean prev = hiddenInTab.get(player.getUUID());
                // A null entry reads as false, so a matching player first seen without the pumpkin
                // sends no add packet.
                boolean wasHidden = prev != null && prev;
                // Packets go out only on a transition, so a wearer causes one remove broadcast
                // rather than one per tick.
                if (wantHidden == wasHidden)
                {
                    continue;
                }
                hiddenInTab.put(player.getUUID(), wantHidden);

                if (wantHidden)
                {
                    var remove = new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()));
                    for (ServerPlayer other : list.getPlayers())
                    {
                        if (other != player)
                        {
                            other.connection.send(remove);
                        }
                    }
                }
                else
                {
                    // An initializing add carries the player's profile again, so clients that
                    // received the remove list them once more.
                    var add = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));
                    for (ServerPlayer other : list.getPlayers())
                    {
                        if (other != player)
                        {
                            other.connection.send(add);
                        }
                    }
                }
            }
        });

        // When someone joins, send them a synthetic REMOVE for every cloaked
        // wearer who's currently wearing the pumpkin and isn't the joiner.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
        {
            var joined = handler.getPlayer();
            for (ServerPlayer player : server.getPlayerList().getPlayers())
            {
                // The joiner is skipped so they are never removed from their own tab list.
                if (player == joined) continue;
                if (!isCloakName(player)) continue;
                if (!isWearingCarvedPumpkin(player)) continue;
                var remove = new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()));
                // This goes only to the joiner and leaves hiddenInTab untouched, since others
                // already got the remove when the state flipped.
                joined.connection.send(remove);
            }
        });

        // Clearing the entry means a player who rejoins wearing the pumpkin is seen as a fresh
        // transition and hidden again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                hiddenInTab.remove(handler.getPlayer().getUUID()));
    }
}
