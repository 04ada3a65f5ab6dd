// Stand-in for Minecraft's GameRuleCategory (net.minecraft.world.level.gamerules), written from the mod's callers.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory {
    PLAYER, UPDATES
}
