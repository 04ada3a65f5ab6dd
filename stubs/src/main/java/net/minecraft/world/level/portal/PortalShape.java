// Stand-in for Minecraft's PortalShape (net.minecraft.world.level.portal), written from the mod's callers.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;

/** An obsidian nether-portal frame (inner size 2..21 wide, 3..21 high) around empty cells. */
public record PortalShape(Direction.Axis axis, BlockPos bottomLeft, int width, int height) {
    private static final int MAX = 21;

    /** The empty frame that contains pos on the given axis, if there is one. */
    public static Optional<PortalShape> findEmptyPortalShape(BlockGetter level, BlockPos pos, Direction.Axis axis) {
        // Only the given axis is tried here, while Minecraft's PortalShape falls back to the other
        // horizontal axis when no frame fits the first.
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        Direction left = right.getOpposite();
        BlockPos p = pos;
        int guard = 0;
        while (level.getBlockState(p.below()).isAir() && guard++ < MAX) p = p.below();
        if (!isFrame(level, p.below()) || !level.getBlockState(p).isAir()) return Optional.empty();
        guard = 0;
        while (level.getBlockState(p.relative(left)).isAir() && isFrame(level, p.relative(left).below()) && guard++ < MAX) {
            p = p.relative(left);
        }
        if (!isFrame(level, p.relative(left))) return Optional.empty();
        BlockPos bottomLeft = p;
        int width = 0;
        while (width <= MAX && level.getBlockState(bottomLeft.relative(right, width)).isAir()
                && isFrame(level, bottomLeft.relative(right, width).below())) {
            width++;
        }
        if (width < 2 || width > MAX || !isFrame(level, bottomLeft.relative(right, width))) return Optional.empty();
        int height = 0;
        rows:
        while (height <= MAX) {
            BlockPos row = bottomLeft.above(height);
            if (!isFrame(level, row.relative(left)) || !isFrame(level, row.relative(right, width))) break;
            for (int i = 0; i < width; i++) {
                // Only air counts as an inner cell here, where Minecraft also accepts fire and
                // nether portal blocks.
                if (!level.getBlockState(row.relative(right, i)).isAir()) break rows;
            }
            height++;
        }
        if (height < 3 || height > MAX) return Optional.empty();
        for (int i = 0; i < width; i++) {
            if (!isFrame(level, bottomLeft.above(height).relative(right, i))) return Optional.empty();
        }
        return Optional.of(new PortalShape(axis, bottomLeft, width, height));
    }

    private static boolean isFrame(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.OBSIDIAN);
    }
}
