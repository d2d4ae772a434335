// Stand-in for Mojang's RenderTarget: a real framebuffer with a colour texture and a depth (or
// depth-stencil) texture.
package com.mojang.blaze3d.pipeline;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width, height;
    public int frameBufferId;
    protected int colorTextureId, depthBufferId;
    public final boolean useDepth;
    private boolean stencil;
    private final float[] clearColor = {1, 1, 1, 0};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        createBuffers(width, height, onOsx);
    }

    public void destroyBuffers() {
        if (frameBufferId != 0) GL30.glDeleteFramebuffers(frameBufferId);
        if (colorTextureId != 0) GL11.glDeleteTextures(colorTextureId);
        if (depthBufferId != 0) GL11.glDeleteTextures(depthBufferId);
        frameBufferId = colorTextureId = depthBufferId = 0;
    }

    public void createBuffers(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            depthBufferId = stencil
                    ? texture(GL30.GL_DEPTH32F_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV)
                    : texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        clear(onOsx);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, 0x812F);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, 0x812F);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    public boolean isStencilEnabled() { return stencil; }

    /**
     * NeoForge's version returns early when the stencil is already on and passes the platform's
     * macOS flag to resize; this stub rebuilds the buffers every time and always passes false.
     */
    public void enableStencil() {
        stencil = true;
        resize(width, height, false);
    }

    /** Blits the other target's depth (and stencil, when both have one) into this one. */
    public void copyDepthFrom(RenderTarget other) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frameBufferId);
        int mask = GL11.GL_DEPTH_BUFFER_BIT | (stencil && other.stencil ? GL11.GL_STENCIL_BUFFER_BIT : 0);
        GL30.glBlitFramebuffer(0, 0, other.width, other.height, 0, 0, width, height, mask, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, width, height);
    }

    public void unbindWrite() { GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void clear(boolean onOsx) {
        bindWrite(true);
        GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GL11.glDepthMask(true);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT : 0));
        unbindWrite();
    }

    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
