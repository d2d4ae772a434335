// Stand-in for Minecraft's DimensionSpecialEffects: how a dimension's sky looks.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final float cloudHeight;

    public DimensionSpecialEffects(float cloudHeight) {
        this.cloudHeight = cloudHeight;
    }

    /** NaN in a dimension without clouds. */
    public float getCloudHeight() { return cloudHeight; }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() { super(192.0F); }
    }
}
