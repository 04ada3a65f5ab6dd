package net.galbenix.mod.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;

import java.util.Optional;

/**
 * Cannonball projectile entity with a charge of 1–10 (default 3) that
 * scales its blast.
 *
 * <p>Each tick the velocity is damped by drag (stronger under water) and
 * pulled down by gravity. The path is ray-tested against blocks; a block
 * hit explodes the cannonball, a water hit produces a splash plume and a
 * half-power underwater blast. Barrier blocks of the firing ship's shell
 * are passed through.</p>
 */
public class CannonballEntity extends Projectile {

	private int charge = 3;
	private int firingShipId = -1;

	public CannonballEntity(EntityType<? extends CannonballEntity> type, Level world) {
		super(type, world);
		this.noPhysics = true;
	}

	public CannonballEntity(Level world, double x, double y, double z) {
		super(MagicDriveMod.CANNONBALL_ENTITY_TYPE, world);
		this.noPhysics = true;
		this.setPos(x, y, z);
	}

	public void setCharge(int charge) {
		// Out-of-range charges are clamped rather than rejected, e.g. 0 becomes 1 and 15 becomes
		// 10.
		this.charge = Math.max(1, Math.min(10, charge));
	}

	public int getCharge() {
		return this.charge;
	}

	public void setFiringShipId(int id) {
		this.firingShipId = id;
	}

	/**
	 * Returns {@code true} if {@code state} is a ship barrier block that
	 * belongs to the firing ship's shell: the hit lies within the firing
	 * ship's slightly inflated bounding box, or the firing ship can no
	 * longer be found.
	 */
	private boolean isFiringShipShell(BlockState state, Vec3 hitPos) {
		if (!(state.getBlock() instanceof ShipBarrierBlock) && !(state.getBlock() instanceof ShipLadderBarrierBlock)) {
			return false;
		}
		// -1 means no firing ship is set, and every barrier block then stops the cannonball.
		if (this.firingShipId < 0) {
			return false;
		}
		// On the client the level is not a ServerLevel, so the ship is null and any barrier block
		// counts as shell here.
		Entity ship = this.level() instanceof ServerLevel sw ? sw.getEntity(this.firingShipId) : null;
		if (ship == null || ship.isRemoved()) {
			// Firing ship is gone — any barrier block is treated as its shell.
			return true;
		}
		// The box grows 2 blocks on every side, so barrier blocks just outside the ship's box
		// still count as its shell.
		return ship.getBoundingBox().inflate(2.0).contains(hitPos);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// No synced data needed
	}

