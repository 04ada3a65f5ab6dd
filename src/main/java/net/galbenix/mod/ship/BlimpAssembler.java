package net.galbenix.mod.ship;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.BalloonFoot;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.MagicDriveBlockEntity;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.block.WoolSlabBlock;
import net.galbenix.mod.block.WoolStairsBlock;

/**
 * Blimp boarding: classify the connected hull and decide whether an assembly is allowed.
 *
 * <h2>Checklist — why is your blimp blocked?</h2>
 *
 * <p>All of these are enforced in <b>{@link #classify}</b>:</p>
 * <ol>
 *   <li><b>Foot</b> — at least one {@link BalloonFoot} connected to the drive's hull.</li>
 *   <li><b>Envelope and burner</b> — wool / wool slab / wool stair / ladder / Blimp Envelope tagged
 *       blocks, plus at least one <em>lit</em> campfire that has envelope somewhere above it.</li>
 *   <li><b>Seal</b> — the envelope must enclose air that outside air cannot reach; see
 *       {@link #checkEnvelopeSeal}.</li>
 *   <li><b>Lift budget</b> — {@link #LIFT_PER_CELL} × (envelope volume + sealed air) must exceed
 *       the gross {@code weight}.</li>
 *   <li><b>Stability</b> — the envelope centroid must be above the centroid of the other blocks, and
 *       the other blocks' centroid must lie within the envelope's horizontal extent.</li>
 *   <li><b>Drive orientation</b> — every ghast drive must face opposite the helm.</li>
 * </ol>
 *
 * <h2>Envelope volume</h2>
 *
 * Each envelope-class block counts as a fraction of one cell: slabs count <b>half</b> (double slabs
 * a full cell), stairs <b>0.75</b>, everything else a full cell. Enclosed air cells found by the seal
 * check are added on top.
 *
 * <h3>Scan budget</h3>
 * The scan walks only ship-shaped blocks; budget is {@link ShipAssembler#effectiveMaxBlockCount}. If the
 * component is larger, the scan returns {@code null} and classification reports an error.
 *
 * @see ShipMode
 * @see ShipAssembler#propagationNeighbors
 */
public class BlimpAssembler {

  // ─── Physics constants (blimps) ───
  // Uniform per-cell uplift for wool / slabs / stairs / ladders / envelope tag, applied to the
  // envelope volume plus the enclosed air counted by the seal check.
  static final double LIFT_PER_CELL = 0.25;

  /**
   * When a hull's weight is at least this many times its lift, it is treated as not an airship
   * instead of reporting a lift deficit.
   */
  private static final double WATER_SHIP_FALLTHROUGH_W_OVER_L = 3.0;

  /**
   * Max blocks to march along each ghast drive's facing to detect exhaust obstruction.
   */
  private static final int EXHAUST_CHECK_DEPTH = 12;

  /** Weight of a lit soul campfire in the lit-campfire tally, relative to a regular campfire. */
  public static final double SOUL_CAMPFIRE_LIFT_MULTIPLIER = 1.5;

  // ─── Classify (pure detection: is this connected hull an airship hull?) ───

