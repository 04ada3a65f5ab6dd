// Stand-in for Brigadier's CommandSyntaxException, written from the mod's callers.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run; the message says why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
