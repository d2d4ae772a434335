// Stand-in for NeoForge's generic ConfigurationScreen: lists the values of every config the mod
// registered, by file.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    public final Screen parent;
    /** One line per value: "file: section.key". */
    public final List<String> entries = new ArrayList<>();

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this.parent = parent;
        for (ModConfig config : mod.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> v : config.getSpec().getValues()) {
                entries.add(config.getFileName() + ": " + String.join(".", v.getPath()));
            }
        }
    }
}