  /**
   * Classify the hull reachable from {@code drive}. Returns {@link ClassifyBlimp} iff the component
   * contains a BalloonFoot, an envelope shell and a lit campfire under it, and passes the seal, lift,
   * stability, drive-orientation and undercarriage tests. Returns {@link ClassifyNotBlimp} for
   * ordinary ships. Returns an error if the component exceeds
   * {@link ShipAssembler#effectiveMaxBlockCount} or fails one of the airship checks.
   *
   * <p>Performs a single BFS — no block capture, no mode assignment.
   */
  public static ClassifyResult classify(ServerLevel world, MagicDriveBlockEntity drive) {
    // Null here means only that the budget ran out.
    ConnectedScan scan = scanConnectedHull(world, drive);
    if (scan == null) {
      return new ClassifyBlimpError("Ship exceeds " + ShipAssembler.effectiveMaxBlockCount(world)
        + "-block budget — too large to assemble. Check for connections to landscape.");
    }

    // The not-an-airship gates run before the seal and physics checks. A hull without a foot,
    // envelope or lit covered burner is handed back as an ordinary ship instead of getting an
    // airship error.
    if (scan.footCount == 0) return new ClassifyNotBlimp();
    // Need at least an envelope and a campfire to have an airship; the burner must be lit and
    // have envelope above it.
    if (scan.envelopeCount == 0 || scan.campfireCount == 0) return new ClassifyNotBlimp();
    if (scan.litCampfireUnderCanopyCount == 0) return new ClassifyNotBlimp();

    // The shell must trap air that outside air cannot reach.
    SealResult seal = checkEnvelopeSeal(world, drive, scan.envelopePositions, scan.litCampfirePositions);
    if (!seal.sealed()) {
      return new ClassifyBlimpError(seal.reason());
    }

    // envelopeBlockVolume is expressed in cell-equivalents (slab=0.5, stair=0.75, cube=1.0) so
    // the same LIFT_PER_CELL coefficient covers all shapes. Sealed interior air counts as
    // additional buoyant capacity.
    double V = scan.envelopeBlockVolume + seal.sealedAirCellCount();
    double L = V * LIFT_PER_CELL;
    // Equality counts as a deficit, so lift must strictly exceed weight.
    if (L <= scan.weight) {
      // Far too heavy for its envelope: not an airship at all. Otherwise report the deficit.
      double wToLRatio = scan.weight / Math.max(L, 1e-6);
      if (wToLRatio >= WATER_SHIP_FALLTHROUGH_W_OVER_L) {
        return new ClassifyNotBlimp();
      }
      return new ClassifyBlimpError(String.format(
        "Airship lift deficit: weight %.1f > lift %.1f (vol %.1f). Add envelope or remove cargo.",
        scan.weight, L, V));
    }

    // Stability: the envelope must sit above the rest of the hull and cover it horizontally.
    if (scan.envCount > 0 && scan.otherCount > 0 && scan.comEnvelopeY <= scan.comOtherY) {
      return new ClassifyBlimpError("Airship unstable: weight not below envelope.");
    }
    if (scan.envCount > 0 && scan.otherCount > 0) {
      // The +1 widens each max to the far face of the last block. Envelope blocks at x=0..4 accept
      // a centroid in [0, 5].
      boolean horizontalOk = scan.comOtherX >= scan.envMinX && scan.comOtherX <= scan.envMaxX + 1
        && scan.comOtherZ >= scan.envMinZ && scan.comOtherZ <= scan.envMaxZ + 1;
      if (!horizontalOk) {
        return new ClassifyBlimpError("Airship unbalanced: weight not under envelope.");
      }
    }

    // Misaligned ghast drives — any drive not facing opposite the helm rejects classification.
    if (!scan.misalignedDrives.isEmpty()) {
      BlockPos first = scan.misalignedDrives.get(0);
      int n = scan.misalignedDrives.size();
      // For three misaligned drives this reads " (and 2 more)". Only the first drive's position is
      // reported.
      String suffix = n > 1 ? String.format(" (and %d more)", n - 1) : "";
      return new ClassifyBlimpError(String.format(
        "Ghast drive at (%d, %d, %d) faces wrong way%s — install drives so the body trails aft "
        + "(helm bow is %s, drives must face %s).",
        first.getX(), first.getY(), first.getZ(), suffix,
        drive.getFacing().getSerializedName().toUpperCase(),
        drive.getFacing().getOpposite().getSerializedName().toUpperCase()));
    }

    // Undercarriage check: every column whose lowest block is not on the foot floor layer is
    // inspected. If that lowest block rests on solid ground (other than ship barriers, light
    // blocks, natural bridges except cactus, thin snow or ground lights), the hull is not an airship.
    if (scan.connectedMinFootY != Integer.MAX_VALUE) {
      for (long xzKey : scan.allColumns) {
        // Floor-layer columns are exempt. Every other column's lowest block must hang over air,
        // fluid or one of the listed exceptions.
        if (scan.columnsAtMinFloor.contains(xzKey)) continue; // floor-layer column, exempt
        int x = (int) (xzKey >> 32);
        int z = (int) xzKey;
        Integer columnLowestObj = scan.columnMinY.get(xzKey);
        if (columnLowestObj == null) continue;
        int columnLowestY = columnLowestObj;
        BlockPos belowPos = new BlockPos(x, columnLowestY - 1, z);
        BlockState belowState = world.getBlockState(belowPos);
        // Only a non-air block without fluid under a column can disqualify the hull. Water or air
        // beneath passes.
        if (!belowState.isAir() && belowState.getFluidState().isEmpty()) {
          Block fb = belowState.getBlock();
          // Cactus counts as ground even though it is a natural bridge.
          if (!(fb instanceof ShipBarrierBlock) && !(fb instanceof ShipLadderBarrierBlock)
              && !belowState.is(Blocks.LIGHT)
              && (!ShipAssembler.isNaturalBridge(belowState) || belowState.is(Blocks.CACTUS))
              && !ShipAssembler.isThinSnowLayer(belowState)
              && !ShipAssembler.isGroundLight(belowState)) {
            return new ClassifyNotBlimp();
          }
        }
      }
    }

    return new ClassifyBlimp(scan, seal);
  }

  // ─── Scan (BFS for hull component and its aggregate stats) ───

