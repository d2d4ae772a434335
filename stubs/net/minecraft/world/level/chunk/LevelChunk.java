// Stand-in for Minecraft's LevelChunk: a 16 x 16 column of a flat world (stone, dirt, grass up to
// the level's surface) with the blocks placed since, and its MOTION_BLOCKING heights.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final Map<Long, BlockState> placed = new HashMap<>();
    /** Y of the highest motion-blocking or fluid block per column, index z * 16 + x. */
    private final int[] heights = new int[256];

    public LevelChunk(Level level) {
        this.level = level;
        java.util.Arrays.fill(heights, level.surfaceY() - 1);
    }

    private static long key(int x, int y, int z) {
        return ((long) y << 8) | ((z & 15) << 4) | (x & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = placed.get(key(pos.getX(), pos.getY(), pos.getZ()));
        return s != null ? s : level.generated(pos.getY());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        placed.put(key(pos.getX(), pos.getY(), pos.getZ()), state);
        int i = (pos.getZ() & 15) * 16 + (pos.getX() & 15);
        int y = Math.max(heights[i], pos.getY());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (; y >= level.getMinBuildHeight(); y--) {
            BlockState s = getBlockState(at.set(pos.getX(), y, pos.getZ()));
            if (s.blocksMotion() || !s.getFluidState().isEmpty()) break;
        }
        heights[i] = y;
    }

    /** The y of the top block of the column at chunk-local x, z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights[(z & 15) * 16 + (x & 15)];
    }
}
