// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0f;
    /**
     * Max health is a fixed 20 here, where vanilla reads the max health attribute.
     */
    private float maxHealth = 20.0f;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    private BlockPos sleepingPos;
    private boolean autoSpinAttack;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.EMPTY : s;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    /**
     * The flag is ignored and no swing packet is sent, unlike vanilla.
     */
    public void swing(InteractionHand hand, boolean sendToSwingingEntity) { swing(hand); }

    // ---- health ----

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(maxHealth, health)); }

    public boolean isDeadOrDying() { return health <= 0.0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0f; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying()) return false;
        // Fabric API's hook: any listener may cancel the damage.
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        this.lastDamageSource = source;
        // Damage comes straight off health, with no armor, effects, invulnerability ticks or death
        // handling as vanilla applies.
        setHealth(health - amount);
        return true;
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- sleeping, riptide ----

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    public boolean isSleeping() { return sleepingPos != null; }

    /**
     * Only clears the position, while vanilla also resets the pose to standing.
     */
    public void stopSleeping() { this.sleepingPos = null; }

    public boolean isAutoSpinAttack() { return autoSpinAttack; }

    public void setAutoSpinAttack(boolean v) { this.autoSpinAttack = v; }

    // ---- sight ----

    public boolean hasLineOfSight(Entity target) {
        return hasLineOfSight(target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target.getEyeY());
    }

    public boolean hasLineOfSight(Entity target, ClipContext.Block block, ClipContext.Fluid fluid, double targetEyeY) {
        if (target.level() != this.level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(target.getX(), targetEyeY, target.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, block, fluid, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }
}
