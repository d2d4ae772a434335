package com.welrinor.client.gl;

import com.welrinor.mixin.client.ShaderInstanceAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

/**
 * Thin GL helpers for the sky renderer.
 */
public final class Gl {
    /** A persistent 3D texture for a volumetric grid. */
    public static int texture3D(int internalFormat, int format, int type, int width, int height, int depth,
                                boolean linear) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, id);
        // No initial data: contents stay undefined until rendered to, but the level must be specified.
        GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, internalFormat, width, height, depth, 0, format, type,
                (ByteBuffer) null);
        int filter = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        // Clamp along depth, and cap the level range to the single level that exists.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // Unbinding keeps later 3D texture calls from changing this volume.
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        return id;
    }

    /** A persistent 2D-array texture with nearest filtering and a single mip level. */
    public static int textureArray(int internalFormat, int format, int type, int width, int height, int layers) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, id);
        GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, internalFormat, width, height, layers, 0, format, type,
                (ByteBuffer) null);
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // As with the 3D volume, cap the level range so sampling reads a complete level.
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
        return id;
    }

    /** A persistent 2D texture. */
    public static int texture2D(int internalFormat, int format, int type, int width, int height, boolean linear,
                                int wrap) {
        // Creation goes through GlStateManager rather than raw GL, so its cached active unit and
        // 2D binding match what is really bound.
        int id = GlStateManager._genTexture();
        // _bindTexture binds on the active unit, so unit 0 is selected first.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        int filter = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
        // With no mip level uploaded, a clamped level range keeps incomplete mips from sampling black.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // Unbinding keeps later texture calls on this unit from changing the new texture.
        GlStateManager._bindTexture(0);
        return id;
    }

    /**
     * A zero id means no texture was ever allocated, so callers can pass fields that were never
     * set up without a check of their own.
     */
    public static void deleteTexture3D(int id) {
        if (id != 0) GL11.glDeleteTextures(id);
    }

    public static void deleteTexture2D(int id) {
        if (id != 0) GlStateManager._deleteTexture(id);
    }

    /** Create and bind an FBO, attach a single texture as colour 0, and verify completeness. */
    public static int framebuffer(int attachment) {
        // The new framebuffer is left bound on return, so a caller can draw into it without
        // binding it again.
        int fb = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, attachment, 0);
        // The completeness check reads whichever framebuffer is bound, so it must come after the
        // attach; an incomplete one throws.
        checkFramebuffer("2D target");
        return fb;
    }

    /** Create and bind an FBO with a whole 3D texture (all Z layers) attached; a geometry shader picks the layer. */
    public static int layeredFramebuffer(int texture3d) {
        int fb = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        // glFramebufferTexture, unlike the 2D or 3D attach calls, attaches every Z slice at once,
        // which makes the framebuffer layered; a geometry shader then writes gl_Layer to choose
        // the slice.
        GL32.glFramebufferTexture(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, texture3d, 0);
        checkFramebuffer("layered grid");
        return fb;
    }

    /** Whether the GL error queue holds an out-of-memory error (true if any pending error was one). */
    public static boolean outOfMemory() {
        boolean oom = false;
        // At most 16 errors are drained, so a queue that keeps reporting errors can't spin this
        // loop forever. Every drained error is cleared, including those that aren't out-of-memory.
        for (int i = 0; i < 16; i++) {
            int error = GL11.glGetError();
            if (error == GL11.GL_NO_ERROR) break;
            oom |= error == GL11.GL_OUT_OF_MEMORY;
        }
        return oom;
    }

    public static void checkFramebuffer(String target) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Sky framebuffer for " + target + " is incomplete: 0x"
                    + Integer.toHexString(status));
        }
    }

    public static void deleteFramebuffer(int id) {
        if (id != 0) GlStateManager._glDeleteFramebuffers(id);
    }

    public static void bind2D(int unit, int texture) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture);
    }

    public static void bind3D(int unit, int texture) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        // GlStateManager._bindTexture binds the 2D target, so the 3D target is bound through raw
        // GL and the state manager's texture cache never sees it. The active unit still goes
        // through GlStateManager so its cache stays in step.
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
    }

    private static int emptyVao;

    /**
     * Draws the fullscreen triangle once per layer as {@code layers} instances; the bound program's geometry shader
     * routes each instance to its layer.
     */
    public static void drawFullscreenLayers(int layers) {
        // The empty VAO is created once and shared with drawFullscreen. A core profile refuses
        // draws with no VAO bound, even when the shader reads no attributes.
        if (emptyVao == 0) emptyVao = GlStateManager._glGenVertexArrays();
        GlStateManager._glBindVertexArray(emptyVao);
        // One instance per layer: with layers = 0 nothing is drawn, and with 32 the triangle is
        // drawn 32 times.
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 3, layers);
    }

    /** A single fullscreen triangle via an empty VAO (vertex shaders derive position from gl_VertexID). */
    public static void drawFullscreen() {
        if (emptyVao == 0) emptyVao = GlStateManager._glGenVertexArrays();
        GlStateManager._glBindVertexArray(emptyVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * Leave RenderSystem, the cached GlStateManager, the active texture unit and bound VAO in a state the game
     * can safely rebind over after the shader drew with raw GL commands.
     *
     * @param textureUnitsUsed number of units the shader had left bound to a 3D texture; each is unbound
     */
    public static void resetMinecraftState(int textureUnitsUsed) {
        // The 3D texture bindings the shader left in GL directly: unbind every unit the shader was given,
        // so later rendering doesn't inherit a bound sky volume.
        for (int unit = 0; unit < textureUnitsUsed; unit++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        }
        // Unit 0 is made active last, so GL and GlStateManager's cache agree on the active unit.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._glBindVertexArray(0);
        // Drop Mojang's cached draw-state so its next draw re-binds every buffer from scratch
        // instead of trusting a stale cache that our raw-GL draw left pointing at the wrong VAO.
        BufferUploader.invalidate();
        // Our raw-GL draw left the sky program bound while the shader cache still names the last program it
        // applied; unbind it and clear that cache so the next shader use really rebinds.
        GlStateManager._glUseProgram(0);
        ShaderInstanceAccessor.createsky$setLastProgramId(-1);
        ShaderInstanceAccessor.createsky$setLastAppliedShader(null);
        // The settings below are left at fixed values, whatever the sky draws changed them to.
        RenderSystem.disableScissor();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableCull();
    }

    private Gl() {}
}