  /**
   * Walks the connected component of ship-shaped blocks containing {@code drive} inside the drive's
   * bounding box, accumulating blimp gates and physics inputs. Traversal uses
   * {@link ShipAssembler#isShipBlock}; if the BFS would exceed
   * {@link ShipAssembler#effectiveMaxBlockCount}, returns {@code null} (caller reports a budget error).
   *
   * <p>Collected aggregates (see {@link ConnectedScan} for field list):
   * <ul>
   *   <li><b>Shell membership</b> — envelope vs other ship cells; used for CoM envelope vs other.</li>
   *   <li><b>Envelope volume</b> as sum of per-shape cell fractions.</li>
   *   <li><b>Campfires</b> — total, lit, and lit with envelope somewhere above them.</li>
   *   <li><b>Balloon feet</b> — count; at least one required for classification.</li>
   *   <li><b>Misaligned ghast drives</b> — drive with facing not opposite ship {@code helmFacing};
   *       if any are present, {@code classify} rejects.</li>
   *   <li><b>Column / floor data</b> — {@code columnMinY}, {@code allColumns}, {@code columnsAtMinFloor}
   *       for undercarriage checks.</li>
   * </ul>
   *
   * @return {@code null} if the budget was exceeded; otherwise the completed scan.
   */
  private static ConnectedScan scanConnectedHull(ServerLevel world, MagicDriveBlockEntity drive) {
    BlockPos boxMin = drive.getBoundingBoxMin();
    BlockPos boxMax = drive.getBoundingBoxMax();

    // Bottom-of-hull Y: lowest foot anywhere in the scan box.
    int minFootY = Integer.MAX_VALUE;
    for (int x = boxMin.getX(); x <= boxMax.getX(); x++) {
      for (int y = boxMin.getY(); y <= boxMax.getY(); y++) {
        for (int z = boxMin.getZ(); z <= boxMax.getZ(); z++) {
          BlockState bs = world.getBlockState(new BlockPos(x, y, z));
          if (bs.getBlock() instanceof BalloonFoot) {
            if (y < minFootY) minFootY = y;
          }
        }
      }
    }

    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    Set<BlockPos> visited = new HashSet<>();
    // The drive is marked visited before the loop, so no neighbour re-enqueues it. It is itself
    // counted toward weight and the column data.
    BlockPos start = drive.getBlockPos();
    queue.add(start);
    visited.add(start);

    int budget = ShipAssembler.effectiveMaxBlockCount(world);
    int footCount = 0;
    int envelopeCount = 0, campfireCount = 0, litCampfireCount = 0;
    int litCampfireUnderCanopyCount = 0;
    double envelopeBlockVolume = 0.0, weight = 0.0, litCampfireWeight = 0.0;
    Set<Long> envelopePositions = new HashSet<>();
    List<BlockPos> litCampfirePositions = new ArrayList<>();
    List<BlockPos> misalignedDrives = new ArrayList<>();
    Direction helmFacing = drive.getFacing();

    double envSumX = 0, envSumY = 0, envSumZ = 0;
    int envCount = 0;
    double otherSumX = 0, otherSumY = 0, otherSumZ = 0;
    int otherCount = 0;
    int envMinX = Integer.MAX_VALUE, envMaxX = Integer.MIN_VALUE;
    int envMinZ = Integer.MAX_VALUE, envMaxZ = Integer.MIN_VALUE;
    int envMaxY = Integer.MIN_VALUE;

    Set<Long> allColumns = new HashSet<>();
    Map<Long, Integer> columnMinY = new HashMap<>();

    // Lowest Y among feet reached by this BFS — the floor layer of this blimp component.
    int connectedMinFootY = Integer.MAX_VALUE;

    while (!queue.isEmpty()) {
      // The budget is spent per dequeued position, before the air and fluid skip, so skipped cells
      // still count. With a budget of N, the Nth poll still runs and the next loop turn returns
      // null.
      if (budget-- <= 0) return null;
      BlockPos p = queue.poll();
      BlockState bs = world.getBlockState(p);
      if (bs.isAir() || !bs.getFluidState().isEmpty()) continue;

      Block b = bs.getBlock();
      weight += ShipAssembler.density(bs);

      if (b instanceof BalloonFoot) {
        footCount++;
        if (p.getY() < connectedMinFootY) connectedMinFootY = p.getY();
      }

      // Column key: X in the high 32 bits, Z in the low 32 bits.
      long xzKey = (long) p.getX() << 32 | p.getZ() & 0xffffffffL;
      allColumns.add(xzKey);
      columnMinY.merge(xzKey, p.getY(), Math::min);

      // Misaligned ghast drive: facing is anything other than aft (opposite of helm facing).
      if (b instanceof GhastDriveBlock
          && bs.hasProperty(GhastDriveBlock.FACING)
          && bs.getValue(GhastDriveBlock.FACING) != helmFacing.getOpposite()) {
        misalignedDrives.add(p.immutable());
      }

      // Envelope-like blocks for lift math and CoM.
      boolean isEnvelope = bs.is(BlockTags.WOOL) || b instanceof WoolStairsBlock || b instanceof WoolSlabBlock
        || bs.is(MagicDriveMod.BLIMP_ENVELOPE_TAG) || b == Blocks.LADDER;
      boolean isCampfire = b == Blocks.CAMPFIRE || b == Blocks.SOUL_CAMPFIRE;

      if (isEnvelope) {
        envelopeCount++;
        envelopePositions.add(p.asLong());
        double v;
        // A top or bottom slab counts half a cell, and a double slab counts a full cell.
        if (b instanceof SlabBlock && bs.hasProperty(BlockStateProperties.SLAB_TYPE)) {
          v = bs.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE ? 1.0 : 0.5;
        } else if (b instanceof StairBlock) {
          v = 0.75;
        } else {
          v = 1.0;
        }
        envelopeBlockVolume += v;
        // The +0.5 puts each block at its cell centre, so centroids are in the same units as the
        // bbox tests in classify.
        envSumX += p.getX() + 0.5; envSumY += p.getY() + 0.5; envSumZ += p.getZ() + 0.5;
        envCount++;
        if (p.getX() < envMinX) envMinX = p.getX();
        if (p.getX() > envMaxX) envMaxX = p.getX();
        if (p.getZ() < envMinZ) envMinZ = p.getZ();
        if (p.getZ() > envMaxZ) envMaxZ = p.getZ();
        if (p.getY() > envMaxY) envMaxY = p.getY();
      } else if (!isCampfire) {
        // Campfires are part of the ship but don't count towards the non-envelope CoM.
        otherSumX += p.getX() + 0.5; otherSumY += p.getY() + 0.5; otherSumZ += p.getZ() + 0.5;
        otherCount++;
      }

      if (isCampfire) {
        campfireCount++;
        if (bs.hasProperty(BlockStateProperties.LIT) && bs.getValue(BlockStateProperties.LIT)) {
          litCampfireCount++;
          litCampfireWeight += b == Blocks.SOUL_CAMPFIRE
            ? SOUL_CAMPFIRE_LIFT_MULTIPLIER
            : 1.0;
          litCampfirePositions.add(p.immutable());
        }
      }

      for (BlockPos n : ShipAssembler.propagationNeighbors(p, bs, false)) {
        if (n.getX() < boxMin.getX() || n.getX() > boxMax.getX()) continue;
        if (n.getY() < boxMin.getY() || n.getY() > boxMax.getY()) continue;
        if (n.getZ() < boxMin.getZ() || n.getZ() > boxMax.getZ()) continue;
        // The floor cut-off applies to neighbours only. The drive's own cell is enqueued without
        // it, so a drive below the lowest foot is still counted.
        if (minFootY != Integer.MAX_VALUE) {
          // Nothing below the foot floor; on the floor layer only feet, top slabs and wall decorations.
          if (n.getY() < minFootY) continue;
          // At floor height only feet, top slabs and wall decorations are entered. A bottom slab
          // or full block there is never reached, even if it touches the hull.
          if (n.getY() == minFootY) {
            BlockState floorState = world.getBlockState(n);
            boolean foot = floorState.getBlock() instanceof BalloonFoot;
            boolean topSlab = floorState.hasProperty(BlockStateProperties.SLAB_TYPE)
              && floorState.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.TOP;
            boolean wallDeco = ShipAssembler.isWallDecoration(floorState);
            if (!foot && !topSlab && !wallDeco) continue;
          }
        }
        // Every neighbour is marked visited before the ship-block test, so a rejected cell is read
        // once and never reconsidered from another side.
        if (visited.add(n)) {
          BlockState ns = world.getBlockState(n);
          if (ShipAssembler.isShipBlock(ns)
              && !ShipAssembler.isWaterSurfaceIce(world, n, ns)) {
            queue.add(n);
          }
        }
      }
    }

    // Columns whose lowest ship block == connectedMinFootY. Only these are exempt from the
    // undercarriage check — they're the blimp's own floor layer.
    Set<Long> columnsAtMinFloor = new HashSet<>();
    if (connectedMinFootY != Integer.MAX_VALUE) {
      for (Map.Entry<Long, Integer> ce : columnMinY.entrySet()) {
        // A column qualifies when its lowest ship block is at floor height, whether or not that
        // block is a foot.
        if (ce.getValue() == connectedMinFootY) columnsAtMinFloor.add(ce.getKey());
      }
    }

    double comEnvY = envCount > 0 ? envSumY / envCount : 0;
    double comOtherX = otherCount > 0 ? otherSumX / otherCount : 0;
    double comOtherY = otherCount > 0 ? otherSumY / otherCount : 0;
    double comOtherZ = otherCount > 0 ? otherSumZ / otherCount : 0;

    // Count lit campfires that have an envelope block somewhere directly above them.
    if (envCount > 0) {
      for (BlockPos fire : litCampfirePositions) {
        // Only the campfire's own column is checked, from one above it up to the envelope's
        // overall top. A canopy offset by one block sideways does not count.
        for (int y = fire.getY() + 1; y <= envMaxY + 1; y++) {
          if (envelopePositions.contains(BlockPos.asLong(fire.getX(), y, fire.getZ()))) {
            litCampfireUnderCanopyCount++;
            break;
          }
        }
      }
    }

    return new ConnectedScan(footCount, envelopeCount, campfireCount, litCampfireCount,
      litCampfireUnderCanopyCount,
      litCampfireWeight, envelopeBlockVolume, weight,
      envelopePositions, litCampfirePositions,
      comEnvY, comOtherY, comOtherX, comOtherZ,
      envMinX, envMaxX, envMinZ, envMaxZ,
      envCount, otherCount,
      misalignedDrives,
      connectedMinFootY, allColumns, columnsAtMinFloor, columnMinY);
  }

