// Stand-in for Mojang's GlStateManager: the GL calls the game routes its state through, passed
// straight to OpenGL.
package com.mojang.blaze3d.platform;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Only four factors exist here, while the game's enum has more, such as DST_COLOR, so code
     * naming any other fails to compile against this stub.
     */
    public enum SourceFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_COLOR(GL11.GL_SRC_COLOR), SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }

    /**
     * Unlike the game's GlStateManager, which caches blend, depth, cull and bound textures and
     * skips calls that change nothing, every method here issues its GL call each time.
     */
    public static int _genTexture() { return GL11.glGenTextures(); }
    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }
    public static void _bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }
    public static void _texParameter(int target, int name, int value) { GL11.glTexParameteri(target, name, value); }
    public static void _deleteTexture(int id) { GL11.glDeleteTextures(id); }
    public static void _pixelStore(int name, int value) { GL11.glPixelStorei(name, value); }
    public static int glGenFramebuffers() { return GL30.glGenFramebuffers(); }
    public static void _glBindFramebuffer(int target, int id) { GL30.glBindFramebuffer(target, id); }
    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }
    public static void _glDeleteFramebuffers(int id) { GL30.glDeleteFramebuffers(id); }
    public static int _glGenVertexArrays() { return GL30.glGenVertexArrays(); }
    public static void _glBindVertexArray(int id) { GL30.glBindVertexArray(id); }
    public static void _glUseProgram(int id) { GL20.glUseProgram(id); }
    public static void glShaderSource(int shader, List<String> lines) { GL20.glShaderSource(shader, String.join("", lines)); }
    public static void _viewport(int x, int y, int w, int h) { GL11.glViewport(x, y, w, h); }
    public static void _scissorBox(int x, int y, int w, int h) { GL11.glScissor(x, y, w, h); }
    public static void _enableScissorTest() { GL11.glEnable(GL11.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
    public static void _enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void _disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void _blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) { GL14.glBlendFuncSeparate(src, dst, srcAlpha, dstAlpha); }
    public static void _enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void _depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void _depthMask(boolean write) { GL11.glDepthMask(write); }
    public static void _enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void _disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
}
