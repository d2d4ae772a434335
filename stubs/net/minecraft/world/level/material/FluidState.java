// Stand-in for Minecraft's FluidState: whether a block holds a fluid.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState FLUID = new FluidState(false);
}
