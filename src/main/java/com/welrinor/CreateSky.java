package com.welrinor;

import com.welrinor.client.CreateSkyClient;
import com.welrinor.config.SkyConfig;
import com.welrinor.config.SkySettings;
import com.welrinor.config.StormConfig;
import com.welrinor.weather.Storms;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The mod entry point: registers the server storm config on every side, and the client sky config and client
 * setup only on the client.
 */
@Mod(CreateSky.MODID)
public class CreateSky {

    public static final String MODID = "createsky";

    public static final Logger LOGGER = LogUtils.getLogger();

    public CreateSky(IEventBus modBus, ModContainer container, Dist dist) {
        // Runs before the server config is registered, so registration sees the file under its new
        // name.
        moveOldConfig("server");
        container.registerConfig(ModConfig.Type.SERVER, StormConfig.SPEC);

        Storms.init(modBus);

        // A dedicated server stops here: the client config, its listeners and the client classes
        // are never touched.
        if (!dist.isClient()) return;
        moveOldConfig("client");
        container.registerConfig(ModConfig.Type.CLIENT, SkyConfig.SPEC);
        modBus.addListener((ModConfigEvent.Loading e) -> onConfig(e.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading e) -> onConfig(e.getConfig()));
        CreateSkyClient.init(modBus, container);
    }

    /** Renames a config file from the old "createskys-" name, unless a file with the new name already exists. */
    private static void moveOldConfig(String type) {
        Path dir = FMLPaths.CONFIGDIR.get();
        Path old = dir.resolve("createskys-" + type + ".toml");
        Path now = dir.resolve("createsky-" + type + ".toml");
        // An existing new-name file wins, and the old file then stays where it is. A failed move
        // is only logged, and startup continues.
        if (Files.exists(old) && !Files.exists(now)) {
            try {
                Files.move(old, now);
            } catch (IOException e) {
                LOGGER.warn("Couldn't move {} to {}", old, now, e);
            }
        }
    }

    /** Refreshes the cached sky settings whenever the client sky config loads or reloads. */
    private static void onConfig(ModConfig config) {
        // Both load and reload events for every config of the mod land here; only the sky spec
        // refreshes the settings.
        if (config.getSpec() == SkyConfig.SPEC) SkySettings.refresh();
    }

    /**
     * Builds an id in this mod's namespace, e.g. "clouds" gives "createsky:clouds".
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
