// Stand-in for Minecraft's ScheduledTickAccess (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** Where scheduled block ticks would be queued; the stand-in level schedules none. */
public interface ScheduledTickAccess {
}
