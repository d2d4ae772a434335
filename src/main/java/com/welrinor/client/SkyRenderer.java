package com.welrinor.client;

import com.welrinor.CreateSky;
import com.welrinor.client.compat.DistantHorizons;
import com.welrinor.client.gl.Gl;
import com.welrinor.client.gl.GlProgram;
import com.welrinor.config.SkySettings;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Ties the whole cloud renderer together. It runs from the {@code CLOUDS} slot of the
 * level render: the density volume is updated there, while the world's depth buffer is
 * copied aside so ground shadows and light shafts can be applied on top after the level.
 */
public final class SkyRenderer {
    private SkyRenderer() {}

    /**
     * The near tier, at the configured block size, drawn into the near layer.
     */
    static final CloudVolume volume = new CloudVolume(1);

    static final CloudVolume farVolume = new CloudVolume(4);
    /** The farthest tier, with the coarsest blocks. */
    static final CloudVolume horizonVolume = new CloudVolume(4);
    /**
     * Updated each frame around the camera, then read by the shafts and ground shadow.
     */
    private static final SurfaceMap surface = new SurfaceMap();
    /** The frame's lighting and weather, kept so the after-level pass can reuse it. */
    static final SkyFrame frame = new SkyFrame();
    /** The sky a shader pack rendered, measured so the clouds can match it. */
    static final ShaderSky shaderSky = new ShaderSky();

    /**
     * Null until the first draw and after a reload; always built and deleted on the render thread.
     */
    private static Programs programs;
    private static ClientLevel lastLevel;
    /**
     * Set by fail and cleared only by reload; while set, vanilla clouds are used.
     */
    private static boolean failed;

    /** Set while our cloud pass drew this frame. */
    private static boolean drewThisFrame;

    /** Set when the clouds were drawn and the after-level pass still has its work to do. */
    private static boolean postPending;

    /** Whether clouds were already drawn before translucency this frame, and if so, whether that worked. */
    private static boolean earlyDone;

    /**
     * Meaningful only while earlyDone is set.
     */
    private static boolean earlyResult;

    /** The world's own depth, kept for the ground shadow and shaft rays to read. */
    private static TextureTarget depthWorld;

    /** The main target's depth once the clouds are drawn. */
    private static TextureTarget depthClouds;

    /** The main target's depth taken at the end of the level. */
    private static TextureTarget depthAll;

    /** The light shafts and rain, at half resolution. */
    private static int shaftTex;

    private static int shaftFbo;
    private static int shaftWidth;
    private static int shaftHeight;

    /** Whether the Iris API is present; looked up once. */
    private static Boolean irisPresent;

    private static Object irisApi;
    /**
     * Cached with irisApi on first lookup.
     */
    private static Method irisShaderPackInUse;

    /** Every shader program the renderer uses, compiled together and dropped together. */
    static final class Programs {
        final GlProgram columns;
        final GlProgram density, light, occupancy;
        final GlProgram coarse;
        final GlProgram shadow;
        final GlProgram clouds, cloudsNear;
        /** Presents the near-cloud layer. */
        final GlProgram nearLayer;

        final GlProgram shafts, composite;
        final GlProgram groundShadow;
        /** Resolves Distant Horizons' depth against its history. */
        final GlProgram dhResolve;
        /** Measures the sky a shader pack rendered. */
        final GlProgram skyProbe;

        Programs(ResourceManager resources) throws IOException {
            // If a later shader fails to compile, the earlier ones must not leak.
            GlProgram[] made = new GlProgram[14];
            try {
                made[0] = GlProgram.loadLayered(resources, "density.fsh", "fragColor");
                made[1] = GlProgram.loadLayered(resources, "light.fsh", "fragColor");
                made[2] = GlProgram.loadLayered(resources, "occupancy.fsh", "fragColor");
                made[3] = GlProgram.load(resources, "fullscreen.vsh", "shadow.fsh", "fragColor");
                made[4] = GlProgram.load(resources, "fullscreen.vsh", "clouds.fsh", "fragColor");
                made[5] = GlProgram.load(resources, "fullscreen.vsh", "shafts.fsh", "fragColor");
                made[6] = GlProgram.load(resources, "fullscreen.vsh", "composite.fsh", "fragColor");
                made[7] = GlProgram.load(resources, "fullscreen.vsh", "ground_shadow.fsh", "fragColor");
                made[8] = GlProgram.load(resources, "fullscreen.vsh", "dh_resolve.fsh", "fragColor");
                made[9] = GlProgram.load(resources, "fullscreen.vsh", "columns.fsh",
                    "column0", "column1", "column2", "column3", "column4", "column5", "column6", "column7");
                made[10] = GlProgram.loadLayered(resources, "coarse.fsh", "fragColor");
                made[11] = GlProgram.load(resources, "fullscreen.vsh", "clouds_near.fsh", "fragColor", "nearDepth");
                made[12] = GlProgram.load(resources, "fullscreen.vsh", "near_layer.fsh", "fragColor");
                made[13] = GlProgram.load(resources, "fullscreen.vsh", "sky_probe.fsh", "fragColor");
            } catch (IOException | RuntimeException e) {
                for (GlProgram p : made)
                    if (p != null) p.delete();
                throw e;
            }
            this.density = made[0];
            this.light = made[1];
            this.occupancy = made[2];
            this.shadow = made[3];
            this.clouds = made[4];
            this.shafts = made[5];
            this.composite = made[6];
            this.groundShadow = made[7];
            this.dhResolve = made[8];
            this.columns = made[9];
            this.coarse = made[10];
            this.cloudsNear = made[11];
            this.nearLayer = made[12];
            this.skyProbe = made[13];
        }

