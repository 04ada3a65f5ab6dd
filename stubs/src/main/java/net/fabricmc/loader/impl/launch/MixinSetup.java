// Stand-in for Fabric Loader's Mixin bootstrap: applies the mod's mixin configs with the served Mixin library.
package net.fabricmc.loader.impl.launch;

import java.lang.reflect.Method;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinSetup {
    private MixinSetup() {}

    /** The loader that defines the game's and the mod's classes with the configs applied; made once. */
    public static synchronized ClassLoader gameLoader(List<String> mixinConfigs) {
        if (GameClassLoader.instance != null) return GameClassLoader.instance;
        try {
            MixinBootstrap.init();
            for (String config : mixinConfigs) Mixins.addConfiguration(config);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            GameClassLoader.instance = new GameClassLoader(MixinSetup.class.getClassLoader(),
                StandInMixinService.transformerFactory.createTransformer());
            return GameClassLoader.instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin setup failed", e);
        }
    }
}