	@Override
	public void tick() {
		super.tick();
		// This is set again every tick so move() below ignores block collisions. Blocks are
		// handled only by the raycast.
		this.noPhysics = true;

		Vec3 vel = this.getDeltaMovement();
		// Drag is applied before gravity. In air, a velocity of (1.0, 0, 0) becomes (0.99, -0.05,
		// 0). Under water it becomes (0.80, -0.05, 0).
		double drag = this.isUnderWater() ? 0.80 : 0.99;
		double gravity = 0.05;
		this.setDeltaMovement(vel.x * drag, vel.y * drag - gravity, vel.z * drag);

		// Block-level raycast over the distance travelled this tick, so the
		// hit block can be inspected before deciding what happens.
		Vec3 start = this.trackingPosition();
		// This uses the velocity after drag and gravity, so the ray covers exactly this tick's
		// movement.
		Vec3 end = start.add(this.getDeltaMovement());
		BlockHitResult hit = this.level().clip(new ClipContext(start, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));

		while (hit.getType() != HitResult.Type.MISS) {
			BlockState stateAtHit = this.level().getBlockState(hit.getBlockPos());
			// There is no return here, so the entity test and the move still run, and the
			// cannonball carries on through the block.
			if (isFiringShipShell(stateAtHit, hit.getLocation())) {
				// The firing ship's own shell: pass through it and test the rest of the path.
				Optional<Vec3> exit = new AABB(hit.getBlockPos()).clip(end, hit.getLocation());
				if (exit.isEmpty()) break;
				Vec3 nudge = end.subtract(start).normalize().scale(1.0E-4);
				hit = this.level().clip(new ClipContext(exit.get().add(nudge), end,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
			} else if (this.level().getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
				// Water: stop at the surface, splash, blow up under water and
				// remove the cannonball.
				Vec3 hp = hit.getLocation();
				this.setPos(hp);
				// Rising cloud plume in three stacked layers, plus a heavy
				// splash and bubbles at the impact point.
				if (this.level() instanceof ServerLevel sw) {
					sw.sendParticles(ParticleTypes.CLOUD, true, true,
							hp.x, hp.y + 0.3, hp.z, 10, 0.50, 0.10, 0.50, 0.01);
					sw.sendParticles(ParticleTypes.CLOUD, true, true,
							hp.x, hp.y + 1.2, hp.z, 7, 0.25, 0.15, 0.25, 0.01);
					sw.sendParticles(ParticleTypes.CLOUD, true, true,
							hp.x, hp.y + 3.0, hp.z, 5, 0.08, 0.10, 0.08, 0.01);
					sw.sendParticles(ParticleTypes.SPLASH, true, true,
							hp.x, hp.y, hp.z, 80, 1.5, 0.2, 1.5, 0.15);
					sw.sendParticles(ParticleTypes.BUBBLE, true, true,
							hp.x, hp.y - 0.3, hp.z, 40, 0.8, 0.5, 0.8, 0.10);
				}
				// Half-power blast with bubble particles and a splash sound.
				if (this.level() instanceof ServerLevel sw2) {
					// At charge 3 the power is (1.71 + 0.387) * 0.5, about 1.05.
					float power = (1.71f + 0.129f * this.charge) * 0.5f;
					sw2.explode(this, null, null, hp.x, hp.y, hp.z, power,
							false, Level.ExplosionInteraction.TNT,
							ParticleTypes.BUBBLE,
							ParticleTypes.BUBBLE_COLUMN_UP,
							WeightedList.of(),
							Holder.direct(SoundEvents.PLAYER_SPLASH_HIGH_SPEED));
				}
				this.level().playSound(null, hp.x, hp.y, hp.z,
						SoundEvents.GENERIC_EXPLODE.value(),
						SoundSource.BLOCKS, 0.7f, 0.5f);
				this.discard();
				return;
			} else {
				this.setPos(hit.getLocation());
				this.onHitBlock(hit);
				return;
			}
		}

		// The box is stretched along this tick's motion and padded by 0.25, so entities beside the
		// path are also found.
		AABB box = this.getBoundingBox().expandTowards(this.getDeltaMovement()).inflate(0.25);
		EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this.level(), this, start, end,
				box, e -> !e.isSpectator() && e.isPickable() && e.getId() != this.firingShipId
						// Ghast drive bodies are never hit.
						&& !(e instanceof GhastDriveBodyEntity));

		if (entityHit != null) {
			this.onHitEntity(entityHit);
			return;
		}

		this.move(MoverType.SELF, this.getDeltaMovement());

		// Light smoke trail
		if (this.tickCount % 2 == 0 && this.level() instanceof ServerLevel sw) {
			sw.sendParticles(ParticleTypes.SMOKE,
					this.getX(), this.getY(), this.getZ(),
					1, 0.0, 0.0, 0.0, 0.01);
		}

		// The cannonball is removed after 600 ticks even if it never hits anything.
		if (this.tickCount > 600) this.discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult hitResult) {
		this.explodeAndRemove();
	}

	@Override
	protected void onHitEntity(EntityHitResult hitResult) {
		this.explodeAndRemove();
	}

	/**
	 * Creates the charge-scaled blast and removes the cannonball.
	 */
	private void explodeAndRemove() {
		if (this.level() instanceof ServerLevel sw) {
			// Power ranges from about 1.84 at charge 1 to 3.0 at charge 10.
			float power = 1.71f + 0.129f * this.charge;
			sw.explode(this, this.getX(), this.getY(), this.getZ(),
					power, Level.ExplosionInteraction.TNT);
		}
		this.discard();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput view) {
		super.addAdditionalSaveData(view);
		view.putInt("Charge", this.charge);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput view) {
		super.readAdditionalSaveData(view);
		// If the tag is missing, the charge falls back to 3. The firing ship id is not stored, so
		// after a reload it is -1.
		this.charge = view.getIntOr("Charge", 3);
	}
}
