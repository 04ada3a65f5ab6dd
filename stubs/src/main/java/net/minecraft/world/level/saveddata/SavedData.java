// Stand-in for Minecraft's SavedData (net.minecraft.world.level.saveddata), written from the mod's callers.
package net.minecraft.world.level.saveddata;

/** Data kept per level and saved with it; marked dirty when it changes. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }
}
