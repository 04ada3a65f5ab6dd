/*
 * Registers the operator-only /endermanguard command. With no argument it reports the guard flag
 * stored for the sender's current level; with on or off it writes that flag, and setEnabled marks
 * the saved data dirty so the change is saved. Both paths go through EndermanBlockGuardState.get,
 * which creates the disabled default on first use.
 */
package net.galbenix.mod;

import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /endermanguard [on|off]} — lets operators see or switch the enderman block guard of the
 * world they are in.
 */
public final class EndermanGuardCommand {

    private EndermanGuardCommand() {
    }

    /**
     * Hooks the command into every dispatcher build, so call this once at mod start-up.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(Commands.literal("endermanguard")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(EndermanGuardCommand::report)
                .then(Commands.literal("on").executes(ctx -> set(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> set(ctx, false)))));
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        boolean enabled = EndermanBlockGuardState.get(ctx.getSource().getLevel()).isEnabled();
        // False keeps the report to the sender alone, unlike set.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Enderman block guard is " + (enabled ? "on" : "off") + " in this world."), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        // The flag belongs to the level the source stands in, so each level keeps its own setting.
        EndermanBlockGuardState.get(ctx.getSource().getLevel()).setEnabled(enabled);
        // The true flag also echoes the change to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Enderman block guard turned " + (enabled ? "on" : "off") + " in this world."), true);
        // Returns 1 as the command's success count.
        return 1;
    }
}
