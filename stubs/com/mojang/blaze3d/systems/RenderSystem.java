// Stand-in for Mojang's RenderSystem: render state passed to GlStateManager, the shader fog
// values, and render calls queued for the render thread.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static final Queue<RenderCall> queue = new ConcurrentLinkedQueue<>();
    private static final float[] fogColor = {0, 0, 0, 1};
    private static float fogStart, fogEnd = 1;

    private RenderSystem() {}

    public interface RenderCall {
        void execute();
    }

    public static void recordRenderCall(RenderCall call) { queue.add(call); }

    /** Runs the queued calls; the host does this on the render thread before each frame. */
    public static void replayQueue() {
        for (RenderCall call; (call = queue.poll()) != null; ) call.execute();
    }

    /**
     * The game's RenderSystem asserts that these calls run on the render thread; this stub checks
     * no thread and calls GlStateManager at once.
     */
    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }
    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        GlStateManager._blendFuncSeparate(src.value, dst.value, srcAlpha.value, dstAlpha.value);
    }
    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }
    public static void enableDepthTest() { GlStateManager._enableDepthTest(); }
    public static void disableDepthTest() { GlStateManager._disableDepthTest(); }
    public static void depthFunc(int func) { GlStateManager._depthFunc(func); }
    public static void depthMask(boolean write) { GlStateManager._depthMask(write); }
    public static void enableCull() { GlStateManager._enableCull(); }
    public static void disableCull() { GlStateManager._disableCull(); }
    public static void disableScissor() { GlStateManager._disableScissorTest(); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GlStateManager._colorMask(r, g, b, a); }

    public static void setShaderFogColor(float r, float g, float b) {
        fogColor[0] = r;
        fogColor[1] = g;
        fogColor[2] = b;
    }
    public static float[] getShaderFogColor() { return fogColor; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
}
