// Stand-in for Minecraft's MappedRegistry (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registry kept in maps. An optional default key is returned for unknown ids (as for blocks and items);
 * an optional bootstrap class is loaded on first lookup, so vanilla content registers itself before reads.
 */
public class MappedRegistry<T> implements Registry<T> {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(:)?");

    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final String bootstrapClass;
    private boolean bootstrapped;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<Identifier, Set<T>> tagValues = new HashMap<>();
    private final Map<Identifier, Set<String>> tagRefs = new HashMap<>();
    private final Set<Identifier> tagsLoaded = new HashSet<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey, String bootstrapClass) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrapClass = bootstrapClass;
    }

    /**
     * Loading a named class on first read to fill the registry happens only in this stub, and a
     * missing or unlinkable class is ignored for good. Minecraft fills its built-in registries at
     * bootstrap, before they are read.
     */
    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // nothing to bootstrap
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized <V extends T> V registerValue(ResourceKey<T> k, V value) {
        Holder.Reference<T> ref = new Holder.Reference<>(this, k, value);
        Holder.Reference<T> old = byId.put(k.identifier(), ref);
        if (old != null) byValue.remove(old.value());
        byValue.put(value, ref);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? Optional.of(ref.key()) : Optional.empty();
    }

    private T defaultValue() {
        if (defaultKey == null) return null;
        Holder.Reference<T> ref = byId.get(defaultKey);
        return ref != null ? ref.value() : null;
    }

    @Override
    public T getValue(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    @Override
    public T getValue(ResourceKey<T> k) { return k == null ? defaultValue() : getValue(k.identifier()); }

    @Override
    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> k) { return containsKey(k.identifier()); }

    @Override
    public Set<Identifier> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }

    @Override
    public synchronized void addToTag(TagKey<T> tag, T value) {
        tagValues.computeIfAbsent(tag.location(), k -> new LinkedHashSet<>()).add(value);
    }

    @Override
    public boolean isInTag(TagKey<T> tag, T value) {
        return resolveTag(tag.location(), new HashSet<>()).contains(value);
    }

    private Set<T> resolveTag(Identifier tag, Set<Identifier> visiting) {
        if (!visiting.add(tag)) return Set.of();
        bootstrap();
        loadTagFile(tag);
        Set<T> out = new LinkedHashSet<>(tagValues.getOrDefault(tag, Set.of()));
        // Unparsable or unknown ids are dropped without notice, and a tag met again on the current
        // path adds nothing. Minecraft reports a missing required entry as a load error for that
        // tag.
        for (String ref : tagRefs.getOrDefault(tag, Set.of())) {
            if (ref.startsWith("#")) {
                Identifier sub = Identifier.tryParse(ref.substring(1));
                if (sub != null) out.addAll(resolveTag(sub, visiting));
            } else {
                Identifier id = Identifier.tryParse(ref);
                Holder.Reference<T> h = id == null ? null : byId.get(id);
                if (h != null) out.add(h.value());
            }
        }
        return out;
    }

    /** Reads data/<ns>/tags/<registry path>/<tag path>.json from the class path once, if it is there. */
    private synchronized void loadTagFile(Identifier tag) {
        if (!tagsLoaded.add(tag)) return;
        String path = "data/" + tag.getNamespace() + "/tags/" + key.identifier().getPath() + "/" + tag.getPath() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = MappedRegistry.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) return;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int start = json.indexOf("\"values\"");
            if (start < 0) return;
            int open = json.indexOf('[', start);
            int close = json.indexOf(']', open);
            if (open < 0 || close < 0) return;
            // Only the first file the class loader finds is read, and only from the first '['
            // after "values" up to the next ']'. Quoted strings followed by a colon are object
            // keys and are skipped, so "replace" and "required" have no effect. Minecraft merges a
            // tag from every data pack and honours both fields.
            Matcher m = STRING.matcher(json.substring(open, close));
            Set<String> refs = tagRefs.computeIfAbsent(tag, k -> new LinkedHashSet<>());
            while (m.find()) {
                if (m.group(2) == null) refs.add(m.group(1));
            }
        } catch (java.io.IOException e) {
            // unreadable tag file: treat as empty
        }
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
