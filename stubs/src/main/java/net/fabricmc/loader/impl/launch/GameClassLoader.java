// Stand-in for Fabric Loader's class loader: defines the game's and the mods' classes through the Mixin transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameClassLoader extends ClassLoader {
    static volatile GameClassLoader instance;

    private final ClassLoader source;
    private IMixinTransformer transformer;

    /**
     * Reads classes through {@code source}; also made by the JVM when named as its system class loader
     * ({@code -Djava.system.class.loader}). The mixin configs are applied from the first class it defines.
     */
    public GameClassLoader(ClassLoader source) {
        super(source.getParent());
        this.source = source;
        instance = this;
    }

    /**
     * The class file of a game class: every class of the class path's folders (the game's and the mods'); null for
     * the loader's own, the JDK's and a library jar's.
     */
    private URL gameClassFile(String name) {
        if (name.startsWith("net.fabricmc.loader.")) return null;
        URL url = source.getResource(name.replace('.', '/') + ".class");
        return url != null && "file".equals(url.getProtocol()) ? url : null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL file = gameClassFile(name);
                c = file != null ? define(name, file) : source.loadClass(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name, URL file) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = file.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (transformer == null) transformer = MixinSetup.transformer(StandInLauncher.mixinConfigs(source));
        bytes = transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override public URL getResource(String name) { return source.getResource(name); }
    @Override public Enumeration<URL> getResources(String name) throws IOException { return source.getResources(name); }
}
