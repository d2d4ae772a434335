// Stand-in for Minecraft's GameRenderer: the main camera and the far plane.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final Options options;

    public GameRenderer(Options options) {
        this.options = options;
    }

    public Camera getMainCamera() { return camera; }

    /** Four times the render distance in blocks. */
    public float getDepthFar() { return options.renderDistance * 16 * 4.0F; }
}