  /** Immutable snapshot of the connected-hull BFS. */
  record ConnectedScan(int footCount, int envelopeCount, int campfireCount, int litCampfireCount,
                       int litCampfireUnderCanopyCount,
                        double litCampfireWeight, double envelopeBlockVolume, double weight,
                        Set<Long> envelopePositions,
                        List<BlockPos> litCampfirePositions,
                        double comEnvelopeY, double comOtherY,
                        double comOtherX, double comOtherZ,
                        int envMinX, int envMaxX, int envMinZ, int envMaxZ,
                        int envCount, int otherCount,
                        List<BlockPos> misalignedDrives,
                        int connectedMinFootY,
                        Set<Long> allColumns,
                        Set<Long> columnsAtMinFloor,
                        Map<Long, Integer> columnMinY) {}

  /**
   * Classification result. Either the component is an <b>airship hull</b> ({@link ClassifyBlimp}),
   * not an airship ({@link ClassifyNotBlimp}), or an <b>error</b> ({@link ClassifyBlimpError}).
   */
  public sealed interface ClassifyResult
    permits ClassifyBlimp, ClassifyBlimpError, ClassifyNotBlimp {}

  /** Classified airship hull, with its scan and seal results. */
  public record ClassifyBlimp(ConnectedScan scan, SealResult seal) implements ClassifyResult {}

  /** Structural or physics error with a player-facing message. */
  public record ClassifyBlimpError(String message) implements ClassifyResult {}

  /** Not an airship hull (may still be a valid surface ship). */
  public record ClassifyNotBlimp() implements ClassifyResult {}

  // ─── Assemble (capture + analyze + log + wrap with warnings) ───

  /**
   * Complete assembly output for airship hulls: the assembly result and the {@link Analysis}
   * ({@code null} when the assembly was rejected).
   */
  public record AssembleOutcome(ShipAssembler.AssemblyResult result, Analysis analysis) {}

