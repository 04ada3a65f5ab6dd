package net.galbenix.mod.ship;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;

/**
 * When {@link MagicDriveMod#DISABLE_POWERED_ELYTRA} is on and a player with equipped Elytra
 * starts a riptide launch from a trident, halve the launch velocity and, if the launch
 * happened in rain rather than water, put tridents on cooldown.
 */
public final class ElytraRiptideGuard {
    private static final double VELOCITY_SCALE = 0.5;
    /**
     * 20 * 15 = 300 ticks, which is 15 seconds.
     */
    private static final int RAIN_COOLDOWN_TICKS = 20 * 15;

    private ElytraRiptideGuard() {}

    /**
     * Holds each player's previous riptide state, so a launch is handled only on the false-to-true
     * edge, once per spin.
     */
    private static final Map<UUID, Boolean> lastRiptidingState = new HashMap<>();

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(world -> {
            boolean ruleOn = world.getGameRules().get(MagicDriveMod.DISABLE_POWERED_ELYTRA);
            for (ServerPlayer player : world.players()) {
                boolean nowRiptiding = player.isAutoSpinAttack();
                // An unseen player defaults to false, so a player already spinning when first seen
                // counts as launching.
                boolean wasRiptiding = lastRiptidingState.getOrDefault(player.getUUID(), false);
                if (ruleOn && nowRiptiding && !wasRiptiding) {
                    handleRiptideLaunch(player);
                }
                // State is stored even while the rule is off, so turning the rule on mid-spin does
                // not trigger a launch.
                lastRiptidingState.put(player.getUUID(), nowRiptiding);
            }
            // Clean up departed players every 256 ticks.
            if ((world.getGameTime() & 0xFF) == 0) {
                // Only players no longer on the server are removed. With a null server the
                // predicate is false and every entry is kept.
                lastRiptidingState.keySet().removeIf(uuid ->
                        world.getServer() != null
                                && world.getServer().getPlayerList().getPlayer(uuid) == null);
            }
        });
    }

    private static void handleRiptideLaunch(ServerPlayer player) {
        // Only apply when launching with Elytra.
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;

        Vec3 v = player.getDeltaMovement();
        // For example, a launch of (0, 2, 4) becomes (0, 1, 2).
        player.setDeltaMovement(v.scale(VELOCITY_SCALE));
        // Sync the new velocity to the client.
        player.needsSync = true;

        // Launched from rain rather than water: put tridents on cooldown.
        if (!player.isInWater() && player.level().isRaining()) {
            player.getCooldowns().addCooldown(Items.TRIDENT.getDefaultInstance(), RAIN_COOLDOWN_TICKS);
        }
    }
}