        void delete() {
            skyProbe.delete();
            dhResolve.delete();
            columns.delete();
            coarse.delete();
            cloudsNear.delete();
            nearLayer.delete();
            density.delete();
            light.delete();
            occupancy.delete();
            shadow.delete();
            clouds.delete();
            shafts.delete();
            composite.delete();
            groundShadow.delete();
        }
    }

    /** Called when resources reload (F3+T). Programs are rebuilt lazily. */
    public static void reload(ResourceManager resources) {
        // Queued for the render thread, where GL objects can be deleted. Clearing failed lets a
        // reload retry after an error.
        RenderSystem.recordRenderCall(() -> {
            if (programs != null) {
                programs.delete();
                programs = null;
            }
            failed = false;
        });
    }

    /** Drops all world-scoped state. Called on level change. */
    public static void reset() {
        // Only world state is dropped here; programs and GL targets stay allocated. Distant
        // Horizons history is discarded with it.
        lastLevel = null;
        volume.invalidate();
        farVolume.invalidate();
        horizonVolume.invalidate();
        dhSteadyValid = false;
        surface.reset();
        shaderSky.reset();
        drewThisFrame = false;
        postPending = false;
    }

    /** Whether our clouds are drawn this frame. */
    public static boolean active() {
        return drewThisFrame;
    }

    /**
     * Draws the clouds before translucency, when there is no clouds target, no shader pack
     * and no Distant Horizons; the later cloud slot then reuses the result.
     */
    public static void beforeTranslucent(RenderLevelStageEvent event) {
        LevelRenderer levelRenderer = event.getLevelRenderer();
        if (levelRenderer.getCloudsTarget() != null || shaderPackInUse()
            || DistantHorizons.installed()) return;
        Vec3 cam = event.getCamera().getPosition();
        earlyResult = drawInCloudSlot(levelRenderer, event.getModelViewMatrix(), event.getProjectionMatrix(),
            event.getPartialTick().getGameTimeDeltaPartialTick(false), cam.x, cam.y, cam.z);
        // Set even when the draw returned false; the cloud slot then returns that same false
        // instead of drawing a second time.
        earlyDone = true;
    }

    /** The CLOUDS-slot injection point. Draws the cloud volume if it is ours to show. */
    public static boolean renderClouds(LevelRenderer levelRenderer, Matrix4f view, Matrix4f projection,
            float partialTick, double camX, double camY, double camZ) {
        // Already drawn before translucency this frame: hand back that result.
        if (earlyDone) {
            // Consumed here so the next frame draws again. afterLevel also clears it in case this
            // slot never runs.
            earlyDone = false;
            return earlyResult;
        }
        return drawInCloudSlot(levelRenderer, view, projection, partialTick, camX, camY, camZ);
    }

    /** Draws our clouds, returning whether they are ours to show. */
    private static boolean drawInCloudSlot(LevelRenderer levelRenderer, Matrix4f view, Matrix4f projection,
            float partialTick, double camX, double camY, double camZ) {
        // Cleared first so active() reports false on every bail-out below.
        drewThisFrame = false;
        SkySettings s = SkySettings.get();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        boolean inCharge = inCharge(s, level);
        // Distant Horizons is told before the bail-out, so its own clouds hide and show in step
        // with whether ours are in charge.
        DistantHorizons.hideOwnClouds(inCharge);
        if (!inCharge) return false;

        Camera camera = mc.gameRenderer.getMainCamera();
        // Under fluid, blindness or darkness the slot is still claimed, so vanilla clouds stay
        // hidden as well. Nothing is drawn and postPending stays unset, so the after-level pass
        // does nothing either.
        if (camera.getFluidInCamera() != FogType.NONE || effectHidesSky(camera.getEntity())) return true;

        long started = System.nanoTime();
        try {
            // With no shader pack there is no measured sky, so values from an earlier shader-pack
            // frame must not carry over.
            frame.shaderSkyKnown = false;
            frame.shaderHorizonKnown = false;
            drawClouds(mc, levelRenderer, level, s, view, projection, partialTick, camX, camY, camZ);
            // Without a clouds target, keep the depth with the clouds in it for the after-level pass.
            if (levelRenderer.getCloudsTarget() == null) {
                RenderTarget main = mc.getMainRenderTarget();
                depthClouds = copyDepth(depthClouds, main);
                main.bindWrite(false);
            }
            drewThisFrame = true;
            postPending = true;
            return true;
        } catch (Exception e) {
            fail("drawing the clouds", e);
            return false;
        } finally {
            // Runs on every exit from the try, so timing ends even when drawing failed.
            SkyProfile.end();
            SkyProfile.cpu(System.nanoTime() - started);
        }
    }

    private static boolean inCharge(SkySettings s, ClientLevel level) {
        return s.enabled && !failed && hasClouds(level) && !shaderPackInUse();
    }

