// Stand-in for Minecraft's InteractionResult (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

/** Outcome of using an item, block or entity. */
public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);
    public static final InteractionResult TRY_WITH_EMPTY_HAND = new InteractionResult("TRY_WITH_EMPTY_HAND", false);

    private final String name;
    /**
     * This field is never read here. In the game, each result is a sealed-interface record that
     * answers consumesAction().
     */
    private final boolean consumesAction;

    private InteractionResult(String name, boolean consumesAction) {
        this.name = name;
        this.consumesAction = consumesAction;
    }

    @Override
    public String toString() { return name; }
}
