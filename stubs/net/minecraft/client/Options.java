// Stand-in for Minecraft's Options: the video settings the renderer reads.
package net.minecraft.client;

public class Options {
    public CloudStatus cloudStatus = CloudStatus.FANCY;
    /** The Fabulous graphics setting: the level renderer then keeps clouds and translucent targets. */
    public boolean fabulous;
    /** Render distance in chunks. */
    public int renderDistance = 12;

    public CloudStatus getCloudsType() { return cloudStatus; }
}
