package net.galbenix.mod.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.GhastDriveBlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Ghast body entity shown in front of a ghast drive block, with a synced
 * tint and sugar level.
 *
 * <p>While not attached to a ship it sits in front of its parent drive
 * block and removes itself once that block is gone. While attached to a
 * ship it can be right-clicked with sugar to refuel the drive through the
 * owning ship.</p>
 */
public class GhastDriveBodyEntity extends Entity {

	// Default tint, fully opaque.
	public static final int TINT_FULL = 0xFFA2E3E3;
	/**
	 * This is the same value as TINT_FULL.
	 */
	@Deprecated
	public static final int DEFAULT_TINT = TINT_FULL;
	private static final EntityDataAccessor<Integer> TINT =
			SynchedEntityData.defineId(GhastDriveBodyEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SUGAR =
			SynchedEntityData.defineId(GhastDriveBodyEntity.class, EntityDataSerializers.INT);

	@Nullable
	private BlockPos parentPos;

	// True while the body is carried by a ship. While false, the body's own
	// tick keeps it in front of its parent drive block.
	private boolean attachedToShip = false;

	// Owning ship and the drive's position relative to it, used to route
	// sugar feeding to the ship while attached.
	@Nullable
	private UUID owningShipId;
	@Nullable
	private BlockPos shipRel;

	private static final int PARENT_CHECK_PERIOD = 10;
	/**
	 * The interpolator blends position updates over 2 ticks.
	 */
	private static final int LERP_DURATION = 2;

	public void setShipLink(UUID shipId, BlockPos rel) {
		this.owningShipId = shipId;
		this.shipRel = rel;
	}

	private final InterpolationHandler interpolator = new InterpolationHandler(this, LERP_DURATION);

	public GhastDriveBodyEntity(EntityType<? extends GhastDriveBodyEntity> type, Level world) {
		super(type, world);
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvulnerable(true);
	}

	@Override
	public InterpolationHandler getInterpolation() {
		return this.interpolator;
	}

	@Override
	protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
		builder.define(TINT, TINT_FULL);
		builder.define(SUGAR, 6);
	}

	public int getTint() {
		return this.entityData.get(TINT);
	}

	public void setTint(int tint) {
		this.entityData.set(TINT, tint);
	}

	public int getSugar() {
		return this.entityData.get(SUGAR);
	}

	public void setSugar(int sugar) {
		this.entityData.set(SUGAR, sugar);
	}

	public void setParentPos(BlockPos pos) {
		this.parentPos = pos;
	}

	public boolean isAttachedToShip() {
		return this.attachedToShip;
	}

	public void setAttachedToShip(boolean v) {
		this.attachedToShip = v;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput view) {
		this.entityData.set(TINT, view.getIntOr("Tint", TINT_FULL));
		this.entityData.set(SUGAR, view.getIntOr("Sugar", 6));
		// Integer.MIN_VALUE marks that no parent was saved. The Y and Z defaults matter only when
		// X is present.
		int px = view.getIntOr("ParentX", Integer.MIN_VALUE);
		if (px != Integer.MIN_VALUE) {
			this.parentPos = new BlockPos(px, view.getIntOr("ParentY", 0), view.getIntOr("ParentZ", 0));
		} else {
			this.parentPos = null;
		}
		this.attachedToShip = view.getBooleanOr("AttachedToShip", false);
		// The previous rotation is set to the current one, so the first rendered frame does not
		// turn from a stale angle.
		this.yRotO = this.getYRot();
		this.xRotO = this.getXRot();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput view) {
		view.putInt("Tint", this.entityData.get(TINT));
		view.putInt("Sugar", this.entityData.get(SUGAR));
		if (parentPos != null) {
			view.putInt("ParentX", parentPos.getX());
			view.putInt("ParentY", parentPos.getY());
			view.putInt("ParentZ", parentPos.getZ());
		}
		view.putBoolean("AttachedToShip", this.attachedToShip);
	}

	@Override
	public boolean isAttackable() {
		return false;
	}

	@Override
	public boolean isPickable() {
		// Only clickable while attached to a ship.
		return this.attachedToShip;
	}

	/**
	 * Right-click handler for feeding sugar to the drive. While attached,
	 * the feed goes through the owning ship; otherwise through the parent
	 * drive block entity. A full drive rejects the sugar.
	 */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
		var stack = player.getItemInHand(hand);
		// Only sugar is accepted — anything else passes through.
		if (stack.getItem() != Items.SUGAR) return InteractionResult.PASS;
		// The client reports success without changing anything. The server does the actual check
		// and feed.
		if (this.level().isClientSide()) return InteractionResult.SUCCESS;

