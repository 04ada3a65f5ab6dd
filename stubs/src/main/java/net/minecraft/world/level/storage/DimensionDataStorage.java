// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * One level's saved data, by type. Kept in memory; with a folder, each type is read from
 * <folder>/<namespace>/<path>.dat on first use and written there by saveAndJoin (only if dirty).
 * The file holds a compound {"data": <codec output>}.
 */
public class DimensionDataStorage implements AutoCloseable {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    public DimensionDataStorage() { this(null, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)); }

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type.id());
        if (data == null && !cache.containsKey(type.id())) {
            data = readFromFile(type).orElse(null);
            cache.put(type.id(), data);
            types.put(type.id(), type);
        }
        return (T) data;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), data);
        types.put(type.id(), type);
        data.setDirty();
    }

    private Path fileFor(Identifier id) { return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat"); }

    private <T extends SavedData> Optional<T> readFromFile(SavedDataType<T> type) {
        if (dataFolder == null) return Optional.empty();
        Path file = fileFor(type.id());
        if (!Files.exists(file)) return Optional.empty();
        // Minecraft also runs the stored compound through the type's data fixer and logs a failed
        // read instead of throwing. This stub parses the data as stored and lets an IOException
        // escape.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            CompoundTag root = NbtIo.read(new DataInputStream(in));
            Tag data = root.get("data");
            if (data == null) return Optional.empty();
            RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            return type.codec().parse(ops, data).result();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Encodes one saved data value the way it is written to disk. */
    public <T extends SavedData> CompoundTag encode(SavedDataType<T> type, T data) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        DataResult<Tag> r = type.codec().encodeStart(ops, data);
        CompoundTag root = new CompoundTag();
        // Unlike Minecraft's saved file, no DataVersion entry is written beside "data".
        root.put("data", r.getOrThrow(msg -> new IllegalStateException("Could not encode " + type.id() + ": " + msg)));
        return root;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        for (Map.Entry<Identifier, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (data == null || !data.isDirty()) continue;
            CompoundTag root = encode((SavedDataType) types.get(e.getKey()), data);
            if (dataFolder != null) {
                Path file = fileFor(e.getKey());
                try {
                    Files.createDirectories(file.getParent());
                    try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
                        NbtIo.write(root, new DataOutputStream(out));
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            data.setDirty(false);
        }
    }

    @Override
    public void close() { saveAndJoin(); }
}
