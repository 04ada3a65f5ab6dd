// Stand-in for Minecraft's CommandBuildContext (net.minecraft.commands), written from the mod's callers.
package net.minecraft.commands;

/** What command building may look things up in; the mod's commands never read it. */
public final class CommandBuildContext {
}
