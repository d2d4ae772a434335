/*
 * Runs a client host with a 160 by 90 target, the daytime set to 6000 and the camera pitched down,
 * shared by all three tests through static fields and stopped once after them. The first test
 * switches a shader pack on, ticks, and reads the vanilla cloud frame counter, the sky probe's two
 * colours, the red pixels in the main target and the viewport left by a fresh measurement. The
 * other two write small packs into the temporary folder and check which cloud options Iris loads
 * and which off values ShaderClouds picks.
 */
package com.welrinor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.welrinor.client.compat.ShaderClouds;
import com.welrinor.client.gl.GlProgram;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;
import net.minecraft.client.renderer.FogRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.host.Host;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

/** Jobs 15 and 16: Iris shader packs, on a client host (the iris mixins are client mixins). */
class ShaderPackTest {
    /**
     * JUnit fills this once for the class, so the host's files and every pack written by the tests
     * share one temporary folder.
     */
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws IOException {
        // The 160 and 90 here must match the pixel read and the viewport check in shaderPack,
        // which both assume a 160 by 90 target.
        host = new Host(Dist.CLIENT, dir, Set.of(), 160, 90);
        host.setDayTime(6000);
        host.minecraft.gameRenderer.getMainCamera().pitch = -15;
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    @DisplayName("job 15: under a pack the vanilla slot is off, the pack's sky is measured, clouds drawn after it")
    void shaderPack() throws IOException {
        IrisApi.setShaderPackInUse(true);
        // Read after the pack is switched on, so any frame drawn through the vanilla cloud path in
        // the next 12 ticks would show as a change.
        int vanilla = host.minecraft.levelRenderer.vanillaCloudFrames;
        for (int i = 0; i < 12; i++) host.tick();
        assertEquals(vanilla, host.minecraft.levelRenderer.vanillaCloudFrames);
        // The stand-in clears the sky to the fog colour, so that is what the probe should read.
        Vector3f sky = new Vector3f(FogRenderer.fogRed, FogRenderer.fogGreen, FogRenderer.fogBlue);
        ShaderSky s = SkyRenderer.shaderSky;
        assertTrue(s.skySeen && s.horizonSeen);
        // A distance of at most 0.03 lets the probe's colour drift a little from the fog colour,
        // for example about 0.017 on each channel when all three differ equally.
        assertEquals(0, s.sky.distance(sky), 0.03);
        assertEquals(0, s.horizon.distance(sky), 0.03);
        // Clouds are far redder than the blue sky and the green ground.
        host.minecraft.getMainRenderTarget().bindWrite(false);
        // Three floats per pixel for an RGB float read: 160 × 90 × 3 = 43,200 values.
        float[] px = new float[160 * 90 * 3];
        GL11.glReadPixels(0, 0, 160, 90, GL11.GL_RGB, GL11.GL_FLOAT, px);
        int cloud = 0;
        // Only the red value, every third float, is tested: a pixel counts as cloud when its red
        // is more than 0.2 above the fog colour's red.
        for (int i = 0; i < px.length; i += 3) if (px[i] > sky.x + 0.2F) cloud++;
        // 1000 pixels is about 7% of the 14,400 in the frame.
        assertTrue(cloud > 1000, "cloud pixels: " + cloud);
        // A new measurement leaves the main target bound at its full size.
        new ShaderSky().measure(GlProgram.load(host.minecraft.getResourceManager(), "fullscreen.vsh", "sky_probe.fsh", "fragColor"),
                host.minecraft.getMainRenderTarget(), new Matrix4f(), new Matrix4f());
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        assertArrayEquals(new int[] {0, 0, 160, 90}, viewport);
    }

    /** Writes a pack's files (path, text, ...) under packs/<name>/shaders. */
    static Path pack(String name, String... files) throws IOException {
        Path root = dir.resolve("packs/" + name + "/shaders");
        // Arguments are read as path and text pairs, so the count must be even.
        for (int i = 0; i < files.length; i += 2) {
            // Parent folders are made first so nested paths such as lang/en_us.lang can be
            // written.
            Files.createDirectories(root.resolve(files[i]).getParent());
            Files.writeString(root.resolve(files[i]), files[i + 1]);
        }
        return root;
    }

    /**
     * Selects the named pack from the packs folder, loads it and returns its option values;
     * orElseThrow fails the test when no pack is current after the load.
     */
    static OptionValues load(String name) {
        Iris.selectPack(dir.resolve("packs"), name);
        Iris.loadShaderpack();
        return Iris.getCurrentPack().orElseThrow().getShaderPackOptions().getOptionValues();
    }

    @Test
    @DisplayName("job 16: pack clouds off when built, a failing pack reloads with them on, the user's values saved")
    void packOptions() throws IOException {
        String lang = "option.VOLUMETRIC_CLOUDS=Clouds\noption.CLOUD_STYLE=Style\nvalue.CLOUD_STYLE.0=Off\n";
        pack("a", "a.glsl", "#define VOLUMETRIC_CLOUDS\n#define CLOUD_STYLE 1 // [0 1 2]\n", "lang/en_us.lang", lang);
        // Pack a's saved user values sit beside its folder as a.txt; the checks below show the
        // load reports CLOUD_STYLE as 0 while leaving this file's 2 in place.
        Path txt = dir.resolve("packs/a.txt");
        Files.writeString(txt, "CLOUD_STYLE=2\n");
        OptionValues v = load("a");
        assertFalse(v.getBooleanValueOrDefault("VOLUMETRIC_CLOUDS"));
        assertEquals("0", v.getStringValueOrDefault("CLOUD_STYLE"));
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(txt)) {
            saved.load(r);
        }
        // Properties is a Map, so Map.of equality works here, and any extra key written into the
        // file during the load would fail it.
        assertEquals(Map.of("CLOUD_STYLE", "2"), saved);
        // This pack only compiles with its clouds on.
        pack("b", "b.glsl", "#define VOLUMETRIC_CLOUDS\n#ifndef VOLUMETRIC_CLOUDS\n#error no clouds\n#endif\n",
                "lang/en_us.lang", lang);
        // Pack b turns into an #error unless VOLUMETRIC_CLOUDS stays defined, so a true value here
        // shows the pack was reloaded with its clouds on.
        assertTrue(load("b").getBooleanValueOrDefault("VOLUMETRIC_CLOUDS"));
        // The pack stays in use after its first build failed.
        assertTrue(IrisApi.getInstance().isShaderPackInUse());
    }

