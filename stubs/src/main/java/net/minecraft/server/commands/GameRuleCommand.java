// Stand-in for Minecraft's /gamerule command (net.minecraft.server.commands), written for the stand-in server.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * {@code gamerule <rule id> [value]}: one literal child per registered rule, named by its full id;
 * without a value it reports the rule, with one it sets it (integers must be within the rule's range).
 */
public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameRule<?> rule : GameRuleBuilder.registeredRules()) {
            root.then(ruleNode(rule));
        }
        dispatcher.register(root);
    }

    @SuppressWarnings("unchecked")
    private static LiteralArgumentBuilder<CommandSourceStack> ruleNode(GameRule<?> rule) {
        String name = rule.id().toString();
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(name).executes(ctx -> {
            Object value = rules(ctx.getSource()).get(rule);
            // This stub replies with literal English text. The game sends a translatable component
            // for both the query and the set reply, so each client shows it in its own language.
            ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is currently set to: " + value), false);
            return value instanceof Integer i ? i : (Boolean.TRUE.equals(value) ? 1 : 0);
        });
        if (rule.defaultValue() instanceof Boolean) {
            GameRule<Boolean> bool = (GameRule<Boolean>) rule;
            node.then(Commands.argument("value", BoolArgumentType.bool()).executes(ctx -> {
                boolean value = BoolArgumentType.getBool(ctx, "value");
                rules(ctx.getSource()).set(bool, value);
                ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + value), true);
                return value ? 1 : 0;
            }));
        } else {
            GameRule<Integer> integer = (GameRule<Integer>) rule;
            node.then(Commands.argument("value", IntegerArgumentType.integer(rule.min(), rule.max())).executes(ctx -> {
                int value = IntegerArgumentType.getInteger(ctx, "value");
                rules(ctx.getSource()).set(integer, value);
                ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + value), true);
                return value;
            }));
        }
        return node;
    }

    private static GameRules rules(CommandSourceStack source) {
        return source.getLevel().getGameRules();
    }
}