  /**
   * Capture + analyze + warning wrapper for an already-classified blimp. Calls
   * {@link ShipAssembler#assemble} with the classify-time floor Y, then runs the exhaust clearance
   * check, logs the physics analysis and merges any warnings into the result.
   *
   * <p>A rejected capture short-circuits before analysis so no [BlimpPhysics] line is logged for a
   * ship that didn't assemble. The rebuilt result uses {@link ShipMode#AIR}.
   */
  public static AssembleOutcome assembleBlimp(ServerLevel world, MagicDriveBlockEntity drive,
                                               Player activator, ClassifyBlimp classify) {
    // Any foot in the box passes this check, whether or not it is connected to the drive.
    if (!hasBalloonFootInScan(world, drive)) {
      return new AssembleOutcome(
        ShipAssembler.AssemblyResult.rejected("Airship needs a Balloon Foot."), null);
    }
    int sealedAirCount = classify.seal().sealedAirCellCount();
    // Pass the classify-time floor as minFootY so capture stays consistent with the scan stage.
    ShipAssembler.AssemblyResult r = ShipAssembler.assemble(
      world, drive, activator, true, classify.scan().connectedMinFootY());
    // A rejected capture returns before the exhaust check, analysis and logging.
    if (r.isRejected()) return new AssembleOutcome(r, null);

    String bodyWarning = checkGhastBodyClearance(r);

    Analysis analysis = analyze(r, sealedAirCount);
    MagicDriveMod.LOGGER.info(
      "[BlimpPhysics] weight={}, envelopeVolume={}, lift={} (coef={}), "
        + "comEnvelope=({}, {}, {}), comOther=({}, {}, {}), "
        + "verticalStable={}, horizontalStable={}, "
        + "campfires={}, litCampfires={} (weight={}), thrusters={}",
      String.format("%.2f", analysis.weight),
      String.format("%.2f", analysis.envelopeVolume),
      String.format("%.2f", analysis.lift),
      String.format("%.3f", LIFT_PER_CELL),
      String.format("%.2f", analysis.comEnvelopeX),
      String.format("%.2f", analysis.comEnvelopeY),
      String.format("%.2f", analysis.comEnvelopeZ),
      String.format("%.2f", analysis.comOtherX),
      String.format("%.2f", analysis.comOtherY),
      String.format("%.2f", analysis.comOtherZ),
      analysis.verticalStable, analysis.horizontalStable,
      analysis.campfires, analysis.litCampfires,
      String.format("%.2f", analysis.litCampfireWeight),
      analysis.thrusters);

    String mergedWarning = mergeWarnings(r.warningMessage(), bodyWarning);
    // The rebuilt result keeps the captured blocks and bounds but forces ShipMode.AIR and carries
    // the merged warning.
    ShipAssembler.AssemblyResult rebuilt = new ShipAssembler.AssemblyResult(
      r.blocks(), r.structuralBlockCount(), r.collisionBox(), r.originPos(),
      0.0, ShipMode.AIR, Integer.MIN_VALUE, null, mergedWarning,
      r.leashedMobFenceRelPos(), r.capturedAquatic(),
      r.capturedPaintings(), r.capturedItemFrames());
    return new AssembleOutcome(rebuilt, analysis);
  }

  /**
   * This returns null only when both are null. Two warnings are joined with two spaces.
   */
  private static String mergeWarnings(String a, String b) {
    if (a == null) return b;
    if (b == null) return a;
    return a + "  " + b;
  }

  /**
   * Runs the full {@link #classify} → {@link #assembleBlimp} pipeline. Hulls that are not
   * classified as airships yield a rejected result carrying the classification message.
   */
  public static ShipAssembler.AssemblyResult assemble(
      ServerLevel world, MagicDriveBlockEntity drive, Player activator) {
    // Non-airship results and classification errors both become rejections. Only an error keeps
    // its specific message.
    ClassifyResult cr = classify(world, drive);
    if (cr instanceof ClassifyBlimp cb) {
      return assembleBlimp(world, drive, activator, cb).result();
    }
    String reason = cr instanceof ClassifyBlimpError err
      ? err.message() : "Hull is not an airship.";
    return ShipAssembler.AssemblyResult.rejected(reason);
  }

  /**
   * Immutable snapshot of the blimp physics inputs, logged at activation ({@code [BlimpPhysics]}).
   * {@code envelopeVolume} is the envelope cell volume plus sealed air; {@code lift} is the net
   * lift (gross lift minus weight).
   */
  public record Analysis(
      double weight, double envelopeVolume, double lift,
      double comEnvelopeX, double comEnvelopeY, double comEnvelopeZ,
      double comOtherX, double comOtherY, double comOtherZ,
      boolean verticalStable, boolean horizontalStable,
      int campfires, int litCampfires, double litCampfireWeight,
      int thrusters) {}

