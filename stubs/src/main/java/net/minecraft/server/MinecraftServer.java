// Stand-in for Minecraft's MinecraftServer (net.minecraft.server), written from the mod's callers.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The server: its levels by dimension, its players, its game rules, a task queue and a tick count.
 * tickServer() runs queued tasks, ticks each level and fires the tick events.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private RecipeManager recipes;
    private Map<ResourceKey<LootTable>, LootTable> lootTables;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer() {
    }

    /** Adds a level under its dimension key (a second add of the same level does nothing). */
    public void addLevel(ServerLevel level) {
        ServerLevel old = levels.get(level.dimension());
        if (old != null && old != level) throw new IllegalStateException("A level for " + level.dimension() + " already exists");
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The server-wide game rules. */
    public GameRules getGameRules() {
        return gameRules;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues a task for the server thread; queued tasks run at the start of the next tick (or runAllTasks()). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task, including tasks queued while running. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** The server's commands; made (with command registration fired) on first use. */
    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext());
        return commands;
    }

    /** The recipes of the data files on the class path; read on first use. */
    public RecipeManager getRecipeManager() {
        if (recipes == null) recipes = RecipeManager.load(MinecraftServer.class.getClassLoader());
        return recipes;
    }

    /**
     * A loaded loot table (empty if there is none). The game's tables load on first use: each starts empty and
     * goes through LootTableEvents.MODIFY as a built-in table before it is built.
     */
    public LootTable getLootTable(ResourceKey<LootTable> key) {
        if (lootTables == null) {
            lootTables = new LinkedHashMap<>();
            for (ResourceKey<LootTable> k : BuiltInLootTables.all()) {
                LootTable.Builder builder = LootTable.lootTable();
                LootTableEvents.MODIFY.invoker().modifyLootTable(k, builder, LootTableSource.VANILLA,
                        RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
                lootTables.put(k, builder.build());
            }
        }
        LootTable table = lootTables.get(key);
        return table != null ? table : LootTable.lootTable().build();
    }

    /** The console's command source: the overworld, every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), 4);
    }

    /** One server tick: queued tasks, then each level's tick followed by END_LEVEL_TICK, then END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick(() -> true);
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Stops once: SERVER_STOPPING, the players leave, queued tasks run, then SERVER_STOPPED. */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        runAllTasks();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean isStopped() {
        return stopped;
    }
}
