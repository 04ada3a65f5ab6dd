package net.galbenix.mod.mixin;

import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Backwards-compat: rewrites the old {@code sailsandairships:} command
 * namespace to {@code magicdrive:} before the command is dispatched.
 *
 * <p>Hooked at {@code HEAD} of {@code Commands#performPrefixedCommand},
 * modifying its String command argument. The dispatcher never sees the
 * old namespace, and anything that still doesn't match falls through to
 * the normal unknown-command handling.
 */
@Mixin(Commands.class)
public abstract class CommandManagerAliasMixin {

    /**
     * ordinal 0 with argsOnly selects the first String parameter, which is the command text.
     */
    @ModifyVariable(
        method = "performPrefixedCommand",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0)
    private String magicdrive$rewriteNamespaceAlias(String command) {
        // Replaces every occurrence, arguments included. For example, "sailsandairships:ship x"
        // becomes "magicdrive:ship x".
        if (command.contains("sailsandairships:")) {
            return command.replace("sailsandairships:", "magicdrive:");
        }
        return command;
    }
}
