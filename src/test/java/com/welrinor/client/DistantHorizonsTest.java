/*
 * Starts a client Host with distanthorizons in its mod list and checks how the sky renderer
 * follows DistantHorizons' settings through DhApi. It reads a private flag by reflection, then
 * changes DH's render distance and our clouds.enabled and ticks after each change to see the
 * horizon volume and DH's own clouds follow.
 */
package com.welrinor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.DhApi;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.host.Host;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17, in its own JVM: DistantHorizons reads the mod list once. */
class DistantHorizonsTest {
    @TempDir
    static Path dir;

    @Test
    @DisplayName("job 17: DH depth resolved each frame, its reach adds the horizon tier, its clouds hidden then given back")
    void distantHorizons() throws Exception {
        // The third set holds distanthorizons, so the host loads that mod.
        Host host = new Host(Dist.CLIENT, dir, Set.of("distanthorizons"), 160, 90);
        DhApi.Configs dh = DhApi.CONFIGS;
        // A few ticks let the renderer read DH's settings before the checks.
        for (int i = 0; i < 3; i++) host.tick();
        // dhSteadyValid is private, so reflection reads it.
        Field steady = SkyRenderer.class.getDeclaredField("dhSteadyValid");
        steady.setAccessible(true);
        assertTrue(steady.getBoolean(null));
        // 128 chunks reach 2048 blocks, past the far tier's fade (1986.56 at block size 4); 64 don't.
        assertNotEquals(0, SkyRenderer.horizonVolume.densityTex);
        // DH's own clouds are off while ours are on.
        assertFalse(dh.cloudRenderingEnabled.getValue());
        // 64 chunks reach 1024 blocks, short of the 1986.56 fade, so after a tick the horizon
        // volume has no density texture.
        dh.chunkRenderDistance.setUserValue(64);
        host.tick();
        assertEquals(0, SkyRenderer.horizonVolume.densityTex);
        Path toml = host.configDir.resolve("createsky-client.toml");
        // The edited text turns clouds.enabled off; after the reload and a tick DH draws its own
        // clouds again.
        Files.writeString(toml, Files.readString(toml).replace("enabled = true", "enabled = false"));
        ConfigTracker.reload(host.container.getConfigs().stream()
                .filter(c -> c.getType() == ModConfig.Type.CLIENT).findFirst().orElseThrow(), host.configDir);
        host.tick();
        assertTrue(dh.cloudRenderingEnabled.getValue());
        host.stop();
    }
}
