// Stand-in helper for Minecraft's block loot tables (net.minecraft.world.level.block.state), written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads data/<ns>/loot_table/blocks/<path>.json: the first item entry of each pool, with its functions. */
final class BlockLootFiles {
    /** One pool's item entry: the item and the entry's functions. */
    record Entry(Identifier item, JsonArray functions) {}

    private static final Map<Identifier, List<Entry>> CACHE = new ConcurrentHashMap<>();
    private static final List<Entry> NONE = new ArrayList<>();

    private BlockLootFiles() {}

    /** The entries of the block's loot table, or null when there is no such file. */
    static List<Entry> entriesFor(Identifier block) {
        List<Entry> entries = CACHE.computeIfAbsent(block, BlockLootFiles::read);
        return entries == NONE ? null : entries;
    }

    private static List<Entry> read(Identifier block) {
        String path = "data/" + block.getNamespace() + "/loot_table/blocks/" + block.getPath() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = BlockLootFiles.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) return NONE;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Entry> out = new ArrayList<>();
            if (!root.has("pools")) return out;
            for (JsonElement pool : root.getAsJsonArray("pools")) {
                JsonObject p = pool.getAsJsonObject();
                if (!p.has("entries")) continue;
                for (JsonElement entry : p.getAsJsonArray("entries")) {
                    JsonObject e = entry.getAsJsonObject();
                    String type = e.has("type") ? e.get("type").getAsString() : "";
                    // Only item entries count here, and only the first one in each pool. The game
                    // also handles alternatives, tag and other entry types, and rolls each pool's
                    // weighted entries.
                    if ((type.equals("minecraft:item") || type.equals("item")) && e.has("name")) {
                        Identifier id = Identifier.tryParse(e.get("name").getAsString());
                        if (id != null) out.add(new Entry(id, e.has("functions") ? e.getAsJsonArray("functions") : new JsonArray()));
                        break;
                    }
                }
            }
            return out;
        } catch (Exception ex) {
            return NONE;
        }
    }

    /** Applies the functions whose block_state_property conditions hold: set_count, and copy_components from the block entity. */
    @SuppressWarnings("unchecked")
    static ItemStack apply(JsonArray functions, ItemStack stack, BlockState state, BlockEntity blockEntity) {
        for (JsonElement f : functions) {
            JsonObject function = f.getAsJsonObject();
            if (!conditionsHold(function, state)) continue;
            String name = function.get("function").getAsString();
            if (name.equals("minecraft:set_count")) {
                // Only a plain integer count works here. The game also accepts number providers
                // such as a uniform range, and getAsInt throws on those.
                stack.setCount(function.get("count").getAsInt());
            } else if (name.equals("minecraft:copy_components") && blockEntity != null) {
                DataComponentMap components = blockEntity.collectComponents();
                for (JsonElement id : function.getAsJsonArray("include")) {
                    DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id.getAsString()));
                    Object value = type == null ? null : components.get(type);
                    if (value != null) stack.set(type, value);
                }
            }
        }
        return stack;
    }

    private static boolean conditionsHold(JsonObject function, BlockState state) {
        if (!function.has("conditions")) return true;
        for (JsonElement c : function.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            // Conditions of any other type are skipped as if they held. The game evaluates every
            // condition, such as match_tool or survives_explosion, before it applies a function.
            if (!condition.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
            for (Map.Entry<String, JsonElement> p : condition.getAsJsonObject("properties").entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(p.getKey());
                if (property == null || !property.valueName(state.getValues().get(property)).equals(p.getValue().getAsString())) return false;
            }
        }
        return true;
    }
}
