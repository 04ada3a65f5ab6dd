/*
 * Checks two rules that need no running ship: the bed-spawn migration record, with its save and
 * load through the codec, and the cannon's charge, speed and range math.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.galbenix.mod.cannon.CannonBallistics;
import net.galbenix.mod.ship.BedSpawnMigrationState;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

/** The rules that the later jobs rest on: bed-spawn migration, cannon ballistics. */
class FoundationRulesTest {

    @Test
    void bedSpawnMigrationFollowsMovesAndSurvivesSaveAndLoad() {
        BedSpawnMigrationState state = new BedSpawnMigrationState();
        BlockPos a = new BlockPos(10, 64, 10);
        BlockPos b = new BlockPos(30, 64, 10);
        BlockPos c = new BlockPos(30, 64, 50);
        state.record(a, b);
        state.record(b, c);
        // Moves a to b, then b to c: resolving follows the chain to its end, so a and b both give
        // c. An unrecorded position gives null.
        assertEquals(c, state.resolve(a));
        assertEquals(c, state.resolve(b));
        assertNull(state.resolve(new BlockPos(0, 0, 0)));
        // A record marks the state dirty, so the game will save it.
        assertTrue(state.isDirty());

        // Encoded to NBT and parsed back through the state's codec. The chain survives, and c,
        // never a source, still resolves to null.
        Tag saved = BedSpawnMigrationState.TYPE.codec().encodeStart(NbtOps.INSTANCE, state).getOrThrow();
        BedSpawnMigrationState loaded = BedSpawnMigrationState.TYPE.codec().parse(NbtOps.INSTANCE, saved).getOrThrow();
        assertEquals(c, loaded.resolve(a));
        assertNull(loaded.resolve(c));
    }

    @Test
    void cannonBallisticsGivesTheDocumentedLaunch() {
        // Charge 1 gives speed 0.98 and charge 10 gives 2.15.
        assertEquals(0.98, CannonBallistics.speedForCharge(1), 1e-9);
        assertEquals(2.15, CannonBallistics.speedForCharge(10), 1e-9);
        double range = CannonBallistics.rangeForCharge(4, 0.0);
        assertTrue(range > 0);
        // The best charge for a charge's own range is that charge.
        assertEquals(4.0, CannonBallistics.bestChargeForDistance(range, 0.0), 1e-9);
        // A distance past every charge's reach gives the largest charge.
        assertEquals(CannonBallistics.MAX_CHARGE, CannonBallistics.bestChargeForDistance(1e6, 0.0), 1e-9);
        // A plane far above the mouth is never reached.
        assertEquals(-1.0, CannonBallistics.rangeForSpeed(0.98, -50.0), 1e-9);
    }
}
