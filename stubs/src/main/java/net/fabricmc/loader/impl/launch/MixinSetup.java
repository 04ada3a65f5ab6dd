// Stand-in for Fabric Loader's Mixin bootstrap: applies the mods' mixin configs with the served Mixin library.
package net.fabricmc.loader.impl.launch;

import java.lang.reflect.Method;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinSetup {
    private MixinSetup() {}

    /** The transformer that applies the configs to the classes the game's loader defines. */
    static IMixinTransformer transformer(List<String> mixinConfigs) {
        try {
            MixinBootstrap.init();
            for (String config : mixinConfigs) Mixins.addConfiguration(config);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            return StandInMixinService.transformerFactory.createTransformer();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin setup failed", e);
        }
    }
}