  /**
   * Mass, volume, CoM, and cell counts from an assembled capture — pure function of
   * {@link ShipAssembler.AssemblyResult#blocks()} and {@code sealedAirCount}.
   * Uses the same per-shape cell fractions as the scan: slab=0.5, stair=0.75, other envelope=1.0.
   */
  static Analysis analyze(ShipAssembler.AssemblyResult r, int sealedAirCount) {
    double weight = 0, envelopeBlockVolume = 0, litCampfireWeight = 0;
    int campfires = 0, litCampfires = 0, thrusters = 0;
    double envSumX = 0, envSumY = 0, envSumZ = 0;
    int envCount = 0;
    double otherSumX = 0, otherSumY = 0, otherSumZ = 0;
    int otherCount = 0;
    int envMinX = Integer.MAX_VALUE, envMaxX = Integer.MIN_VALUE;
    int envMinY = Integer.MAX_VALUE, envMaxY = Integer.MIN_VALUE;
    int envMinZ = Integer.MAX_VALUE, envMaxZ = Integer.MIN_VALUE;

    for (StoredBlock sb : r.blocks()) {
      BlockState state = sb.blockState();
      // These are capture-relative positions. The centroids and bounds below are not in the world
      // coordinates used by classify.
      BlockPos p = sb.relativePos();
      if (state.isAir()) continue;
      Block b = state.getBlock();
      boolean isEnvelope = state.is(BlockTags.WOOL) || b instanceof WoolStairsBlock || b instanceof WoolSlabBlock
        || state.is(MagicDriveMod.BLIMP_ENVELOPE_TAG) || b == Blocks.LADDER;
      boolean isCampfire = b == Blocks.CAMPFIRE || b == Blocks.SOUL_CAMPFIRE;
      if (isCampfire) {
        campfires++;
        if (state.hasProperty(BlockStateProperties.LIT)
            && state.getValue(BlockStateProperties.LIT)) {
          litCampfires++;
          litCampfireWeight += b == Blocks.SOUL_CAMPFIRE
            ? SOUL_CAMPFIRE_LIFT_MULTIPLIER
            : 1.0;
        }
      }
      // Thrusters match this exact block, while the scan's misalignment check matches any
      // GhastDriveBlock instance.
      if (b == MagicDriveMod.GHAST_DRIVE_BLOCK) thrusters++;
      weight += ShipAssembler.density(state);

      if (isEnvelope) {
        double cellContribution;
        if (b instanceof SlabBlock && state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
          SlabType t = state.getValue(BlockStateProperties.SLAB_TYPE);
          cellContribution = (t == SlabType.DOUBLE) ? 1.0 : 0.5;
        } else if (b instanceof StairBlock) {
          cellContribution = 0.75;
        } else {
          cellContribution = 1.0;
        }
        envelopeBlockVolume += cellContribution;

        envSumX += p.getX() + 0.5;
        envSumY += p.getY() + 0.5;
        envSumZ += p.getZ() + 0.5;
        envCount++;
        if (p.getX() < envMinX) envMinX = p.getX();
        if (p.getX() > envMaxX) envMaxX = p.getX();
        if (p.getY() < envMinY) envMinY = p.getY();
        if (p.getY() > envMaxY) envMaxY = p.getY();
        if (p.getZ() < envMinZ) envMinZ = p.getZ();
        if (p.getZ() > envMaxZ) envMaxZ = p.getZ();
      } else if (!isCampfire) {
        otherSumX += p.getX() + 0.5;
        otherSumY += p.getY() + 0.5;
        otherSumZ += p.getZ() + 0.5;
        otherCount++;
      }
    }

    double envelopeVolume = envelopeBlockVolume + sealedAirCount;
    // Unlike classify's gross L, this lift is net of weight. A negative value means the captured
    // blocks outweigh the envelope.
    double lift = envelopeVolume * LIFT_PER_CELL - weight;
    double comEnvX = envCount > 0 ? envSumX / envCount : 0;
    double comEnvY = envCount > 0 ? envSumY / envCount : 0;
    double comEnvZ = envCount > 0 ? envSumZ / envCount : 0;
    double comOtherX = otherCount > 0 ? otherSumX / otherCount : 0;
    double comOtherY = otherCount > 0 ? otherSumY / otherCount : 0;
    double comOtherZ = otherCount > 0 ? otherSumZ / otherCount : 0;
    // This is false whenever either group is empty, whereas classify skips the vertical test in
    // that case.
    boolean verticalStable = envCount > 0 && otherCount > 0 && comEnvY > comOtherY;
    // This stays true when either group is empty, matching classify, which skips the horizontal
    // test then.
    boolean horizontalStable = true;
    if (envCount > 0 && otherCount > 0) {
      horizontalStable = comOtherX >= envMinX && comOtherX <= envMaxX + 1
        && comOtherZ >= envMinZ && comOtherZ <= envMaxZ + 1;
    }
    return new Analysis(weight, envelopeVolume, lift,
      comEnvX, comEnvY, comEnvZ, comOtherX, comOtherY, comOtherZ,
      verticalStable, horizontalStable,
      campfires, litCampfires, litCampfireWeight, thrusters);
  }

  // ─── Envelope seal check ───

  /**
   * Result of the envelope-seal flood-fill. On success ({@code sealed=true}) carries
   * {@code sealedAirCellCount} = the number of enclosed air cells inside the envelope bbox
   * (unreached cells plus intake cells above lit campfires). On failure ({@code sealed=false}),
   * {@code reason} is the player-facing error message for {@code ClassifyBlimpError}.
   */
  record SealResult(boolean sealed, String reason, int sealedAirCellCount) {}

