package net.galbenix.mod.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.network.DeckWalkerNudgePayload;

/**
 * Client-side drain for {@link DeckWalkerNudgePayload}.
 *
 * <p>Each received nudge is applied to the local player on the client thread: the position
 * delta is added to the current position (and to the previous-tick position, so there is no
 * interpolation), and a non-trivial yaw delta is added to the body, head and view rotation.
 * There is no buffer, no lerp drain, and no warmup ramp.
 */
public final class DeckWalkerNudgeQueue {
	private DeckWalkerNudgeQueue(){}

	/** Set to {@code true} to log server→client delivery + apply timing via {@code [DeckWalkerNudgeQueue APPLY]}. */
	public static boolean DEBUG_NUDGE_TIMING = false;

	public static void register() {
		// The receiver is not on the client thread, so all player access is deferred through
		// execute.
		ClientPlayNetworking.registerGlobalReceiver(DeckWalkerNudgePayload.ID, (payload, context) -> {
			Minecraft client = context.client();
			// Taken before queuing, so the log shows the wait between arrival and apply.
			long arriveMs = System.currentTimeMillis();
			client.execute(() -> {
				// With no player, the nudge is dropped and not retried.
				if(client.player == null){
					return;
				}
				LocalPlayer lp = client.player;
				double preX = lp.getX();
				double preY = lp.getY();
				double preZ = lp.getZ();
				double newX = preX + payload.dx();
				double newY = preY + payload.dy();
				double newZ = preZ + payload.dz();

				lp.setPos(newX, newY, newZ);
				// Previous-tick position equals the new one, so rendering interpolates between
				// identical points and the shift shows in one frame without a slide.
				lp.xo = newX;
				lp.yo = newY;
				lp.zo = newZ;

				// Yaw deltas of 0.001 degrees or less leave rotation unchanged.
				if(Math.abs(payload.yawDelta()) > 0.001f){
					lp.setYRot(lp.getYRot() + payload.yawDelta());
					lp.setYHeadRot(lp.getYHeadRot() + payload.yawDelta());
					lp.setYBodyRot(lp.getVisualRotationYInDegrees() + payload.yawDelta());
				}

				// Either the global flag or the per-payload flag turns on logging.
				if(DEBUG_NUDGE_TIMING || payload.debug()){
					long applyMs = System.currentTimeMillis();
					MagicDriveMod.LOGGER.info("[DeckWalkerNudgeQueue APPLY] arriveMs={} applyMs={} netToApplyMs={} dx={} dz={} preZ={} postZ={}",
							arriveMs, applyMs, applyMs - arriveMs,
							String.format("%.4f", payload.dx()), String.format("%.4f", payload.dz()),
							String.format("%.4f", preZ), String.format("%.4f", newZ));
				}
			});
		});
	}
}
