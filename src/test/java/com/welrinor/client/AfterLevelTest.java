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

    /** The mean size of the change our pass made to the frame. */
    static float change() {
        float sum = 0;
        for (int i = 0; i < after.length; i++) sum += Math.abs(after[i] - before[i]);
        return sum / after.length;
    }

    /** The least and the greatest darkening of our pass over the bottom {@code rows} rows: after / before, green. */
    static float[] shade(int rows) {
        float min = Float.MAX_VALUE, max = 0;
        for (int i = 1; i < rows * after.length / host.height; i += 3) {
            min = Math.min(min, after[i] / before[i]);
            max = Math.max(max, after[i] / before[i]);
        }
        return new float[] {min, max};
    }

    static void config(String key, Object value) {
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
        // Under full overcast the ground is shaded right below the camera too.
        assertTrue(shade(20)[1] < 0.9F, "cloud shadows darken the near ground: " + shade(20)[1]);
        // At partial cover, ground under a cloud is shaded and ground under open sky is not.
        config("clouds.coverage", 0.6);
        for (int i = 0; i < 9; i++) host.renderFrame();
        assertTrue(shade(90)[0] < 0.85F && shade(90)[1] > 0.97F, "shadows under the clouds only: " + java.util.Arrays.toString(shade(90)));
        config("shadows.cloudShadows", false);
        config("lightShafts.lightShafts", true);
        host.renderFrame();
        assertTrue(change() > 0.01F, "light shafts through the haze: " + change());
        config("lightShafts.lightShafts", false);
        host.renderFrame();
        assertEquals(0, change(), "nothing to composite");
        host.weather("thunder", 6000);
        host.tick();
        assertTrue(change() > 0.003F, "rain under the storm: " + change());
    }
}
