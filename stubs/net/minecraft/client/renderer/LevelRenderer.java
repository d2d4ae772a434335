// Stand-in for Minecraft's LevelRenderer: renders the stand-in world (a sky-coloured clear and a
// flat ground at the surface height), posts NeoForge's level stages and reaches the clouds slot
// as the game does. With the Fabulous setting it keeps clouds and translucent targets, the clouds
// target being composited over the scene after the clouds slot.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class LevelRenderer {
    private static final String VERTEX = "#version 150\nout vec2 uv;\nvoid main() {\n"
            + "vec2 p = vec2(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0);\n"
            + "uv = p * 0.5 + 0.5;\ngl_Position = vec4(p, 0.0, 1.0);\n}\n";
    /** The flat ground, found per pixel where the view ray meets the surface plane. */
    private static final String GROUND = "#version 150\nin vec2 uv;\nout vec4 fragColor;\n"
            + "uniform mat4 uInvViewProj, uViewProj;\nuniform vec3 uCam, uColor, uFog;\nuniform vec2 uFogRange;\nuniform float uGroundY;\n"
            + "void main() {\nvec4 far = uInvViewProj * vec4(uv * 2.0 - 1.0, 1.0, 1.0);\nvec3 dir = normalize(far.xyz / far.w);\n"
            + "if (dir.y > -1e-5) discard;\nfloat t = (uGroundY - uCam.y) / dir.y;\nif (t < 0.0) discard;\nvec3 p = dir * t;\n"
            + "vec4 clip = uViewProj * vec4(p, 1.0);\nfloat depth = clip.z / clip.w * 0.5 + 0.5;\nif (depth >= 1.0) discard;\n"
            + "vec2 cell = floor((p.xz + uCam.xz) / 16.0);\nvec3 c = uColor * (0.94 + 0.06 * mod(cell.x + cell.y, 2.0));\n"
            + "fragColor = vec4(mix(c, uFog, smoothstep(uFogRange.x, uFogRange.y, length(p))), 1.0);\ngl_FragDepth = depth;\n}\n";
    private static final String BLIT = "#version 150\nin vec2 uv;\nout vec4 fragColor;\nuniform sampler2D uTex;\n"
            + "void main() { fragColor = texture(uTex, uv); }\n";

    private final Minecraft minecraft;
    private RenderTarget cloudsTarget, translucentTarget;
    private int ground, blit, vao;
    /** Frames in which vanilla's own clouds were drawn. */
    public int vanillaCloudFrames;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public RenderTarget getCloudsTarget() { return cloudsTarget; }
    public RenderTarget getTranslucentTarget() { return translucentTarget; }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        ClientLevel level = minecraft.level;
        RenderTarget main = minecraft.getMainRenderTarget();
        Vec3 cam = camera.getPosition();
        float distance = gameRenderer.getDepthFar() / 4.0F;
        FogRenderer.setupColor(camera, partialTick, level);
        FogRenderer.setupFog(distance);
        main.setClearColor(FogRenderer.fogRed, FogRenderer.fogGreen, FogRenderer.fogBlue, 1.0F);
        main.clear(Minecraft.ON_OSX);
        main.bindWrite(true);
        drawGround(level, partialTick, cam, frustumMatrix, projectionMatrix, distance);
        boolean fabulous = minecraft.options.fabulous;
        if (fabulous && (cloudsTarget == null || cloudsTarget.width != main.width || cloudsTarget.height != main.height)) {
            if (cloudsTarget != null) cloudsTarget.destroyBuffers();
            if (translucentTarget != null) translucentTarget.destroyBuffers();
            cloudsTarget = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            translucentTarget = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (!fabulous && cloudsTarget != null) {
            cloudsTarget.destroyBuffers();
            translucentTarget.destroyBuffers();
            cloudsTarget = translucentTarget = null;
        }
        if (translucentTarget != null) translucentTarget.copyDepthFrom(main);
        main.bindWrite(true);
        // Only this stage and AFTER_LEVEL are posted. NeoForge's renderer also posts AFTER_SKY,
        // the block-layer stages, AFTER_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES and
        // AFTER_WEATHER, so a listener waiting for one of those never runs here.
        post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, deltaTracker, camera, frustumMatrix, projectionMatrix);
        if (minecraft.options.getCloudsType() != CloudStatus.OFF) {
            if (cloudsTarget != null) {
                cloudsTarget.setClearColor(0, 0, 0, 0);
                cloudsTarget.clear(Minecraft.ON_OSX);
                cloudsTarget.copyDepthFrom(main);
                cloudsTarget.bindWrite(false);
            }
            renderClouds(new PoseStack(), frustumMatrix, projectionMatrix, partialTick, cam.x, cam.y, cam.z);
            // The clouds are blended into the main target right after the clouds slot. With
            // Fabulous, the game instead leaves them in the clouds target and merges them later
            // through its transparency post-processing chain.
            if (cloudsTarget != null) composite(cloudsTarget, main);
        }
        main.bindWrite(true);
        post(RenderLevelStageEvent.Stage.AFTER_LEVEL, deltaTracker, camera, frustumMatrix, projectionMatrix);
    }

    /** Vanilla's clouds; the stand-in draws none of its own and only counts the frames. */
    public void renderClouds(PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
            double camX, double camY, double camZ) {
        vanillaCloudFrames++;
    }

    private void post(RenderLevelStageEvent.Stage stage, DeltaTracker deltaTracker, Camera camera, Matrix4f view, Matrix4f projection) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, view, projection, deltaTracker, camera));
    }

    private void drawGround(ClientLevel level, float partialTick, Vec3 cam, Matrix4f view, Matrix4f projection, float distance) {
        if (ground == 0) {
            ground = program(GROUND);
            blit = program(BLIT);
            vao = GL30.glGenVertexArrays();
        }
        Matrix4f viewProj = new Matrix4f(projection).mul(view);
        float light = (float) level.getCloudColor(partialTick).x;
        GL20.glUseProgram(ground);
        matrix(ground, "uViewProj", viewProj);
        matrix(ground, "uInvViewProj", viewProj.invert(new Matrix4f()));
        GL20.glUniform3f(GL20.glGetUniformLocation(ground, "uCam"), (float) cam.x, (float) cam.y, (float) cam.z);
        GL20.glUniform3f(GL20.glGetUniformLocation(ground, "uColor"), 0.33F * light, 0.55F * light, 0.22F * light);
        GL20.glUniform3f(GL20.glGetUniformLocation(ground, "uFog"), FogRenderer.fogRed, FogRenderer.fogGreen, FogRenderer.fogBlue);
        GL20.glUniform2f(GL20.glGetUniformLocation(ground, "uFogRange"), distance * 0.6F, distance);
        GL20.glUniform1f(GL20.glGetUniformLocation(ground, "uGroundY"), level.surfaceY());
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL20.glUseProgram(0);
    }

    /** Blends the clouds target's premultiplied colour over the main target. */
    private void composite(RenderTarget from, RenderTarget to) {
        to.bindWrite(true);
        GL20.glUseProgram(blit);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, from.getColorTextureId());
        GL20.glUniform1i(GL20.glGetUniformLocation(blit, "uTex"), 0);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL20.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
    }

    private static void matrix(int program, String name, Matrix4f m) {
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, name), false, m.get(new float[16]));
    }

    private static int program(String fragment) {
        int p = GL20.glCreateProgram();
        for (String[] s : new String[][] {{VERTEX, "v"}, {fragment, "f"}}) {
            int shader = GL20.glCreateShader(s[1].equals("v") ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(shader, s[0]);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            GL20.glAttachShader(p, shader);
        }
        GL30.glBindFragDataLocation(p, 0, "fragColor");
        GL20.glLinkProgram(p);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(p));
        return p;
    }
}
