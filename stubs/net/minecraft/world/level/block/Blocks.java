// Stand-in for Minecraft's Blocks: the few blocks the stand-in world is made of.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false, false);
    public static final Block STONE = new Block("stone", true, false);
    public static final Block DIRT = new Block("dirt", true, false);
    public static final Block GRASS_BLOCK = new Block("grass_block", true, false);
    public static final Block OAK_PLANKS = new Block("oak_planks", true, false);
    public static final Block WATER = new Block("water", false, true);
    public static final Block FIRE = new BaseFireBlock("fire");

    private Blocks() {}
}
