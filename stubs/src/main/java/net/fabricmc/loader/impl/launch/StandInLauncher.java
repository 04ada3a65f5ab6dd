// Stand-in for Fabric Loader's launcher: applies the mods' mixin configs, then starts the server in the game's loader.
package net.fabricmc.loader.impl.launch;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.server.Main;

public final class StandInLauncher {
    private StandInLauncher() {}

    /** The game's class loader, with every mixin config that the fabric.mod.json files name applied. */
    public static ClassLoader gameLoader() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : Main.modDescriptors(StandInLauncher.class.getClassLoader())) {
            configs.addAll(Main.values(mod, "mixins"));
        }
        return MixinSetup.gameLoader(configs);
    }

    public static void main(String[] args) throws Exception {
        Class<?> main = Class.forName(Main.class.getName(), true, gameLoader());
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