  /**
   * Envelope-seal check: flood-fill outside air inward from the crust of the envelope bbox
   * (expanded by 1) and count non-envelope cells inside the envelope bbox that the flood cannot reach.
   * <ol>
   *   <li>Compute the envelope bbox.</li>
   *   <li>Build the filling area = envelope bbox expanded by 1 on each axis.</li>
   *   <li>Mark the air column above each lit campfire, up to the first envelope block, as intake
   *       cells; the flood does not pass through them.</li>
   *   <li>BFS from the filling-area boundary through non-envelope, non-intake cells.</li>
   *   <li>Non-envelope, non-intake cells inside the envelope bbox that were not reached are sealed air.
   *       If there are none, the seal fails and the reached cell with the most envelope neighbours is
   *       reported as the likely gap.</li>
   * </ol>
   *
   * @param envelopeCells        {@link BlockPos#asLong} positions of envelope blocks.
   * @param litCampfirePositions positions of lit campfires in the hull.
   */
  private static SealResult checkEnvelopeSeal(
      ServerLevel world, MagicDriveBlockEntity drive,
      Set<Long> envelopeCells, List<BlockPos> litCampfirePositions) {
    // 1) Envelope bbox.
    int envMinX = Integer.MAX_VALUE, envMaxX = Integer.MIN_VALUE;
    int envMinY = Integer.MAX_VALUE, envMaxY = Integer.MIN_VALUE;
    int envMinZ = Integer.MAX_VALUE, envMaxZ = Integer.MIN_VALUE;
    for (long key : envelopeCells) {
      BlockPos p = BlockPos.of(key);
      if (p.getX() < envMinX) envMinX = p.getX();
      if (p.getX() > envMaxX) envMaxX = p.getX();
      if (p.getY() < envMinY) envMinY = p.getY();
      if (p.getY() > envMaxY) envMaxY = p.getY();
      if (p.getZ() < envMinZ) envMinZ = p.getZ();
      if (p.getZ() > envMaxZ) envMaxZ = p.getZ();
    }
    // The bbox loop leaves the MAX/MIN sentinels on an empty set. This return must stay ahead of
    // any use of those bounds.
    if (envelopeCells.isEmpty()) {
      return new SealResult(true, null, 0);  // No envelope → nothing to trap.
    }

    // 2) Filling area = envelope bbox expanded by 1.
    int fMinX = envMinX - 1, fMaxX = envMaxX + 1;
    int fMinY = envMinY - 1, fMaxY = envMaxY + 1;
    int fMinZ = envMinZ - 1, fMaxZ = envMaxZ + 1;

    // 3) Intake cells: the column from each lit campfire upward until the first envelope block.
    Set<Long> intakeCells = new HashSet<>();
    for (BlockPos firePos : litCampfirePositions) {
      // The column starts at the campfire's own cell. If no envelope block lies above, it runs to
      // envMaxY + 1, the top layer of the filling area, so that boundary cell is not used as a
      // seed.
      for (int iy = firePos.getY(); iy <= envMaxY + 1; iy++) {
        long key = BlockPos.asLong(firePos.getX(), iy, firePos.getZ());
        if (envelopeCells.contains(key)) break;
        intakeCells.add(key);
      }
    }

    MagicDriveMod.LOGGER.info(
      "[BlimpSeal] envelope={} cells, env bbox=({},{},{})..({},{},{}), "
        + "lit campfires={}, intake cells={}",
      envelopeCells.size(), envMinX, envMinY, envMinZ, envMaxX, envMaxY, envMaxZ,
      litCampfirePositions.size(), intakeCells.size());

    // 4) BFS. Seed with every filling-area boundary cell that is neither envelope nor intake,
    //    then flood through non-envelope, non-intake cells.
    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    Set<Long> visited = new HashSet<>();
    for (int x = fMinX; x <= fMaxX; x++) {
      for (int y = fMinY; y <= fMaxY; y++) {
        for (int z = fMinZ; z <= fMaxZ; z++) {
          boolean onBoundary = x == fMinX || x == fMaxX || y == fMinY || y == fMaxY
                            || z == fMinZ || z == fMaxZ;
          if (!onBoundary) continue;
          long key = BlockPos.asLong(x, y, z);
          // Seeds are marked visited as they are queued, so a cell on two boundary faces is
          // enqueued once.
          if (!envelopeCells.contains(key) && !intakeCells.contains(key) && visited.add(key)) {
            queue.add(new BlockPos(x, y, z));
          }
        }
      }
    }

    int[] dx = {1, -1, 0, 0, 0, 0};
    int[] dy = {0, 0, 1, -1, 0, 0};
    int[] dz = {0, 0, 0, 0, 1, -1};

    while (!queue.isEmpty()) {
      BlockPos p = queue.poll();
      for (int i = 0; i < 6; i++) {
        int nx = p.getX() + dx[i], ny = p.getY() + dy[i], nz = p.getZ() + dz[i];
        // The flood never leaves the one-cell shell around the envelope bbox. Envelope x=0..4
        // gives a filling area of x=-1..5, so outside air can wrap around all sides of the shell.
        if (nx < fMinX || nx > fMaxX || ny < fMinY || ny > fMaxY || nz < fMinZ || nz > fMaxZ) continue;
        long key = BlockPos.asLong(nx, ny, nz);
        // Visited is marked before the envelope and intake test, so envelope and intake cells also
        // end up in visited. Step 5 therefore checks envelope and intake membership before
        // visited.
        if (!visited.add(key)) continue;
        if (envelopeCells.contains(key) || intakeCells.contains(key)) continue;
        queue.add(new BlockPos(nx, ny, nz));
      }
    }

    // 5) Classify non-envelope cells inside the envelope bbox:
    //      - intake cells count as enclosed air (intakeInsideEnv);
    //      - cells reached by the flood are open to outside air; the one with the most envelope
    //        neighbours (ties to higher Y) is reported as the likely gap;
    //      - unreached cells are strictly sealed air.
    //    Lift uses strictSealed + intakeInsideEnv; the seal fails when strictSealed is zero.
    int strictSealed = 0;
    int intakeInsideEnv = 0;
    int[] hdx = {1, -1, 0, 0, 0, 0}, hdy = {0, 0, 1, -1, 0, 0}, hdz = {0, 0, 0, 0, 1, -1};
    BlockPos bestHole = null;
    int bestHoleScore = -1;
    // Only the envelope bbox is classified, not the one-cell shell. Cells are judged only by
    // envelope and intake membership, so any non-envelope block inside counts as an air cell here.
    for (int x = envMinX; x <= envMaxX; x++) {
      for (int y = envMinY; y <= envMaxY; y++) {
        for (int z = envMinZ; z <= envMaxZ; z++) {
          long key = BlockPos.asLong(x, y, z);
          if (envelopeCells.contains(key)) continue;
          // Intake cells inside the bbox add to lift but cannot make the seal pass by themselves.
          if (intakeCells.contains(key)) { intakeInsideEnv++; continue; }
          if (!visited.contains(key)) { strictSealed++; continue; }
          int envNeighbors = 0;
          for (int i = 0; i < 6; i++) {
            long nkey = BlockPos.asLong(x + hdx[i], y + hdy[i], z + hdz[i]);
            if (envelopeCells.contains(nkey)) envNeighbors++;
          }
          // The first reached cell always wins because the score starts at -1. Later cells replace
          // it on a higher neighbour count, or on an equal count at greater Y.
          if (envNeighbors > bestHoleScore
              || (envNeighbors == bestHoleScore && bestHole != null && y > bestHole.getY())) {
            bestHoleScore = envNeighbors;
            bestHole = new BlockPos(x, y, z);
          }
        }
      }
    }
    int inclusiveSealed = strictSealed + intakeInsideEnv;
    MagicDriveMod.LOGGER.info(
      "[BlimpSeal] strict sealed = {}, intake inside env = {}, total enclosed = {}, likely hole = {}",
      strictSealed, intakeInsideEnv, inclusiveSealed, bestHole);
    // The seal fails only when no cell outside intake is enclosed. On success the returned count
    // includes intake cells.
    if (strictSealed == 0) {
      String where = bestHole != null
        ? String.format(" Found an open gap near (%d, %d, %d) (there may be more) —",
            bestHole.getX(), bestHole.getY(), bestHole.getZ())
        : "";
      return new SealResult(false,
        "Envelope traps no air." + where + " seal the wool shell so air is enclosed above a lit campfire.",
        0);
    }
    return new SealResult(true, null, inclusiveSealed);
  }

