// Stand-in for Fabric Loader's class loader: defines the game's and the mod's classes through the Mixin transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameClassLoader extends ClassLoader {
    static volatile GameClassLoader instance;
    private static final String[] GAME_PACKAGES = {
        "net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "net.fabricmc.api.", "net.galbenix."
    };

    private final ClassLoader source;
    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader source, IMixinTransformer transformer) {
        super(source.getParent());
        this.source = source;
        this.transformer = transformer;
    }

    private static boolean isGameClass(String name) {
        for (String prefix : GAME_PACKAGES) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = isGameClass(name) ? findClass(name) : source.loadClass(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override public URL getResource(String name) { return source.getResource(name); }
    @Override public Enumeration<URL> getResources(String name) throws IOException { return source.getResources(name); }
}
