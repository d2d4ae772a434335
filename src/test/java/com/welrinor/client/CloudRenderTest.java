package com.welrinor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.host.Host;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Jobs 13, 18 and 19 and the hook after a shader pack, on real GL. The sky is fully clouded by the
 * settings, so the top of the frame (looking up) is grey where our clouds are drawn and blue where not.
 */
class CloudRenderTest {
    @TempDir
    static Path dir;
    static Host host;
    static Minecraft mc;
    /** Seen by a listener after ours at AFTER_BLOCK_ENTITIES (before translucency): the sky and the GL state. */
    static float early;
    static int[] state;
    /** When set, a listener before ours leaves GL state behind that ours must not hand on. */
    static boolean dirty;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/createsky-client.toml"), "[clouds]\ncoverage = 1.0\n");
        host = new Host(Dist.CLIENT, dir, Set.of(), 160, 90);
        mc = host.minecraft;
        host.setDayTime(6000);
        mc.gameRenderer.getMainCamera().pitch = -40;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderLevelStageEvent e) -> {
            if (!dirty || e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderLevelStageEvent e) -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
            state = new int[] {GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0,
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) ? 1 : 0, GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)};
            early = blue();
        });
        frames(9); // the first fill takes 8 frames
    }

    @BeforeEach
    void reset() {
        mc.options.fabulous = false;
        mc.options.cloudStatus = CloudStatus.FANCY;
        IrisApi.setShaderPackInUse(false);
        mc.player.removeEffect(MobEffects.BLINDNESS);
        config(true);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) host.renderFrame();
    }

    /** Mean blue minus red over the top third of the main target: about 0.5 for clear sky, 0.2 for ours. */
    static float blue() {
        var main = mc.getMainRenderTarget();
        int rows = main.height / 3;
        float[] px = new float[main.width * rows * 3];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL11.glReadPixels(0, main.height - rows, main.width, rows, GL11.GL_RGB, GL11.GL_FLOAT, px);
        float sum = 0;
        for (int i = 0; i < px.length; i += 3) sum += px[i + 2] - px[i];
        return sum / (px.length / 3);
    }

    /** Sets clouds.enabled in the client config file and reloads it, as when the file changes. */
    static void config(boolean enabled) {
        try (CommentedFileConfig c = CommentedFileConfig.of(host.configDir.resolve("createsky-client.toml"))) {
            c.load();
            c.set("clouds.enabled", enabled);
            c.save();
        }
        for (ModConfig m : host.container.getConfigs())
            if (m.getType() == ModConfig.Type.CLIENT) ConfigTracker.reload(m, host.configDir);
    }

    static void assertFrame(boolean ours, int vanilla) {
        assertEquals(ours, blue() < 0.35F, "our clouds in the sky: " + blue());
        assertTrue(ours || blue() > 0.45F, "a clear sky: " + blue());
        assertEquals(vanilla, mc.levelRenderer.vanillaCloudFrames, "frames with vanilla's clouds");
    }

    @Test
    @DisplayName("job 13: our clouds at the slot (or before translucency), vanilla's skipped; hidden, disabled")
    void job13() {
        int v = mc.levelRenderer.vanillaCloudFrames;
        frames(1);
        assertFrame(true, v);
        assertTrue(early < 0.35F, "no clouds target: drawn before translucency");
        // Fabulous: only at the slot, into the clouds target, and the player's clouds OFF reopen it.
        mc.options.fabulous = true;
        mc.options.cloudStatus = CloudStatus.OFF;
        frames(1);
        assertTrue(early > 0.45F, "not before translucency with a clouds target");
        assertFrame(true, v);
        // Blindness: the slot stays claimed and nothing is drawn.
        mc.player.addEffect(MobEffects.BLINDNESS);
        frames(1);
        assertFrame(false, v);
        mc.player.removeEffect(MobEffects.BLINDNESS);
        // Disabled: vanilla's clouds run, and the player's OFF keeps the slot shut.
        config(false);
        frames(1);
        assertFrame(false, v);
        mc.options.cloudStatus = CloudStatus.FANCY;
        frames(1);
        assertFrame(false, v + 1);
    }

    @Test
    @DisplayName("job 15 hook: with a shader pack the slot is OFF and our clouds come at the end of the level")
    void afterShaderPack() {
        IrisApi.setShaderPackInUse(true);
        int v = mc.levelRenderer.vanillaCloudFrames;
        frames(1);
        assertTrue(early > 0.45F, "not before translucency under a pack");
        assertFrame(true, v);
    }

    @Test
    @DisplayName("jobs 18, 19: a broken shader falls back to vanilla's clouds once, until a reload retries")
    void brokenShader() throws Exception {
        Path pack = dir.resolve("pack");
        Path fsh = pack.resolve("assets/createsky/shaders/clouds/clouds.fsh");
        Files.createDirectories(fsh.getParent());
        Files.writeString(fsh, "#version 150\nnot glsl\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        mc.getResourceManager().packs.add(pack);
        try {
            int v = mc.levelRenderer.vanillaCloudFrames;
            frames(1);
            assertFrame(true, v); // the programs are kept until a reload
            mc.getResourceManager().reload();
            System.setErr(new PrintStream(log, true));
            dirty = true;
            frames(1);
            dirty = false;
            assertArrayEquals(new int[] {0, 0, 0, mc.getMainRenderTarget().frameBufferId}, state, "program, blend, scissor, framebuffer");
            frames(1);
            assertFrame(false, v + 2);
            assertEquals(1, log.toString().split("falling back to vanilla clouds", -1).length - 1, log.toString());
        } finally {
            dirty = false;
            System.setErr(err);
            mc.getResourceManager().packs.remove(pack);
        }
        mc.getResourceManager().reload();
        int v = mc.levelRenderer.vanillaCloudFrames;
        frames(1);
        assertFrame(true, v);
    }
}
