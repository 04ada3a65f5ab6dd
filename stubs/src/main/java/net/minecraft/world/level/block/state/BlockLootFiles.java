// Stand-in helper for Minecraft's block loot tables (net.minecraft.world.level.block.state), written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;

/** Reads data/<ns>/loot_table/blocks/<path>.json: the first item entry of each pool. */
final class BlockLootFiles {
    private static final Map<Identifier, List<Identifier>> CACHE = new ConcurrentHashMap<>();
    private static final List<Identifier> NONE = new ArrayList<>();

    private BlockLootFiles() {}

    /** The items the block's loot table gives, or null when there is no such file. */
    static List<Identifier> itemsFor(Identifier block) {
        List<Identifier> items = CACHE.computeIfAbsent(block, BlockLootFiles::read);
        return items == NONE ? null : items;
    }

    private static List<Identifier> read(Identifier block) {
        String path = "data/" + block.getNamespace() + "/loot_table/blocks/" + block.getPath() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = BlockLootFiles.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) return NONE;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Identifier> out = new ArrayList<>();
            if (!root.has("pools")) return out;
            for (JsonElement pool : root.getAsJsonArray("pools")) {
                JsonObject p = pool.getAsJsonObject();
                if (!p.has("entries")) continue;
                for (JsonElement entry : p.getAsJsonArray("entries")) {
                    JsonObject e = entry.getAsJsonObject();
                    String type = e.has("type") ? e.get("type").getAsString() : "";
                    if ((type.equals("minecraft:item") || type.equals("item")) && e.has("name")) {
                        Identifier id = Identifier.tryParse(e.get("name").getAsString());
                        if (id != null) out.add(id);
                        break;
                    }
                }
            }
            return out;
        } catch (Exception ex) {
            return NONE;
        }
    }
}