    /** Whether the dimension is one our volume stands in for. */
    private static boolean hasClouds(ClientLevel level) {
        // No level means no clouds of ours.
        if (level == null) return false;
        DimensionSpecialEffects effects = level.effects();
        // Overworld-style effects, or the overworld itself as long as it has a cloud height.
        return effects instanceof DimensionSpecialEffects.OverworldEffects
            || (level.dimension() == Level.OVERWORLD && !Float.isNaN(effects.getCloudHeight()));
    }

    /**
     * Which cloud status the level render should use. Under a shader pack, vanilla clouds are
     * switched off while ours are drawn; otherwise the cloud slot is kept open while ours are drawn.
     */
    public static CloudStatus cloudSlot(CloudStatus vanilla) {
        SkySettings s = SkySettings.get();
        ClientLevel level = Minecraft.getInstance().level;
        if (shaderPackInUse()) {
            boolean ours = overShaders(s, level);
            DistantHorizons.hideOwnClouds(ours);
            // Under a shader pack, the pack's own clouds are switched off while ours are drawn
            // afterwards in afterShaderPack.
            return ours ? CloudStatus.OFF : vanilla;
        }
        boolean inCharge = inCharge(s, level);
        DistantHorizons.hideOwnClouds(inCharge);
        // Our hook runs from the CLOUDS slot, so when the player turned clouds off, the slot is
        // reopened as FANCY while ours are in charge.
        return inCharge && vanilla == CloudStatus.OFF ? CloudStatus.FANCY : vanilla;
    }

    /** Ours to show, with a shader pack in use. */
    private static boolean overShaders(SkySettings s, ClientLevel level) {
        return s.enabled && !failed && hasClouds(level) && shaderPackInUse();
    }

    /**
     * Draws the clouds over a rendered shader pack, after measuring the sky the pack drew so
     * the clouds can match it.
     */
    public static void afterShaderPack(LevelRenderer levelRenderer, float partialTick, Camera camera, Matrix4f view, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        SkySettings s = SkySettings.get();
        // Without a shader pack this returns before touching drewThisFrame, leaving the flag set
        // by the cloud slot intact.
        if (!shaderPackInUse()) return;
        drewThisFrame = false;
        // The same bail-outs as without a shader pack.
        if (!overShaders(s, level)) return;
        if (camera.getFluidInCamera() != FogType.NONE || effectHidesSky(camera.getEntity())) return;
        Vec3 cam = camera.getPosition();
        long started = System.nanoTime();
        try {
            if (programs == null) programs = new Programs(mc.getResourceManager());
            // The sky is measured from the main target before the clouds are drawn over it.
            shaderSky.measure(programs.skyProbe, mc.getMainRenderTarget(), view, projection);
            frame.shaderSkyKnown = shaderSky.skySeen;
            frame.shaderHorizonKnown = shaderSky.horizonSeen;
            frame.shaderSky.set(shaderSky.sky);
            frame.shaderHorizon.set(shaderSky.horizon);
            drawClouds(mc, levelRenderer, level, s, view, projection, partialTick, cam.x, cam.y, cam.z);
            drewThisFrame = true;
        } catch (Exception e) {
            fail("drawing the clouds", e);
        } finally {
            SkyProfile.end();
            SkyProfile.cpu(System.nanoTime() - started);
        }
    }

