package com.welrinor.client;

import com.welrinor.client.gl.Gl;
import com.welrinor.client.gl.GlProgram;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Measures the sky and horizon colours of the rendered frame on the GPU and reads them back asynchronously,
 * through a pixel buffer and a fence, so the CPU never waits for the GPU.
 */
final class ShaderSky {

    final Vector3f sky = new Vector3f();
    final Vector3f horizon = new Vector3f();
    /** Whether a usable measurement has been taken yet. */
    boolean skySeen;
    boolean horizonSeen;

    /**
     * Two RGBA float pixels: the sky at index 0, the horizon at index 4.
     */
    private final float[] read = new float[8];
    private final Matrix4f invViewProj = new Matrix4f();

    private int tex;
    private int fbo;
    private int pbo;
    private long fence;

    /**
     * Collects a finished readback, and if none is pending, renders the two measured pixels from the main target's
     * colour and depth and starts reading them back.
     */
    void measure(GlProgram probe, RenderTarget main, Matrix4f view, Matrix4f projection) {
        collect();
        // Only one readback is in flight at a time; while it is pending, nothing new is measured.
        if (fence != 0L) return;

        if (tex == 0) {
            // Created on the first measure: a 2 x 1 target with one pixel per colour, and a PBO of
            // 8 floats (32 bytes).
            tex = Gl.texture2D(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_FLOAT, 2, 1, false, GL12.GL_CLAMP_TO_EDGE);
            fbo = Gl.framebuffer(tex);
            pbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, read.length * 4L, GL15.GL_STREAM_READ);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        }

        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._viewport(0, 0, 2, 1);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        probe.use();
        Gl.bind2D(0, main.getColorTextureId());
        Gl.bind2D(1, main.getDepthTextureId());
        probe.set("uColor", 0);
        probe.set("uDepth", 1);
        // Projection times view, inverted, written into a reused matrix.
        probe.set("uInvViewProj", invViewProj.set(projection).mul(view).invert());
        Gl.drawFullscreen();

        // Read the two pixels into the PBO; they are collected once the fence has passed.
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
        // Offset 0 into the bound PBO instead of client memory, so the call does not wait for the
        // GPU.
        GL11.glReadPixels(0, 0, 2, 1, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // The fence follows the read, so once it signals, the PBO holds the pixels.
        fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

        Gl.bind2D(1, 0);
        Gl.bind2D(0, 0);
        // Restore the main target at its full size.
        main.bindWrite(true);
    }

    /** Copies the readback out of the PBO once the GPU is done with it, without waiting. */
    private void collect() {
        if (fence == 0L) return;
        // A zero timeout only polls; any other result leaves the fence for a later call.
        int waited = GL32.glClientWaitSync(fence, 0, 0L);
        if (waited != GL32.GL_ALREADY_SIGNALED && waited != GL32.GL_CONDITION_SATISFIED) return;
        GL32.glDeleteSync(fence);
        fence = 0L;

        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
        GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, read);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);

        skySeen = blend(sky, skySeen, 0);
        horizonSeen = blend(horizon, horizonSeen, 4);
    }

    /** Moves a colour toward the measured one, at once the first time; ignores pixels with too little alpha. */
    private boolean blend(Vector3f into, boolean seen, int at) {
        // Alpha below 0.02 counts as no measurement, and the previous colour and flag are kept.
        if (read[at + 3] < 0.02f) return seen;
        // Smoothing of 0.15 per readback: after 10 readbacks, 0.85^10 ≈ 0.2 of the old gap
        // remains.
        float k = seen ? 0.15f : 1f;
        into.x += (read[at] - into.x) * k;
        into.y += (read[at + 1] - into.y) * k;
        into.z += (read[at + 2] - into.z) * k;
        return true;
    }

    /**
     * Only the flags are cleared; the next valid readback then replaces the colours outright (k =
     * 1).
     */
    void reset() {
        skySeen = false;
        horizonSeen = false;
    }
}
