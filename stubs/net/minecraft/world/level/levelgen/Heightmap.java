// Stand-in for Minecraft's Heightmap: the kinds of column height a chunk keeps.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    /** MOTION_BLOCKING: the highest block that blocks motion or holds a fluid. */
    public enum Types { MOTION_BLOCKING }

    private Heightmap() {}
}
