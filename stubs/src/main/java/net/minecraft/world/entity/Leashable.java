// Stand-in for Minecraft's Leashable (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

/** Something that can be tied to another entity (a fence knot or a player) by a lead. */
public interface Leashable {
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    /** Unties the lead and drops a lead item. */
    void dropLeash();

    /** Unties the lead without dropping anything. */
    void removeLeash();
}
