// Stand-in for NeoForge's config tracker: reads a mod's TOML files with night-config, writes the
// defaults into missing ones, puts out-of-range values back to their default and tells the mod.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;

import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    private ConfigTracker() {}

    /** Loads every config of the given type that the container registered, from {@code dir}. */
    public static void load(net.neoforged.fml.ModContainer container, ModConfig.Type type, Path dir) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                read(config, dir);
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Reads the file again, as when it changes on disk. */
    public static void reload(ModConfig config, Path dir) {
        read(config, dir);
        config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    private static void read(ModConfig config, Path dir) {
        CommentedFileConfig file = CommentedFileConfig.builder(dir.resolve(config.getFileName())).preserveInsertionOrder().build();
        file.load();
        if (config.getSpec().correct(file) > 0) file.save();
        file.close();
        config.getSpec().acceptConfig(file);
    }
}
