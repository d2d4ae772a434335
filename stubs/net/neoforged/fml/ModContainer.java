// Stand-in for NeoForge's ModContainer: keeps the mod's configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus modBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, IEventBus modBus) {
        this.modId = modId;
        this.modBus = modBus;
    }

    public IEventBus getEventBus() { return modBus; }
    public List<ModConfig> getConfigs() { return configs; }

    /** Keeps the spec under the default file name, {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // The config is only added to this list, while NeoForge registers it with its config
        // tracker; no file is read until ConfigTracker.load runs for this type.
        configs.add(new ModConfig(type, spec, this, modId + "-" + type.extension() + ".toml"));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