    private static void drawClouds(Minecraft mc, LevelRenderer levelRenderer, ClientLevel level, SkySettings s, Matrix4f view, Matrix4f projection, float partialTick, double camX, double camY, double camZ) throws IOException {
        if (programs == null) programs = new Programs(mc.getResourceManager());
        // A new level, compared by identity, drops all world-scoped state before anything is
        // updated.
        if (level != lastLevel) {
            reset();
            lastLevel = level;
        }
        // Reallocated only when the layer count or block size changed.
        if (!volume.allocatedFor(s.layers(s.blockSize), s.blockSize)) {
            volume.allocate(s.layers(s.blockSize), s.blockSize);
        }
        // The far tier is kept only while far clouds are enabled.
        int farBlock = s.blockSize * 2;
        // The far tier uses twice the block size and is freed as soon as far clouds are off.
        if (s.farClouds && !farVolume.allocatedFor(s.layers(farBlock), farBlock)) {
            farVolume.allocate(s.layers(farBlock), farBlock);
        } else if (!s.farClouds) {
            farVolume.free();
        }
        // Distant Horizons is read every frame.
        dh = DistantHorizons.view();
        dhReach = DistantHorizons.renderDistance();
        // The coarsest tier is needed only where Distant Horizons reaches past the far tier's fade.
        int horizonBlock = s.blockSize * 4;
        // The horizon tier exists only when Distant Horizons reaches past the far tier's fade-out.
        // With blockSize 8, farBlock is 16 and fadeEnd is 256 × 0.97 × 16 = 3973.12, so a reach of
        // 4000 adds the tier and 3900 does not.
        boolean horizon = s.farClouds && dhReach > fadeEnd(farBlock);
        if (horizon && !horizonVolume.allocatedFor(s.layers(horizonBlock), horizonBlock)) {
            horizonVolume.allocate(s.layers(horizonBlock), horizonBlock);
        } else if (!horizon) {
            horizonVolume.free();
        }
        // Whichever cloud tier is shadow-stepped from a distance masks the light shafts and the
        // ground shadows: the horizon tier when present, the far tier otherwise.
        farShadow = horizon ? horizonVolume : (s.farClouds && dhReach > 0 ? farVolume : null);

        frame.compute(level, s, view, projection, partialTick, camX, camY, camZ);
        RenderTarget main = mc.getMainRenderTarget();
        RenderTarget cloudsTarget = levelRenderer.getCloudsTarget();
        boolean fabulous = cloudsTarget != null;

        // With a clouds target the main depth can be read directly; otherwise it is copied first.
        int sceneDepth;
        if (fabulous) {
            sceneDepth = main.getDepthTextureId();
        } else {
            SkyProfile.begin(SkyProfile.DEPTH);
            depthWorld = copyDepth(depthWorld, main);
            sceneDepth = depthWorld.getDepthTextureId();
        }

        SkyProfile.begin(SkyProfile.REFRESH_NEAR);
        // The last argument is true for the near tier and for whichever tier is farShadow, and
        // false otherwise.
        volume.update(programs, frame, true);
        if (s.farClouds) {
            SkyProfile.begin(SkyProfile.REFRESH_FAR);
            farVolume.update(programs, frame, farShadow == farVolume);
        }
        if (horizon) {
            SkyProfile.begin(SkyProfile.REFRESH_HORIZON);
            horizonVolume.update(programs, frame, true);
        }
        SkyProfile.begin(SkyProfile.SURFACE);
        surface.update(level, camX, camZ);
        // Resolved before any tier is drawn, because drawVolume binds the steady texture through
        // bindDh.
        steadyDistantHorizons(main);

        RenderTarget target = fabulous ? cloudsTarget : main;

        SkyProfile.begin(SkyProfile.DRAW_NEAR);
        // The near clouds are drawn into their own layer first and presented at the end.
        ensureNearLayer(target.width, target.height);
        // The near tier is drawn with blending and depth off. The fullscreen pass rewrites
        // both attachments of the layer in full every frame.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, nearFbo);
        GlStateManager._viewport(0, 0, target.width, target.height);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);
        // The near tier fades in from −2 to −1, which is already past for every pixel, and
        // uses a near fade of 18.
        drawVolume(volume, programs.cloudsNear, s, target, sceneDepth, fabulous, -2.0F, -1.0F, 18.0F, false);
        target.bindWrite(false);
        GlStateManager._viewport(0, 0, target.width, target.height);

        // The far tiers blend into the target with premultiplied alpha.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // With LEQUAL and depth writes on, the far tiers leave their depth in the target.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);

