// Stand-in for Brigadier's RootCommandNode, written from the mod's callers.
package com.mojang.brigadier.tree;

/** The nameless top of a command tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
