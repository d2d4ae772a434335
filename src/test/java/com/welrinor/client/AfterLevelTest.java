package com.welrinor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.host.Host;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Job 14 on real GL: the frame just before and just after our pass at AFTER_LEVEL, from listeners around it. */
class AfterLevelTest {
    static Host host;
    static float[] before, after;

    static float[] pixels() {
        var main = Minecraft.getInstance().getMainRenderTarget();
        float[] px = new float[main.width * main.height * 3];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL11.glReadPixels(0, 0, main.width, main.height, GL11.GL_RGB, GL11.GL_FLOAT, px);
        return px;
    }

    /** The mean change our pass made to the frame, or the mean size of the change. */
    static float change(boolean size) {
        float sum = 0;
        for (int i = 0; i < after.length; i++) sum += size ? Math.abs(after[i] - before[i]) : after[i] - before[i];
        return sum / after.length;
    }

    static void config(String key, boolean value) {
        try (CommentedFileConfig c = CommentedFileConfig.of(host.configDir.resolve("createsky-client.toml"))) {
            c.load();
            c.set(key, value);
            c.save();
        }
        for (ModConfig m : host.container.getConfigs())
            if (m.getType() == ModConfig.Type.CLIENT) ConfigTracker.reload(m, host.configDir);
    }

    @Test
    @DisplayName("job 14: cloud shadows, light shafts and storm rain composited after the level")
    void afterLevel(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/createsky-client.toml"), "[clouds]\ncoverage = 1.0\n[lightShafts]\nlightShafts = false\n");
        host = new Host(Dist.CLIENT, dir, Set.of(), 160, 90);
        // Above the ground, looking down over it: most of the frame is ground under the clouds.
        host.player.moveTo(0.5, 80, 0.5);
        host.setDayTime(6000); // noon, and the client follows the player
        host.minecraft.gameRenderer.getMainCamera().pitch = 25;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) before = pixels();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) after = pixels();
        });
        for (int i = 0; i < 9; i++) host.renderFrame();
        assertTrue(change(false) < -0.005F, "cloud shadows darken the ground: " + change(false));
        config("shadows.cloudShadows", false);
        config("lightShafts.lightShafts", true);
        host.renderFrame();
        assertTrue(change(true) > 0.01F, "light shafts through the haze: " + change(true));
        config("lightShafts.lightShafts", false);
        host.renderFrame();
        assertEquals(0, change(true), "nothing to composite");
        host.weather("thunder", 6000);
        host.tick();
        assertTrue(change(true) > 0.003F, "rain under the storm: " + change(true));
    }
}
