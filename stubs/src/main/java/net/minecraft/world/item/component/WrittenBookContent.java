// Stand-in for Minecraft's WrittenBookContent (net.minecraft.world.item.component), written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** A signed book: title, author, copy generation, pages and whether its text is resolved. */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    /** Saved with the raw texts only (pages as plain strings). */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(b -> b.title().raw()),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Codec.STRING.listOf().optionalFieldOf("pages", List.of())
                    .forGetter(b -> b.pages().stream().map(p -> p.raw().getString()).toList()),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, (title, author, gen, pages, resolved) -> new WrittenBookContent(Filterable.passThrough(title), author, gen,
            pages.stream().map(t -> Filterable.passThrough(Component.literal(t))).toList(), resolved)));
}
