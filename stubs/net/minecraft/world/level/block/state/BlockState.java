// Stand-in for Minecraft's BlockState: a placed block's properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean blocksMotion() { return block.solid; }
    /**
     * Only plain air counts here, unlike Minecraft, which also treats cave air and void air as
     * air.
     */
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }
    public boolean is(Block other) { return block == other; }
    public FluidState getFluidState() { return block.fluid ? FluidState.FLUID : FluidState.EMPTY; }
    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    @Override
    public String toString() { return block.toString(); }
}
