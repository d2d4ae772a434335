// Stand-in for Minecraft's Minecraft client: the level, the renderers, the main render target,
// the options and the client resources.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(options);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    private final RenderTarget mainRenderTarget;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private boolean paused;

    /** Needs a current GL context: the main target is a real framebuffer. */
    public Minecraft(int width, int height) {
        instance = this;
        mainRenderTarget = new TextureTarget(width, height, true, ON_OSX);
    }

    public static Minecraft getInstance() { return instance; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public ReloadableResourceManager getResourceManager() { return resourceManager; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
}
