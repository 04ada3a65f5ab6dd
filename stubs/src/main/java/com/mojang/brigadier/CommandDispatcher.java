// Stand-in for Brigadier's CommandDispatcher, written from the mod's callers.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree and runs command lines: words are separated by single spaces, each word
 * matches a literal child (by name) or an argument child (by parsing), only through nodes whose
 * requirement the source meets; the last matched node's command runs.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        CommandNode<S> stored = root.getChild(built.getName());
        // Returns the node the root holds under that name, an older literal if it was merged into
        // one; Brigadier returns the freshly built node.
        return stored instanceof LiteralCommandNode<S> literal ? literal : built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(new StringReader(input), root, source, new LinkedHashMap<>());
        if (match.node == null) throw match.error;
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    /** A full match (node with a command, at the end of input), or the error explaining why there is none. */
    private static final class Match<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;
        final CommandSyntaxException error;
        final int errorCursor;

        Match(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error, int errorCursor) {
            this.node = node;
            this.arguments = arguments;
            this.error = error;
            this.errorCursor = errorCursor;
        }
    }

    private Match<S> parse(StringReader reader, CommandNode<S> node, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return new Match<>(node, arguments, null, 0);
            return fail("Unknown or incomplete command", reader);
        }
        if (node != root) {
            if (reader.peek() != ' ') return fail("Expected whitespace to end one argument, but found trailing data", reader);
            reader.skip();
        }
        int start = reader.getCursor();
        Match<S> best = null;
        String word = reader.readWord();
        reader.setCursor(start);
        CommandNode<S> literal = node.getLiteral(word);
        if (literal != null && literal.canUse(source)) {
            reader.setCursor(start + word.length());
            Match<S> m = parse(reader, literal, source, arguments);
            if (m.node != null) return m;
            best = m;
        }
        // Arguments are tried even when a literal matched the word but led nowhere; Brigadier
        // tries only that literal once the word names one.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            try {
                next.put(argument.getName(), argument.getType().parse(reader));
            } catch (CommandSyntaxException e) {
                Match<S> m = new Match<>(null, null, e, reader.getCursor());
                best = better(best, m);
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                best = better(best, fail("Expected whitespace to end one argument, but found trailing data", reader));
                continue;
            }
            Match<S> m = parse(reader, argument, source, next);
            if (m.node != null) return m;
            best = better(best, m);
        }
        reader.setCursor(start);
        return best != null ? best : fail(node == root ? "Unknown or incomplete command" : "Incorrect argument for command", reader);
    }

    private Match<S> better(Match<S> a, Match<S> b) {
        if (a == null) return b;
        return b.errorCursor > a.errorCursor ? b : a;
    }

    private Match<S> fail(String message, StringReader reader) {
        String text = reader.getString();
        int at = Math.min(reader.getCursor(), text.length());
        // The error text repeats the whole input up to the cursor, where Brigadier shows at most
        // its last ten characters after "...".
        return new Match<>(null, null, new CommandSyntaxException(message + " at position " + at + ": "
                + text.substring(0, at) + "<--[HERE]"), at);
    }
}
