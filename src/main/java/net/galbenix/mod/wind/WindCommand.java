/*
 * Builds an operator-only /wind command tree over the static wind state in WindState. Bare /wind
 * and /wind info report it; freeze and thaw toggle the random walks; speed and direction force
 * values. Each change is announced to other operators through sendSuccess with broadcast true.
 */
package net.galbenix.mod.wind;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /wind} — lets operators inspect the wind, freeze the random walks,
 * or force a direction / base speed. Changes are server-global.
 */
public final class WindCommand {

	private WindCommand() {
	}

	public static void register() {
		// The tree is added inside the registration callback, so register() has to run before the
		// server builds its dispatcher; the gamemaster permission check covers every subcommand,
		// info included.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
			dispatcher.register(Commands.literal("wind")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.executes(WindCommand::info)
				.then(Commands.literal("info").executes(WindCommand::info))
				.then(Commands.literal("freeze").executes(ctx -> {
					WindState.setFrozen(true);
					ctx.getSource().sendSuccess(() -> Component.literal("Wind random walks frozen."), true);
					return 1;
				}))
				.then(Commands.literal("thaw").executes(ctx -> {
					WindState.setFrozen(false);
					ctx.getSource().sendSuccess(() -> Component.literal("Wind random walks resumed."), true);
					return 1;
				}))
				.then(Commands.literal("speed")
					.then(Commands.argument("bps", FloatArgumentType.floatArg(0f, WindState.MAX_SPEED))
						.executes(ctx -> {
							float v = FloatArgumentType.getFloat(ctx, "bps");
							WindState.setBaseSpeed(v);
							ctx.getSource().sendSuccess(() -> Component.literal("Wind base speed set to " + format(v) + " b/s."), true);
							return 1;
						})))
				.then(Commands.literal("direction")
					.then(Commands.argument("degrees", FloatArgumentType.floatArg(0f, 360f))
						.executes(ctx -> {
							// 360 passes the argument range and is stored as 0 after
							// normalization, while the reply echoes the typed value.
							float v = FloatArgumentType.getFloat(ctx, "degrees");
							WindState.setDirectionDegrees(v);
							ctx.getSource().sendSuccess(() -> Component.literal("Wind direction set to " + format(v) + "°."), true);
							return 1;
						})))));
	}

	private static int info(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		float effective = WindState.getEffectiveSpeedGlobal(src.getServer());
		int intervalTicks = WindState.currentFlagBroadcastInterval(effective);
		// The interval is at least 1, so this never divides by zero; at 2.5 b/s effective the rate
		// is 3 Hz, the interval rounds to 7 ticks, and 20/7 shows as 2.9 Hz.
		float hz = 20f / intervalTicks;
		String msg = String.format("Wind: %.1f°, base %.2f b/s, effective %.2f b/s (flag refresh %.1f Hz / %d ticks)%s",
			WindState.getDirectionDegrees(), WindState.getBaseSpeed(), effective,
			hz, intervalTicks, WindState.isFrozen() ? " [frozen]" : "");
		// false sends the report only to the caller.
		src.sendSuccess(() -> Component.literal(msg), false);
		return 1;
	}

	private static String format(float v) {
		return String.format("%.2f", v);
	}
}
