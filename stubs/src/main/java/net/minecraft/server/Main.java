// Stand-in for Minecraft's dedicated server start, playing Fabric Loader's part: entrypoints, server, console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class Main {
    private Main() {}

    /** Whether the local client plays in this process (then the console loop ticks it too). */
    private static boolean localClient;

    /** Every mod's fabric.mod.json on the class path, parsed. */
    public static List<JsonObject> modDescriptors(ClassLoader loader) {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }

    /** The string values of a descriptor's array (entries may be plain strings or objects with "value"). */
    public static List<String> values(JsonObject parent, String key) {
        List<String> out = new ArrayList<>();
        JsonArray array = parent != null && parent.has(key) ? parent.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : array) {
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    private static List<Object> entrypoints(String kind) {
        List<Object> out = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        for (JsonObject mod : modDescriptors(loader)) {
            for (String name : values(mod.getAsJsonObject("entrypoints"), kind)) {
                try {
                    out.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        return out;
    }

    /**
     * Starts as Fabric Loader and the dedicated server do: each main entrypoint's onInitialize (and, for a
     * client, each client entrypoint's onInitializeClient), then the server with its overworld, its nether and commands.
     */
    public static MinecraftServer boot(boolean client) {
        for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        if (client) initializeClient();
        MinecraftServer server = new MinecraftServer();
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        server.addLevel(new ServerLevel(server, Level.NETHER));
        server.getCommands();
        return server;
    }

    /** Each client entrypoint's onInitializeClient, as Fabric Loader runs them on a client. */
    public static void initializeClient() {
        for (Object entry : entrypoints("client")) ((ClientModInitializer) entry).onInitializeClient();
    }

    /**
     * The local client joins the server in this process: its ClientLevel and LocalPlayer in Minecraft, and the
     * server-side player it plays as (placed in the overworld at the spot; client-to-server payloads come from it,
     * the server's payloads to it reach the client receivers; the entities it tracks get client copies, see
     * LocalClientTracking).
     */
    public static ServerPlayer joinLocalClient(MinecraftServer server, double x, double y, double z) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(x, y, z);
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, profile);
        mc.player.setId(player.getId());
        mc.player.setPos(x, y, z);
        mc.level.addFreshEntity(mc.player);
        mc.setConnection(new ClientPacketListener(server.overworld().registryAccess().freeze()));
        PayloadRouting.localPlayer = player;
        localClient = true;
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs console lines until "stop" or the end of input: each line is a command, the level ticks between lines. */
    public static void console(MinecraftServer server, BufferedReader in, PrintStream out) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            CommandSourceStack source = server.createCommandSourceStack();
            server.getCommands().performPrefixedCommand(source, line);
            for (Component c : source.successes()) out.println(c.getString());
            for (Component c : source.failures()) out.println(c.getString());
            server.tickServer();
            if (localClient) Minecraft.getInstance().tick();
        }
        server.stopServer();
    }

    /** How many blocks, items, entity types and game rules carry a mod's id as their namespace. */
    public static String registeredCounts() {
        Set<String> ids = new HashSet<>();
        for (JsonObject mod : modDescriptors(Main.class.getClassLoader())) ids.add(mod.get("id").getAsString());
        long rules = GameRuleBuilder.registeredRules().stream().filter(r -> ids.contains(r.id().getNamespace())).count();
        return "Mods registered " + count(BuiltInRegistries.BLOCK, ids) + " blocks, " + count(BuiltInRegistries.ITEM, ids)
                + " items, " + count(BuiltInRegistries.ENTITY_TYPE, ids) + " entity types, " + rules + " game rules";
    }

    private static long count(Registry<?> registry, Set<String> namespaces) {
        return registry.keySet().stream().filter(id -> namespaces.contains(id.getNamespace())).count();
    }

    public static void main(String[] args) throws IOException {
        boolean client = List.of(args).contains("--client");
        MinecraftServer server = boot(client);
        System.out.println(registeredCounts());
        if (client) joinLocalClient(server, 0.5, 64, 0.5);
        System.out.println("Done: type a command, or stop");
        console(server, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }
}
