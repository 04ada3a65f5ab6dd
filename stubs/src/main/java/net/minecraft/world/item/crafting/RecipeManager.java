// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The loaded recipes by id; finds the first one of a type that matches an input. */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public void add(RecipeHolder<?> holder) { recipes.put(holder.id(), holder); }

    /**
     * The recipes of every data/<ns>/recipe/<path>.json in the class path's folders, as the server loads them:
     * "type" names a registered RecipeSerializer, whose codec reads the file's other fields.
     */
    public static RecipeManager load(ClassLoader loader) {
        RecipeManager manager = new RecipeManager();
        try {
            for (URL root : Collections.list(loader.getResources("data"))) {
                // Jar roots are skipped, so only unpacked folders are read; the server also reads
                // the data packs inside jars.
                if (!"file".equals(root.getProtocol())) continue;
                Path data = Path.of(root.toURI());
                List<Path> files;
                try (Stream<Path> walk = Files.walk(data)) {
                    files = walk.filter(f -> f.toString().endsWith(".json")).sorted().toList();
                }
                for (Path file : files) {
                    Path rel = data.relativize(file);
                    if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("recipe")) continue;
                    String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                    Identifier id = Identifier.fromNamespaceAndPath(rel.getName(0).toString(), path.substring(0, path.length() - 5));
                    Recipe<?> recipe = read(file);
                    if (recipe == null) System.err.println("Couldn't parse recipe " + id);
                    else manager.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read recipes", e);
        }
        return manager;
    }

    private static Recipe<?> read(Path file) throws IOException {
        JsonObject json;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        Identifier type = json.has("type") ? Identifier.tryParse(json.get("type").getAsString()) : null;
        RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.getValue(type);
        if (serializer == null) return null;
        Map<String, Tag> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (!e.getKey().equals("type")) fields.put(e.getKey(), toTag(e.getValue()));
        }
        DataResult<? extends Recipe<?>> result = serializer.codec().decode(NbtOps.INSTANCE, fields);
        return result.result().orElse(null);
    }

    private static Tag toTag(JsonElement json) {
        NbtOps ops = NbtOps.INSTANCE;
        if (json.isJsonObject()) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) map.put(e.getKey(), toTag(e.getValue()));
            return ops.createMap(map);
        }
        if (json.isJsonArray()) {
            List<Tag> list = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) list.add(toTag(e));
            return ops.createList(list.stream());
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) return ops.createBoolean(json.getAsBoolean());
        // Every JSON number becomes a double tag and a boolean a byte tag; the server decodes
        // recipe JSON with JSON ops instead.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) return ops.createNumeric(json.getAsDouble());
        return json.isJsonNull() ? ops.empty() : ops.createString(json.getAsString());
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                              Level level) {
        for (RecipeHolder<?> holder : recipes.values()) {
            Recipe<?> r = holder.value();
            // Scans every recipe in load order and takes the first match; Minecraft looks only
            // through the recipes grouped under the type.
            if (r.getType() == type && ((Recipe<I>) r).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }
}
