package net.irisshaders.iris;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Iris's main class: loads the selected folder pack from the shaderpacks folder with
 * the option values in its {@code <pack>.txt}, and saves the values in use back there.
 */
public class Iris {

    private static final Logger logger = LoggerFactory.getLogger("Iris");
    private static Path shaderpacksDirectory;
    private static String packName;
    private static ShaderPack currentPack;

    /** Host hook: the shaderpacks folder and the pack in it to load, or null for shaders off. */
    public static void selectPack(Path directory, String name) {
        shaderpacksDirectory = directory;
        packName = name;
    }

    public static Optional<ShaderPack> getCurrentPack() { return Optional.ofNullable(currentPack); }

    /** Loads the selected pack; a pack that fails to load leaves shaders off. */
    public static void loadShaderpack() {
        currentPack = null;
        if (packName != null && !loadExternalShaderpack(packName)) {
            logger.warn("Falling back to normal rendering without shaders because the shaderpack could not be loaded");
        }
        IrisApi.setShaderPackInUse(currentPack != null);
    }

    private static boolean loadExternalShaderpack(String name) {
        Path root = shaderpacksDirectory.resolve(name).resolve("shaders");
        Path configTxt = shaderpacksDirectory.resolve(name + ".txt");
        Map<String, String> changedConfigs = new HashMap<>();
        Properties saved = tryReadConfigProperties(configTxt);
        saved.stringPropertyNames().forEach(key -> changedConfigs.put(key, saved.getProperty(key)));
        try {
            currentPack = new ShaderPack(root, changedConfigs, ImmutableList.of("IS_IRIS", "MC_VERSION 12101"), false);
            // The values in use that differ from the pack's defaults are written back.
            OptionValues values = currentPack.getShaderPackOptions().getOptionValues();
            Properties configsToSave = new Properties();
            values.getBooleanValues().forEach((key, value) -> configsToSave.setProperty(key, value.toString()));
            values.getStringValues().forEach(configsToSave::setProperty);
            tryUpdateConfigPropertiesFile(configTxt, configsToSave);
        } catch (Exception e) {
            // A missing shaders folder fails here too, as the sources can't be read.
            logger.error("Failed to load the shaderpack \"{}\"!", name, e);
            return false;
        }
        logger.info("Using shaderpack: {}", name);
        return true;
    }

    private static Properties tryReadConfigProperties(Path path) {
        Properties properties = new Properties();
        // A missing or unreadable file reads as no changed values.
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            properties.clear();
        }
        return properties;
    }

    private static void tryUpdateConfigPropertiesFile(Path path, Properties properties) {
        try {
            // No changed values: no file.
            if (properties.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            try (OutputStream out = Files.newOutputStream(path)) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            logger.error("Failed to save the shaderpack's options to {}", path, e);
        }
    }
}
