// Stand-in for Minecraft's EntityTypes (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.ItemEntity;

/** The vanilla entity types the mod names. */
public final class EntityTypes {
    private EntityTypes() {}

    /** Loads this class, so the types above are registered. */
    static void bootstrap() {
    }

    /**
     * Eye height is 85% of height for each type here, so 2.465 for the enderman, while vanilla
     * sets eye heights per type, such as 2.55 for the enderman.
     */
    public static final EntityType<ItemFrame> ITEM_FRAME =
            EntityType.vanilla("item_frame", ItemFrame::new, EntityDimensions.fixed(0.5f, 0.5f));
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME =
            EntityType.vanilla("glow_item_frame", ItemFrame::new, EntityDimensions.fixed(0.5f, 0.5f));
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT =
            EntityType.vanilla("leash_knot", (t, l) -> new LeashFenceKnotEntity(t, l), EntityDimensions.fixed(0.375f, 0.5f));
    public static final EntityType<Painting> PAINTING =
            EntityType.vanilla("painting", Painting::new, EntityDimensions.fixed(0.5f, 0.5f));
    public static final EntityType<net.minecraft.world.entity.monster.illager.Pillager> PILLAGER =
            EntityType.vanilla("pillager", net.minecraft.world.entity.monster.illager.Pillager::new, EntityDimensions.scalable(0.6f, 1.95f));
    public static final EntityType<net.minecraft.world.entity.animal.feline.Cat> CAT =
            EntityType.vanilla("cat", net.minecraft.world.entity.animal.feline.Cat::new, EntityDimensions.scalable(0.6f, 0.7f));
    public static final EntityType<net.minecraft.world.entity.monster.Enderman> ENDERMAN =
            EntityType.vanilla("enderman", net.minecraft.world.entity.monster.Enderman::new, EntityDimensions.scalable(0.6f, 2.9f));
    public static final EntityType<ItemEntity> ITEM =
            EntityType.vanilla("item", ItemEntity::new, EntityDimensions.scalable(0.25f, 0.25f));
}