		if (this.attachedToShip) {
			// Delegate the feed to the owning ShipEntity, which returns the
			// new sugar level (0 when full, negative on failure).
			if (this.owningShipId == null || this.shipRel == null)
				return InteractionResult.PASS;
			Entity mounted = this.level() instanceof ServerLevel sw ? sw.getEntity(this.owningShipId) : null;
			if (!(mounted instanceof ShipEntity ship))
				return InteractionResult.PASS;
			int newLevel = ship.feedGhastDrive(this.shipRel);
			// A result of 0 means the drive is full. FAIL is returned and no sugar is taken.
			if (newLevel == 0) {
				player.sendOverlayMessage(Component.literal("Drive is fully fueled."));
				return InteractionResult.FAIL;
			}
			// A negative result returns PASS, so the sugar is kept and the interaction falls
			// through.
			if (newLevel < 0) return InteractionResult.PASS;
			applyFeed(player, stack, newLevel);
			return InteractionResult.SUCCESS;
		}

		// A body that is not attached and has no parent position cannot be fed.
		if (this.parentPos == null) return InteractionResult.PASS;
		var be = this.level().getBlockEntity(this.parentPos);
		if (!(be instanceof GhastDriveBlockEntity drive))
			return InteractionResult.PASS;
		int level = drive.getSugarLevel();
		// The cap of 6 matches the default sugar level. A drive at 5 takes one last feed to reach
		// 6.
		if (level >= 6) {
			player.sendOverlayMessage(Component.literal("Drive is fully fueled."));
			return InteractionResult.FAIL;
		}
		drive.setSugarLevel(level + 1);
		applyFeed(player, stack, level + 1);
		return InteractionResult.SUCCESS;
	}

	private void applyFeed(Player player, ItemStack stack, int newLevel) {
		// Players in creative mode keep their sugar.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		// The tint is taken from the new level so the body's color matches the fuel after feeding.
		this.setTint(GhastDriveBlock.computeTint(newLevel));
		// Update synced data so every tracking client sees the new
		// sugar level.
		this.setSugar(newLevel);

		// Eating sound and a small burst of sugar particles.
		var w = this.level();
		w.playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.GENERIC_EAT,
				SoundSource.NEUTRAL, 0.6f, 1.2f);
		if (w instanceof ServerLevel sw) {
			sw.sendParticles(
					new ItemParticleOption(
							ParticleTypes.ITEM,
							Items.SUGAR),
					this.getX(), this.getY() + 1.0, this.getZ(),
					8, 0.4, 0.3, 0.4, 0.05);
		}
	}
	@Override public boolean canBeCollidedWith(Entity other) { return false; }

	/**
	 * Fixed 2.5-block cube centred on the entity, used instead of the
	 * dimension-based bounding box.
	 */
	private AABB computeAlignedBoundingBox() {
		// A body at y = 64 spans 62.75 to 65.25 on each axis.
		double cx = this.getX(), cy = this.getY(), cz = this.getZ();
		return new AABB(
				cx - 1.25, cy - 1.25, cz - 1.25,
				cx + 1.25, cy + 1.25, cz + 1.25);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		// super.setPos rebuilds the box from the entity dimensions; replace
		// it with the fixed box right after the position update.
		this.setBoundingBox(computeAlignedBoundingBox());
	}
	@Override public boolean hurtServer(ServerLevel world, DamageSource source, float amount) { return false; }

	@Override
	public boolean shouldBeSaved() {
		// Not saved while attached to a ship.
		return !this.attachedToShip;
	}

	@Override
	public void tick() {
		super.tick();
		this.interpolator.interpolate();
		this.setDeltaMovement(0, 0, 0);

		// Re-apply the fixed bounding box every tick.
		this.setBoundingBox(computeAlignedBoundingBox());

		if (!this.level().isClientSide()) {
			// While attached, this tick never moves the body. Its position comes from outside this
			// class.
			if (!this.attachedToShip && parentPos != null) {
				BlockState ps = this.level().getBlockState(parentPos);
				if (ps.getBlock() instanceof GhastDriveBlock) {
					// Sit 0.75 blocks out from the drive block's centre on
					// its facing side.
					Direction f = ps.getValue(GhastDriveBlock.FACING);
					// For a block at x = 10 facing east (step +1), the body sits at x = 11.25. Y
					// is always the block's centre.
					double bx = parentPos.getX() + 0.5 + f.getStepX() * 0.75;
					double by = parentPos.getY() + 0.5;
					double bz = parentPos.getZ() + 0.5 + f.getStepZ() * 0.75;
					// The position is reset only when it has drifted, which avoids rebuilding the
					// box with the same position every tick.
					if (this.getX() != bx || this.getY() != by || this.getZ() != bz) {
						this.setPos(bx, by, bz);
					}
				} else if (this.tickCount % PARENT_CHECK_PERIOD == 0) {
					this.discard();
				}
			}
		}
	}
}