    @Test
    @DisplayName("job 16: only cloud switches on the pack's screens go off; a string option takes its Off value")
    void cloudRules() throws IOException {
        // The screen lines put CLOUD_SPEED and CLOUD_MODE on the main screen and cloudShadows2 on
        // the MORE sub-screen, while PLANAR_CLOUDS appears only in the lang file.
        Path root = pack("c", "shaders.properties", "screen=CLOUD_SPEED CLOUD_MODE [MORE]\nscreen.MORE=cloudShadows2\n",
                "lang/en_us.lang", "option.PLANAR_CLOUDS=Planar\nvalue.CLOUD_MODE.0=Fast\nvalue.CLOUD_MODE.2=\u00a77None\n");
        // Of the three booleans only cloudShadows2 is expected off: PLANAR_CLOUDS is on no screen
        // and CLOUD_SPEED keeps its value; CLOUD_MODE goes from 1 to 2, whose label reads None
        // after its formatting code, not to 0, labelled Fast.
        assertEquals(Map.of("cloudShadows2", "false", "CLOUD_MODE", "2"), ShaderClouds.offValues("c", root,
                Map.of("PLANAR_CLOUDS", true, "CLOUD_SPEED", true, "cloudShadows2", true),
                Map.of("CLOUD_MODE", "1"), Map.of("CLOUD_MODE", List.of("0", "1", "2")), Map.of()));
    }
}
