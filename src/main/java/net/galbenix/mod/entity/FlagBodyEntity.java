/*
 * A flag body entity keeps its dye color and yaw in synced entity data so clients can read them,
 * saves both with an optional parent block position, and refuses damage, picking and collision. On
 * the server it checks every ten ticks whether the block at the parent position is still a flag
 * block and discards itself if not. The parent position is held only in a plain field, not in
 * synced data.
 */
package net.galbenix.mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.galbenix.mod.block.FlagBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Flag 3D body entity with a synced color and yaw. It is tied to a parent
 * flag block and removes itself once that block is gone.
 */
public class FlagBodyEntity extends Entity {

	@Nullable
	private BlockPos parentPos;
	/**
	 * The parent check runs on ticks that are multiples of this, such as 10, 20 and 30, so the
	 * body can outlive its flag block by up to ten ticks.
	 */
	private static final int PARENT_CHECK_PERIOD = 10;

	private static final EntityDataAccessor<Integer> COLOR_INDEX =
			SynchedEntityData.defineId(FlagBodyEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> YAW_DEG =
			SynchedEntityData.defineId(FlagBodyEntity.class, EntityDataSerializers.FLOAT);

	public FlagBodyEntity(EntityType<? extends FlagBodyEntity> type, Level world) {
		super(type, world);
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvulnerable(true);
	}

	@Override
	protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
		builder.define(COLOR_INDEX, DyeColor.WHITE.getId());
		builder.define(YAW_DEG, 0.0f);
	}

	public DyeColor getColor() { return DyeColor.byId(this.entityData.get(COLOR_INDEX)); }
	/**
	 * A null color is stored as white.
	 */
	public void setColor(DyeColor c) { this.entityData.set(COLOR_INDEX, (c != null ? c : DyeColor.WHITE).getId()); }

	public float getYawDegrees() { return this.entityData.get(YAW_DEG); }
	public void setYawDegrees(float v) { this.entityData.set(YAW_DEG, v); }

	public void setParentPos(BlockPos pos) { this.parentPos = pos; }
	@Nullable public BlockPos getParentPos() { return parentPos; }

	@Override
	protected void readAdditionalSaveData(ValueInput view) {
		// Integer.MIN_VALUE marks a save with no parent. ParentY and ParentZ are only read when
		// ParentX exists, and without a parent the body never removes itself.
		int px = view.getIntOr("ParentX", Integer.MIN_VALUE);
		if (px != Integer.MIN_VALUE) {
			this.parentPos = new BlockPos(px, view.getIntOr("ParentY", 0), view.getIntOr("ParentZ", 0));
		} else {
			this.parentPos = null;
		}
		this.entityData.set(COLOR_INDEX, view.getIntOr("FlagColor", DyeColor.WHITE.getId()));
		this.entityData.set(YAW_DEG, view.getFloatOr("FlagYaw", 0f));
		// Setting the previous rotations to the current ones keeps the first frame after loading
		// from blending in from a stale rotation.
		this.yRotO = this.getYRot();
		this.xRotO = this.getXRot();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput view) {
		if (parentPos != null) {
			view.putInt("ParentX", parentPos.getX());
			view.putInt("ParentY", parentPos.getY());
			view.putInt("ParentZ", parentPos.getZ());
		}
		view.putInt("FlagColor", this.entityData.get(COLOR_INDEX));
		view.putFloat("FlagYaw", this.entityData.get(YAW_DEG));
	}

	@Override public boolean isAttackable() { return false; }
	@Override public boolean isPickable() { return false; }
	@Override public boolean canBeCollidedWith(Entity other) { return false; }
	@Override public boolean hurtServer(ServerLevel world, DamageSource source, float amount) { return false; }

	@Override
	public void tick() {
		super.tick();
		// Zeroing velocity every tick keeps the body from drifting.
		this.setDeltaMovement(0, 0, 0);
		if (!this.level().isClientSide() && parentPos != null && this.tickCount % PARENT_CHECK_PERIOD == 0) {
			if (!(this.level().getBlockState(parentPos).getBlock() instanceof FlagBlock)) {
				this.discard();
			}
		}
	}
}