        // The farthest tier first, so each nearer one draws over it: back to front.
        if (horizon) {
            SkyProfile.begin(SkyProfile.DRAW_HORIZON);
            // With farBlock 16, farRadius is 4096, so the horizon tier fades in from 2539.52 to
            // 2867.2 world units. That is inside the far tier's fade-out, so the two overlap
            // instead of leaving a gap.
            float farRadius = 256.0F * farBlock;
            drawVolume(horizonVolume, programs.clouds, s, target, sceneDepth, fabulous, farRadius * 0.62F, farRadius * 0.7F, 0.001F, true);
        }
        if (s.farClouds) {
            SkyProfile.begin(SkyProfile.DRAW_FAR);
            // The far tier fades in from FAR_START, 600, to 700 world units. The far tiers also
            // receive FAR_START as uHiddenStart.
            drawVolume(farVolume, programs.clouds, s, target, sceneDepth, fabulous, FAR_START, 700.0F, 0.001F, true);
        }
        SkyProfile.begin(SkyProfile.NEAR_LAYER);
        // The near layer is presented last, with the premultiplied blend and depth test still set
        // from the far tiers.
        GlProgram p = programs.nearLayer;
        p.use();
        Gl.bind2D(5, nearColorTex);
        Gl.bind2D(6, nearDepthTex);
        p.set("uNearColor", 5);
        p.set("uNearDepth", 6);
        Gl.drawFullscreen();
        SkyProfile.end();
        // Units 5, 6 and 3 are unbound so later passes do not sample these textures.
        Gl.bind2D(5, 0);
        Gl.bind2D(6, 0);
        Gl.bind2D(3, 0);
        Gl.resetMinecraftState(5);
        // The main target is bound again, at its full size, for the rest of the level.
        main.bindWrite(false);
        GlStateManager._viewport(0, 0, main.width, main.height);
    }

    /** Blindness and darkness hide the sky, and with it the clouds. */
    private static boolean effectHidesSky(Entity entity) {
        return entity instanceof LivingEntity living
            && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    /** The near-cloud layer's colour and depth, rebuilt when the target resizes. */
    private static int nearColorTex, nearDepthTex, nearFbo;
    private static int nearWidth, nearHeight;

    private static void ensureNearLayer(int width, int height) {
        // The layer is rebuilt only when it is missing or the target size changed.
        if (nearFbo != 0 && nearWidth == width && nearHeight == height) return;
        Gl.deleteFramebuffer(nearFbo);
        Gl.deleteTexture2D(nearColorTex);
        Gl.deleteTexture2D(nearDepthTex);
        nearWidth = width;
        nearHeight = height;
        // RGBA16 colour, and the depth as a 32-bit float in a second colour attachment.
        nearColorTex = Gl.texture2D(GL11.GL_RGBA16, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT,
            width, height, false, GL12.GL_CLAMP_TO_EDGE);
        nearDepthTex = Gl.texture2D(GL30.GL_R32F, GL11.GL_RED, GL11.GL_FLOAT,
            width, height, false, GL12.GL_CLAMP_TO_EDGE);
        nearFbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, nearFbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, nearColorTex, 0);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
            GL11.GL_TEXTURE_2D, nearDepthTex, 0);
        // Both attachments are draw targets, so one pass writes the near colour and its float
        // depth together.
        GL20.glDrawBuffers(new int[] {GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1});
        Gl.checkFramebuffer("near cloud layer");
    }

    /** Where a tier of the given block size has faded out. */
    private static float fadeEnd(int blockSize) {
        return 256.0F * 0.97F * blockSize;
    }

    /**
     * Names for four flashes, so frame.flashCount must not exceed four.
     */
    private static final String[] FLASHES = new String[StormFlashes.MAX_FLASHES];
    private static final float FAR_START = 600.0F;

    static {
        // Uniform names are built once here rather than on every frame.
        for (int i = 0; i < FLASHES.length; i++) FLASHES[i] = "uFlashes[" + i + "]";
    }

    /**
     * Each pass binds its textures on different units, so these are kept clear of them. The cloud
     * pass uses 0–2 and 4–6; the after pass uses 0–4, 6 and 7.
     */
    private static final int DH_UNIT_CLOUDS = 3, DH_UNIT_AFTER = 5;
    private static final int FAR_SHADOW_UNIT = 6;
    /** Distant Horizons' view of this frame, or null. */
    private static DistantHorizons.View dh;
    /** Distant Horizons' render distance, read once per frame. */
    private static float dhReach;
    /** The cloud tier whose shadow maps the light shafts and ground shadows read. */
    private static CloudVolume farShadow;
    private static final int[] dhSteadyTex = new int[2];
    private static final int[] dhSteadyFbo = new int[2];
    private static int dhSteadyWidth, dhSteadyHeight, dhSteadyCurrent;
    private static boolean dhSteadyValid, dhSteadyThisFrame;
    private static final Matrix4f dhSteadyViewProj = new Matrix4f();
    private static double dhSteadyCamX, dhSteadyCamY, dhSteadyCamZ;

    private static void bindDh(GlProgram p, int unit) {
        boolean on = dhSteadyThisFrame;
        // Unit 0 is bound when there is no resolve this frame, and uDhActive tells the shader to
        // ignore it.
        Gl.bind2D(unit, on ? dhSteadyTex[dhSteadyCurrent] : 0);
        p.set("uDhStable", unit);
        p.set("uDhActive", on ? 1 : 0);
    }

    /** Resolves Distant Horizons' depth into a steady texture, blended with the previous frame's. */
    private static void steadyDistantHorizons(RenderTarget main) {
        // Cleared first, so any bail-out leaves the resolve off for this frame.
        dhSteadyThisFrame = false;
        if (dh == null || !dh.active) {
            dhSteadyValid = false;
            return;
        }
        // A resize reallocates both textures, and their old contents are not valid history.
        if (dhSteadyTex[0] == 0 || dhSteadyWidth != main.width || dhSteadyHeight != main.height) {
            for (int i = 0; i < 2; i++) {
                Gl.deleteFramebuffer(dhSteadyFbo[i]);
                Gl.deleteTexture2D(dhSteadyTex[i]);
                dhSteadyTex[i] = Gl.texture2D(GL30.GL_RG32F, GL30.GL_RG, GL11.GL_FLOAT,
                    main.width, main.height, true, GL12.GL_CLAMP_TO_EDGE);
                dhSteadyFbo[i] = Gl.framebuffer(dhSteadyTex[i]);
            }
            dhSteadyWidth = main.width;
            dhSteadyHeight = main.height;
            dhSteadyValid = false;
        }
        double moveX = frame.camX - dhSteadyCamX;
        double moveY = frame.camY - dhSteadyCamY;
        double moveZ = frame.camZ - dhSteadyCamZ;
        // History is kept only while the camera moved less than 64 blocks since the last resolve,
        // compared squared to avoid a square root. A teleport therefore starts from the current
        // frame alone.
        boolean history = dhSteadyValid && moveX * moveX + moveY * moveY + moveZ * moveZ < 64.0 * 64.0;
        // The two textures ping-pong: the previous result is read while the other one is written,
        // then the roles swap.
        int last = dhSteadyCurrent;
        int next = 1 - last;
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, dhSteadyFbo[next]);
        GlStateManager._viewport(0, 0, dhSteadyWidth, dhSteadyHeight);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        GlProgram p = programs.dhResolve;
        p.use();
        Gl.bind2D(0, dh.depthTexture);
        Gl.bind2D(1, dhSteadyTex[last]);
        p.set("uDhDepth", 0);
        p.set("uHistory", 1);
        p.set("uHistoryValid", history ? 1 : 0);
        p.set("uDhReverseZ", dh.reverseZ ? 1 : 0);
        p.set("uDhZeroToOne", dh.zeroToOne ? 1 : 0);
        p.set("uDhInvViewProj", dh.invViewProj);
        p.set("uInvViewProj", frame.invViewProj);
        p.set("uPrevViewProj", dhSteadyViewProj);
        p.set("uCamMove", (float) moveX, (float) moveY, (float) moveZ);
        p.set("uTargetSize", (float) dhSteadyWidth, (float) dhSteadyHeight);
        Gl.drawFullscreen();
        Gl.bind2D(0, 0);
        dhSteadyCurrent = next;
        dhSteadyValid = true;
        dhSteadyThisFrame = true;
        // This frame's view-projection and camera are kept so the next resolve can reproject the
        // history.
        dhSteadyViewProj.set(frame.viewProj);
        dhSteadyCamX = frame.camX;
        dhSteadyCamY = frame.camY;
        dhSteadyCamZ = frame.camZ;
    }

    /**
     * Draws one tier's clouds over the world: the shared part of the pass, bound and set up the
     * same way for every tier, with only the per-tier wiring on either side of it.
     */
    private static void drawVolume(CloudVolume v, GlProgram p, SkySettings s, RenderTarget target, int sceneDepth, boolean fabulous, float fadeInStart, float fadeInEnd, float nearFade, boolean behindNear) {
        p.use();
        if (behindNear) {
            // The far tiers read the near layer to stay behind it.
            Gl.bind2D(5, nearColorTex);
            Gl.bind2D(6, nearDepthTex);
            p.set("uNearColor", 5);
            p.set("uNearDepth", 6);
            p.set("uHiddenStart", FAR_START);
        }
        p.set("uNearLayer", behindNear ? 1 : 0);
        for (int i = 0; i < frame.stormCount; i++) {
            p.set(CloudVolume.STORMS[i], frame.storms[i * 4], frame.storms[i * 4 + 1], frame.storms[i * 4 + 2], frame.storms[i * 4 + 3]);
        }
        p.set("uStormCount", frame.stormCount);
        p.set("uStormShade", frame.stormShade);
        for (int i = 0; i < frame.flashCount; i++) {
            p.set(FLASHES[i], frame.flashes[i * 4], frame.flashes[i * 4 + 1], frame.flashes[i * 4 + 2], frame.flashes[i * 4 + 3]);
        }
        p.set("uFlashCount", frame.flashCount);
        p.set("uFlashColor", frame.flashColor);

        Gl.bind3D(0, v.lightTex);
        Gl.bind3D(1, v.occupancyTex);
        Gl.bind3D(4, v.coarseTex);
        Gl.bind2D(2, sceneDepth);
        p.set("uLight", 0);
        p.set("uOccupancy", 1);
        p.set("uCoarse", 4);
        p.set("uDepth", 2);

        p.set("uInvViewProj", frame.invViewProj);
        p.set("uViewProj", frame.viewProj);
        p.set("uScreenSize", (float) target.width, (float) target.height);
        setCamera(p, v);
        p.set("uOriginMod", v.originModX(), v.originModZ());
        p.set("uLayers", v.layers);
        p.set("uMaxSteps", s.cloudSteps);
        // Fade-out is set in the tier's own block units, 179.2 to 248.32, while fade-in arrives in
        // world units and is divided here. With blockSize 16, fade-out is 2867.2 to 3973.12 world
        // units, which matches fadeEnd(16).
        float radius = 256.0F;

        p.set("uFadeStart", radius * 0.7F);
        p.set("uFadeEnd", radius * 0.97F);
        p.set("uFadeInStart", fadeInStart / v.blockSize);
        p.set("uFadeInEnd", fadeInEnd / v.blockSize);
        p.set("uNearFade", nearFade);
        p.set("uLightDir", frame.lightDir);
        p.set("uLitColor", frame.litColor);
        p.set("uLitFade", frame.litFade);
        p.set("uShadeLight", frame.shadeLight);
        p.set("uShadeDeep", frame.shadeDeep);
        p.set("uFogColor", frame.fogColor);
        p.set("uHazeDistance", 2000.0F);
        p.set("uHazeMax", 0.42F);
        // With a clouds target, the pass writes depth unconditionally.
        p.set("uWriteDepthAlways", fabulous ? 1 : 0);
        bindDh(p, DH_UNIT_CLOUDS);
        Gl.drawFullscreen();
    }

    /** Draws the cloud shadows on the ground, the light shafts and the rain after the level. */
    public static void afterLevel(RenderLevelStageEvent event) {
        try {
            if (!postPending) return;
            // The flag is consumed before any bail-out, so one drawn frame gives at most one
            // after-level pass.
            postPending = false;
            SkySettings s = SkySettings.get();
            boolean shadows = frame.shadows;
            // Light shafts only with haze to light and a colour to light it with.
            boolean shafts = s.lightShafts && frame.hazeDensity > 0.000001F
                && frame.shaftColor.lengthSquared() > 0.00001F;
            boolean rain = frame.stormCount > 0;
            // Nothing to draw; the outer finally still ends the frame.
            if (!shadows && !shafts && !rain) return;

            Minecraft mc = Minecraft.getInstance();
            long started = System.nanoTime();
            try {
                SkyProfile.begin(SkyProfile.AFTER);
                drawAfterLevel(mc, event.getLevelRenderer(), s, shadows, shafts, rain);
            } catch (Exception e) {
                fail("drawing the cloud shadows and light shafts", e);
            } finally {
                SkyProfile.end();
                SkyProfile.cpu(System.nanoTime() - started);
            }
        } finally {
            // This always runs, even on the early returns above. Clearing dhSteadyThisFrame stops
            // a later pass from binding last frame's resolve. Clearing earlyDone stops an early
            // result from being handed to the next frame when the cloud slot never ran.
            DistantHorizons.endFrame();
            dhSteadyThisFrame = false;
            earlyDone = false;
        }
    }

    private static void drawAfterLevel(Minecraft mc, LevelRenderer levelRenderer, SkySettings s, boolean shadows, boolean shafts, boolean rain) {
        RenderTarget main = mc.getMainRenderTarget();
        RenderTarget cloudsTarget = levelRenderer.getCloudsTarget();
        int depthA, depthB, depthC;
        // A split scene needs both the translucent and the clouds targets. Otherwise the depth
        // copies from the shared main target are used.
        boolean splitScene = cloudsTarget != null && levelRenderer.getTranslucentTarget() != null;
        if (splitScene) {
            // The translucent and clouds targets keep their own depths.
            depthA = levelRenderer.getTranslucentTarget().getDepthTextureId();
            depthB = cloudsTarget.getDepthTextureId();
            depthC = depthA;
        } else {
            // Everything shares the main target: use the copies taken before and after the
            // clouds, plus one of the finished level.
            depthAll = copyDepth(depthAll, main);
            depthA = depthWorld.getDepthTextureId();
            depthB = (depthClouds != null ? depthClouds : depthAll).getDepthTextureId();
            depthC = depthAll.getDepthTextureId();
        }
        // Unit 7 holds depthC for both the shaft and the composite programs; each points uDepthC
        // at it.
        Gl.bind2D(7, depthC);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        if (shafts || rain) {
            // Half resolution, never below 1: a width of 1 halves to 0 and is raised back to 1.
            ensureShaftTarget(Math.max(1, main.width / 2), Math.max(1, main.height / 2));
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, shaftFbo);
            GlStateManager._viewport(0, 0, shaftWidth, shaftHeight);
            GlProgram p = programs.shafts;
            p.use();
            bindWorldLookups(p, depthA, depthB);
            p.set("uInvViewProj", frame.invViewProj);
            // The half-size target uses its own size.
            p.set("uTargetSize", (float) shaftWidth, (float) shaftHeight);
            p.set("uLightDir", frame.lightDir);
            // With only rain to draw, the shaft colour is zeroed and uSteps is 0, so the pass
            // carries only the rain.
            p.set("uShaftColor",
                shafts ? frame.shaftColor.x : 0,
                shafts ? frame.shaftColor.y : 0,
                shafts ? frame.shaftColor.z : 0);
            p.set("uHazeDensity", frame.hazeDensity);
            p.set("uHazeFloor", 63.0F);
            p.set("uHazeHeight", 140.0F);
            p.set("uCloudBase", frame.cloudBase);
            p.set("uMaxDist", 1024.0F);
            p.set("uFogStart", frame.fogStart);
            p.set("uFogEnd", frame.fogEnd);
            p.set("uSteps", shafts ? s.shaftSteps : 0);
            for (int i = 0; i < frame.stormCount; i++) {
                p.set(CloudVolume.STORMS[i], frame.storms[i * 4], frame.storms[i * 4 + 1], frame.storms[i * 4 + 2], frame.storms[i * 4 + 3]);
                p.set(CloudVolume.STORM_INFO[i], frame.stormInfo[i * 4], frame.stormInfo[i * 4 + 1], frame.stormInfo[i * 4 + 2], frame.stormInfo[i * 4 + 3]);
            }
            p.set("uStormCount", frame.stormCount);
            p.set("uRainColor", frame.rainColor);
            Gl.drawFullscreen();
        }

        main.bindWrite(false);
        GlStateManager._viewport(0, 0, main.width, main.height);
        RenderSystem.enableBlend();

        if (shadows) {
            // The result is destination × source colour, so the shadow pass darkens the scene.
            // Destination alpha is left unchanged.
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.SRC_COLOR,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            GlProgram p = programs.groundShadow;
            p.use();
            bindWorldLookups(p, depthA, depthB);
            p.set("uInvViewProj", frame.invViewProj);
            p.set("uScreenSize", (float) main.width, (float) main.height);
            p.set("uShadowColor", frame.shadowColor);
            p.set("uCloudBase", frame.cloudBase);
            p.set("uFogStart", frame.fogStart);
            p.set("uFogEnd", frame.fogEnd);
            // With no Distant Horizons reach, the fade runs 256 to 512. With a reach of 2000 it
            // runs 900 to 1700. The end always stays at least 256 past the start.
            float dhFadeStart = Math.max(dhReach * 0.45F, 256.0F);
            p.set("uDhFadeStart", dhFadeStart);
            p.set("uDhFadeEnd", Math.max(dhReach * 0.85F, dhFadeStart + 256.0F));
            Gl.drawFullscreen();
        }

        if (shafts || rain) {
            // The result is source + destination × source alpha: the shafts are added over the
            // scene dimmed by their alpha. Destination alpha is unchanged.
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            GlProgram p = programs.composite;
            p.use();
            Gl.bind2D(0, depthA);
            Gl.bind2D(1, depthB);
            Gl.bind2D(4, shaftTex);
            p.set("uDepthA", 0);
            p.set("uDepthB", 1);
            p.set("uDepthC", 7);
            p.set("uShafts", 4);
            p.set("uScreenSize", (float) main.width, (float) main.height);
            // Depths are linearised against a near plane of 0.05 and the renderer's far distance.
            p.set("uClip", 0.05F, mc.gameRenderer.getDepthFar());
            bindDh(p, DH_UNIT_AFTER);
            Gl.drawFullscreen();
        }

        Gl.bind2D(5, 0);
        Gl.bind2D(7, 0);
        Gl.resetMinecraftState(7);
        main.bindWrite(false);
        GlStateManager._viewport(0, 0, main.width, main.height);
    }

    private static void bindWorldLookups(GlProgram p, int depthA, int depthB) {
        // The shadow map of the tier that reaches further out, when there is one.
        CloudVolume outer = farShadow;
        // Unit 6 gets 0 when there is no far shadow, and uHasFarShadow tells the shader so.
        Gl.bind2D(FAR_SHADOW_UNIT, outer != null ? outer.shadowTex : 0);
        p.set("uShadowFar", FAR_SHADOW_UNIT);
        p.set("uHasFarShadow", outer != null ? 1 : 0);
        if (outer != null) {
            int b = outer.blockSize;
            p.set("uCamLocalFar", (float) (frame.camCloudX / b - outer.originX),
                (float) ((frame.camY - frame.cloudBase) / b),
                (float) (frame.camCloudZ / b - outer.originZ));
            p.set("uBlockSizeFar", (float) b);
            p.set("uLayersFar", outer.layers);
        }
        bindDh(p, DH_UNIT_AFTER);
        Gl.bind2D(0, depthA);
        Gl.bind2D(1, depthB);
        Gl.bind2D(2, volume.shadowTex);
        Gl.bind2D(3, surface.texture());
        p.set("uDepthA", 0);
        p.set("uDepthB", 1);
        p.set("uDepthC", 7);
        p.set("uShadow", 2);
        p.set("uSurface", 3);

        setCamera(p, volume);
        p.set("uLayers", volume.layers);
        p.set("uShadowDir", frame.shadowDir);
        // The camera split per axis into whole blocks and the fraction within the block.
        int bx = (int) Math.floor(frame.camX);
        int by = (int) Math.floor(frame.camY);
        int bz = (int) Math.floor(frame.camZ);
        p.set("uCamBlock", bx, by, bz);
        p.set("uCamFrac", (float) (frame.camX - bx), (float) (frame.camY - by), (float) (frame.camZ - bz));

        // The surface map is read out to 240 blocks.
        p.set("uSurfaceReach", SurfaceMap.REACH);
    }

    private static void setCamera(GlProgram p, CloudVolume v) {
        int b = v.blockSize;
        // The camera in the tier's block units, relative to its origin. For example, camCloudX
        // 1000 with block 8 and originX 100 gives 25.
        p.set("uCamLocal", (float) (frame.camCloudX / b - v.originX),
            (float) ((frame.camY - frame.cloudBase) / b),
            (float) (frame.camCloudZ / b - v.originZ));
        p.set("uBlockSize", (float) b);
    }

    private static TextureTarget copyDepth(TextureTarget copy, RenderTarget main) {
        if (copy == null) {
            // The copy is created on first use and resized only when the main target's size
            // changes. Otherwise the same target is reused.
            copy = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (copy.width != main.width || copy.height != main.height) {
            copy.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        // Depth-stencil targets must agree on both attachments to copy between them.
        if (main.isStencilEnabled() && !copy.isStencilEnabled()) copy.enableStencil();
        copy.copyDepthFrom(main);
        return copy;
    }

    private static void ensureShaftTarget(int width, int height) {
        // The texture is reused while the half-size dimensions still match.
        if (shaftTex != 0 && shaftWidth == width && shaftHeight == height) return;
        Gl.deleteFramebuffer(shaftFbo);
        Gl.deleteTexture2D(shaftTex);
        shaftWidth = width;
        shaftHeight = height;
        shaftTex = Gl.texture2D(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_FLOAT,
            width, height, true, GL12.GL_CLAMP_TO_EDGE);
        shaftFbo = Gl.framebuffer(shaftTex);
    }

    private static boolean shaderPackInUse() {
        // Looked up once by reflection, so Iris need not be present. Any failure, at lookup or
        // when calling, reads as no shader pack.
        if (irisPresent == null) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShaderPackInUse = api.getMethod("isShaderPackInUse");
                irisPresent = true;
            } catch (Throwable t) {
                irisPresent = false;
            }
        }
        if (!irisPresent) return false;
        try {
            return (boolean) irisShaderPackInUse.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Failure turns off our clouds and this frame's after-level pass until a reload. Errors while
     * restoring state are swallowed so the log line above still stands.
     */
    private static void fail(String what, Exception e) {
        failed = true;
        drewThisFrame = false;
        postPending = false;
        CreateSky.LOGGER.error("Error while {}, falling back to vanilla clouds (F3+T to retry)", what, e);
        // Whatever state the throw left behind must not bleed into Minecraft's own passes
        // for the rest of the frame.
        try {
            Gl.resetMinecraftState(5);
            Minecraft mc = Minecraft.getInstance();
            mc.getMainRenderTarget().bindWrite(true);
        } catch (Exception ignored) {
        }
    }
}
