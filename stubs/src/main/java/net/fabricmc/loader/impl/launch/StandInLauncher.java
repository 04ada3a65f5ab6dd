// Stand-in for Fabric Loader's launcher: applies the mods' mixin configs, then starts the server in the game's loader.
package net.fabricmc.loader.impl.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.server.Main;

public final class StandInLauncher {
    private StandInLauncher() {}

    /** Whether client-only mixin configs apply: a start with --client, or a JVM (the tests') that plays the client too. */
    static boolean client = true;

    /** Every mixin config that the fabric.mod.json files name for this side. */
    static List<String> mixinConfigs(ClassLoader loader) {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : Main.modDescriptors(loader)) {
            if (!mod.has("mixins")) continue;
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                if (!e.isJsonObject()) {
                    configs.add(e.getAsString());
                } else if (client || !"client".equals(e.getAsJsonObject().get("environment").getAsString())) {
                    configs.add(e.getAsJsonObject().get("config").getAsString());
                }
            }
        }
        return configs;
    }

    /** The game's class loader: the JVM's system loader when it is one, else made once. */
    public static synchronized ClassLoader gameLoader() {
        GameClassLoader game = GameClassLoader.instance;
        return game != null ? game : new GameClassLoader(StandInLauncher.class.getClassLoader());
    }

    public static void main(String[] args) throws Exception {
        client = Arrays.asList(args).contains("--client");
        Class<?> main = Class.forName(Main.class.getName(), true, gameLoader());
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