  /**
   * Returns {@code true} if any {@link BalloonFoot} lies inside {@code drive}'s scan box.
   */
  private static boolean hasBalloonFootInScan(ServerLevel world, MagicDriveBlockEntity drive) {
    BlockPos min = drive.getBoundingBoxMin();
    BlockPos max = drive.getBoundingBoxMax();
    for (int x = min.getX(); x <= max.getX(); x++) {
      for (int y = min.getY(); y <= max.getY(); y++) {
        for (int z = min.getZ(); z <= max.getZ(); z++) {
          BlockState s = world.getBlockState(new BlockPos(x, y, z));
          if (s.getBlock() instanceof BalloonFoot) return true;
        }
      }
    }
    return false;
  }

  /**
   * Warn-only check: each ghast drive's exhaust region (2×2 cross-section, 2 to
   * {@link #EXHAUST_CHECK_DEPTH} blocks along its facing) must be clear of solid hull blocks.
   * Returns a warning for the first blocked cell, or {@code null}.
   */
  private static String checkGhastBodyClearance(ShipAssembler.AssemblyResult r) {
    Set<BlockPos> solidHullRel = new HashSet<>();
    for (StoredBlock sb : r.blocks()) {
      BlockState s = sb.blockState();
      if (s.isAir()) continue;
      if (!s.getFluidState().isEmpty()) continue;
      Block b = s.getBlock();
      // Drives, the magic drive and balloon feet never count as obstructions. Every other non-air
      // block without fluid does.
      if (b == MagicDriveMod.GHAST_DRIVE_BLOCK
          || b == MagicDriveMod.MAGIC_DRIVE_BLOCK
          || b instanceof BalloonFoot) continue;
      solidHullRel.add(sb.relativePos());
    }
    for (StoredBlock sb : r.blocks()) {
      BlockState state = sb.blockState();
      if (state.getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) continue;
      Direction facing = state.hasProperty(GhastDriveBlock.FACING)
        ? state.getValue(GhastDriveBlock.FACING) : Direction.NORTH;
      // The exhaust runs along the drive's own facing. classify requires that facing to be
      // opposite the helm.
      Direction aft = facing;
      // A vertical facing has a Y axis, so its sideways offset falls back to +X. Horizontal
      // facings use the other horizontal axis.
      Direction.Axis perpAxis = aft.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
      Direction perp = Direction.fromAxisAndDirection(perpAxis, Direction.AxisDirection.POSITIVE);
      BlockPos rel = sb.relativePos();
      // Step 1, the cell right next to the drive, is never checked. Each drive tests 11 layers of
      // 2×2 cells, 44 in all, offset toward +perp and up.
      for (int step = 2; step <= EXHAUST_CHECK_DEPTH; step++) {
        BlockPos base = rel.relative(aft, step);
        for (int dh = 0; dh <= 1; dh++) {
          for (int dv = 0; dv <= 1; dv++) {
            BlockPos cell = base.relative(perp, dh).above(dv);
            // The first blocked cell of any drive ends the search, so at most one exhaust warning
            // is returned.
            if (solidHullRel.contains(cell)) {
              return String.format(
                "Ghast drive exhaust blocked by hull at rel (%d,%d,%d).",
                cell.getX(), cell.getY(), cell.getZ());
            }
          }
        }
      }
    }
    return null;
  }

}
