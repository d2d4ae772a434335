/*
 * Starts a dedicated-server Host over a temporary run directory and checks what the mod sets up
 * there. start() samples the StormConfig read helpers before the host exists, writes a server
 * config file, then builds the host, so stormConfig() can compare those early values with the
 * spec's defaults and the current ones with the file. dedicatedServer() checks the registered
 * config specs, the payload channels and the storm-driven thunder after /weather, and that no
 * class under com.welrinor.client, nor one whose name starts with com.welrinor.config.Sky, was
 * loaded.
 */
package com.welrinor;

import static org.junit.jupiter.api.Assertions.*;

import com.welrinor.config.StormConfig;
import com.welrinor.weather.StormManager;
import com.welrinor.weather.StormsPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.host.Host;
import net.neoforged.fml.loading.host.MixinAgent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server start (jobs 2 and 4). Its own JVM, so the storm spec is still unloaded in start(). */
class ServerStartTest {
    @TempDir
    static Path dir;
    static Host host;
    /** The read helpers before the spec loads, in the spec's order. */
    static List<Object> before;

    /**
     * Listed in the order of SPEC.getValues(), since stormConfig() compares the two lists element
     * by element.
     */
    static List<Object> helpers() {
        return List.of(StormConfig.enabled(), StormConfig.speed(), StormConfig.direction(), StormConfig.frequency(),
                StormConfig.size(), StormConfig.cloudTop(), StormConfig.shipStrikeChance());
    }

    @BeforeAll
    static void start() throws IOException {
        // Must run before the Host is built; after that the same helpers return the values read
        // from the file.
        before = helpers();
        Files.createDirectories(dir.resolve("config"));
        // enabled is left out of the file, so the true expected in stormConfig() is its default.
        Files.writeString(dir.resolve("config/createsky-server.toml"), "[storms]\nspeed = 9.5\ndirection = 90.0\n"
                + "frequency = 2.0\nsize = 0.5\ncloudTop = 300.0\nshipStrikeChance = 0.75\n");
        // The two zeros sit where the client tests pass a 160 by 90 frame size.
        host = new Host(Dist.DEDICATED_SERVER, dir, Set.of("sable"), 0, 0);
    }

    @Test
    @DisplayName("job 4: helpers give the defaults before load, then the values of createsky-server.toml")
    void stormConfig() {
        assertEquals(StormConfig.SPEC.getValues().stream().map(ModConfigSpec.ConfigValue::getDefault).toList(), before);
        assertEquals(List.of(true, 9.5, 90.0, 2.0, 0.5, 300.0, 0.75), helpers());
    }

    @Test
    @DisplayName("job 2: a dedicated server gets only the storm config and listeners, and no client class")
    void dedicatedServer() {
        // A second spec here, such as the sky one, would make this list two long.
        assertEquals(List.of(StormConfig.SPEC), host.container.getConfigs().stream().map(ModConfig::getSpec).toList());
        assertFalse(Files.exists(host.configDir.resolve("createsky-client.toml")));
        assertEquals(Set.of(StormsPayload.TYPE.id()), NetworkRegistry.channels());
        // The level tick listener runs the storms: one tick under a storm gives full thunder (vanilla's is near 0).
        ServerLevel level = host.server.overworld();
        // The 400 ticks run before /weather, so the storm check below follows a single tick after
        // the command.
        for (int i = 0; i < 400; i++) host.tick();
        host.weather("thunder", 6000);
        host.tick();
        assertFalse(StormManager.get(level).storms().isEmpty());
        assertEquals(1.0F, level.getThunderLevel(1.0F));
        // MixinAgent.LOADED holds the names of loaded classes; the filter must match none of them.
        assertEquals(List.of(), MixinAgent.LOADED.stream()
                .filter(n -> n.startsWith("com.welrinor.client") || n.startsWith("com.welrinor.config.Sky")).toList());
    }
}
