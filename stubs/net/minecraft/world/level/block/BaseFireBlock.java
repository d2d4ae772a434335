// Stand-in for Minecraft's BaseFireBlock: fire, which only stays on top of a solid block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(String name) {
        super(name, false, false);
    }

    public static BlockState getState(Level level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(new BlockPos(pos.getX(), pos.getY() - 1, pos.getZ())).blocksMotion();
    }
}
