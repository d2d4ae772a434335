// Stand-in for Minecraft's Block: a kind of block, solid or not, fluid or not, with its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    final String name;
    public final boolean solid, fluid;
    public final Set<TagKey<Block>> tags;
    private final BlockState state = new BlockState(this);

    /**
     * Tags are fixed at construction here, unlike Minecraft, where data packs assign block tags.
     */
    @SafeVarargs
    public Block(String name, boolean solid, boolean fluid, TagKey<Block>... tags) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() { return state; }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    @Override
    public String toString() { return name; }
}
