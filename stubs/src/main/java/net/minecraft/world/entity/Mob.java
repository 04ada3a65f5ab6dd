// Stand-in for Minecraft's Mob (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity implements Leashable {
    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private Entity leashHolder;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.navigation = new PathNavigation(this, level);
    }

    public LookControl getLookControl() { return lookControl; }

    public PathNavigation getNavigation() { return navigation; }

    @Override
    public void tick() {
        super.tick();
        // Runs AI straight from tick, without vanilla's move and jump controls.
        if (level() != null && !level().isClientSide()) {
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            lookControl.tick();
        }
    }

    @Override
    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }

    /**
     * Same as removeLeash here, so no lead drops, unlike vanilla.
     */
    @Override
    public void dropLeash() { this.leashHolder = null; }

    @Override
    public void removeLeash() { this.leashHolder = null; }
}
