package net.galbenix.mod.entity.ai;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.feline.CatVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.mixin.CatVariantInvoker;

/**
 * Goal for a cat custom-named "gizmo": the cat is turned red, and once tamed it
 * hunts nearby players other than its owner, attacking every few seconds.
 */
public final class GizmoAggroGoal extends Goal {
    /** Range at which Gizmo spots a player and starts aggro. */
    private static final double AGGRO_RADIUS = 8.0;
    /**
     * Squared so range checks skip the square root. The inflated bounding box is a cube, so the
     * filter below trims it to a sphere of radius 8 (64 squared).
     */
    private static final double AGGRO_RADIUS_SQ = AGGRO_RADIUS * AGGRO_RADIUS;
    /** Max squared distance of the target from the anchor once engaged. */
    private static final double LEASH_RADIUS_SQ = 16.0 * 16.0;
    /** Gizmo stops chasing after this many ticks (2 minutes). */
    private static final long ENGAGE_MAX_TICKS = 120 * 20L;
    /** Melee reach — Gizmo needs to be within this distance of the target to swing. */
    private static final double ATTACK_REACH_SQ = 2.0 * 2.0;
    /** Damage dealt per hit. */
    private static final float HIT_DAMAGE = 2.0f;
    /** Minimum cooldown between Gizmo's attacks (5 seconds). */
    private static final int SWING_MIN_TICKS = 100;
    /**
     * Maximum attack cooldown (10 seconds). nextInt(max - min + 1) makes both ends reachable: 100
     * + nextInt(101) gives 100..200 ticks.
     */
    private static final int SWING_MAX_TICKS = 200;
    /** Speed modifier used when pathing toward the target. */
    private static final double WALK_SPEED = 1.3;

    private final Cat cat;
    /** Target latched during canUse() and consumed on start(). */
    private Player pendingTarget;
    /** Current engaged target. Null when idle. */
    private Player target;
    /** Anchor for the leash — the position where Gizmo started engaging. */
    private Vec3 anchor;
    /** Tick at which the current engagement began. */
    private long attackStartTick;
    /** Tick until which Gizmo's next attack is on cooldown. */
    private long nextSwingTick;

    public GizmoAggroGoal(Cat cat) {
        this.cat = cat;
        // MOVE and LOOK keep goals that also need movement or looking from running alongside this
        // one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean isNamedGizmo() {
        Component name = this.cat.getCustomName();
        return name != null && name.getString().equalsIgnoreCase("gizmo");
    }

    /**
     * Gizmo should be red. If his variant is anything else, force it to red.
     */
    private void recolorRedIfGizmo() {
        if (this.cat.getVariant().is(CatVariants.RED)) {
            return;
        }
        Holder<CatVariant> red = this.cat.level()
                .registryAccess()
                .lookupOrThrow(Registries.CAT_VARIANT)
                .getOrThrow(CatVariants.RED);
        ((CatVariantInvoker) this.cat).magicdrive$setVariant(red);
    }

    @Override
    public boolean canUse() {
        // Runs only on the server, so the recolor and the damage in tick() never run client-side.
        if (!(this.cat.level() instanceof ServerLevel)) {
            return false;
        }
        if (!this.isNamedGizmo()) {
            return false;
        }
        // Recoloring happens before the tame check, so an untamed Gizmo still turns red. It is
        // repeated on every poll but returns early once the cat is red.
        this.recolorRedIfGizmo();
        if (!this.cat.isTame()) {
            return false;
        }

        Level level = this.cat.level();
        List<Player> near = level.getEntitiesOfClass(
                Player.class,
                this.cat.getBoundingBox().inflate(AGGRO_RADIUS),
                candidate ->
                        candidate.isAlive()
                                && !candidate.isSpectator()
                                && !this.cat.isOwnedBy(candidate)
                                && this.cat.distanceToSqr(candidate) <= AGGRO_RADIUS_SQ);
        if (near.isEmpty()) {
            return false;
        }

        // Pick nearest.
        Player nearest = null;
        // Strict < keeps the first player in list order when distances tie.
        double best = Double.MAX_VALUE;
        for (Player p : near) {
            double d = this.cat.distanceToSqr(p);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        // Latched here because start() takes no arguments. start() moves it into target and clears
        // it.
        this.pendingTarget = nearest;
        return true;
    }

    @Override
    public void start() {
        this.target = this.pendingTarget;
        this.pendingTarget = null;
        // The leash is measured from this fixed point to the target, not from the cat, so a target
        // that stays near here can be chased indefinitely until the time cap.
        this.anchor = this.cat.position();
        this.attackStartTick = this.cat.level().getGameTime();
        // Initial cooldown: require a beat before the first hit so Gizmo has time to walk over.
        this.nextSwingTick = this.attackStartTick + 10L;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.target == null || !this.target.isAlive() || this.target.isSpectator() || this.cat.isOwnedBy(this.target)) {
            return false;
        }
        long now = this.cat.level().getGameTime();
        // 2400 ticks after start() the goal ends, even if the target is still in reach.
        if (now - this.attackStartTick > ENGAGE_MAX_TICKS) {
            return false;
        }
        if (this.anchor != null
                && this.target.distanceToSqr(this.anchor.x, this.anchor.y, this.anchor.z) > LEASH_RADIUS_SQ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (this.target == null) {
            return;
        }
        this.cat.getLookControl().setLookAt(this.target, 30.0f, 30.0f);

        long now = this.cat.level().getGameTime();
        PathNavigation nav = this.cat.getNavigation();
        // Repath when the previous path is exhausted, or every 10 ticks so we track a moving target.
        if (nav.isDone() || (now % 10L) == 0L) {
            nav.moveTo(this.target, WALK_SPEED);
        }

        // A swing needs both conditions. Out of reach, the cooldown keeps running, so a hit can
        // land on the first tick the cat arrives.
        if (this.cat.distanceToSqr(this.target) <= ATTACK_REACH_SQ && now >= this.nextSwingTick) {
            this.cat.swing(InteractionHand.MAIN_HAND);
            if (this.cat.level() instanceof ServerLevel sl) {
                this.target.hurtServer(sl, sl.damageSources().mobAttack(this.cat), HIT_DAMAGE);
            }
            // 5–10 second cooldown before the next attack.
            int cd = SWING_MIN_TICKS + this.cat.getRandom().nextInt(SWING_MAX_TICKS - SWING_MIN_TICKS + 1);
            this.nextSwingTick = now + cd;
        }
    }

    @Override
    public void stop() {
        this.target = null;
        this.anchor = null;
        // Without this, the cat keeps following its last path after the goal ends.
        this.cat.getNavigation().stop();
    }
}
