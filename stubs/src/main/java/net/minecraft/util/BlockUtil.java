// Stand-in for Minecraft's BlockUtil (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import java.util.function.Predicate;

public final class BlockUtil {
    private BlockUtil() {}

    /** An axis1Size by axis2Size rectangle whose lowest corner is minCorner. */
    public static class FoundRectangle {
        public final BlockPos minCorner;
        public final int axis1Size;
        public final int axis2Size;

        public FoundRectangle(BlockPos minCorner, int axis1Size, int axis2Size) {
            this.minCorner = minCorner;
            this.axis1Size = axis1Size;
            this.axis2Size = axis2Size;
        }
    }

    /**
     * The largest-area rectangle of cells matching the predicate that contains center, spanning axis1 and axis2,
     * at most limit1 by limit2 cells.
     */
    public static FoundRectangle getLargestRectangleAround(BlockPos center, Direction.Axis axis1, int limit1,
                                                           Direction.Axis axis2, int limit2, Predicate<BlockPos> predicate) {
        // A center cell that fails the predicate gives a 0 by 0 rectangle in this stub, whereas
        // Minecraft never tests the center cell and always returns a rectangle of at least 1 by 1.
        if (!predicate.test(center)) return new FoundRectangle(center, 0, 0);
        int lo1 = 0, hi1 = 0;
        while (hi1 - lo1 + 1 < limit1 && predicate.test(center.relative(axis1, lo1 - 1))) lo1--;
        while (hi1 - lo1 + 1 < limit1 && predicate.test(center.relative(axis1, hi1 + 1))) hi1++;
        int n = hi1 - lo1 + 1;
        int[] down = new int[n];
        int[] up = new int[n];
        for (int i = 0; i < n; i++) {
            BlockPos column = center.relative(axis1, lo1 + i);
            int d = 0, u = 0;
            while (d + u + 1 < limit2 && predicate.test(column.relative(axis2, -(d + 1)))) d++;
            while (d + u + 1 < limit2 && predicate.test(column.relative(axis2, u + 1))) u++;
            down[i] = d;
            up[i] = u;
        }
        int c = -lo1;
        int bestArea = 0, bestL = c, bestR = c, bestDown = 0, bestUp = 0;
        for (int l = c; l >= 0; l--) {
            for (int r = c; r < n; r++) {
                int md = Integer.MAX_VALUE, mu = Integer.MAX_VALUE;
                for (int i = l; i <= r; i++) {
                    md = Math.min(md, down[i]);
                    mu = Math.min(mu, up[i]);
                }
                int area = (r - l + 1) * (md + mu + 1);
                if (area > bestArea) {
                    bestArea = area;
                    bestL = l;
                    bestR = r;
                    bestDown = md;
                    bestUp = mu;
                }
            }
        }
        BlockPos min = center.relative(axis1, lo1 + bestL).relative(axis2, -bestDown);
        return new FoundRectangle(min, bestR - bestL + 1, bestDown + bestUp + 1);
    }
}
