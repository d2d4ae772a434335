// Stand-in for Minecraft's ReloadableResourceManager: reads assets/<namespace>/<path> from the
// resource pack folders given (first match wins), then from the class path, and runs its reload
// listeners on each reload (F3+T).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    /** Resource pack folders, each holding assets/. */
    public final List<Path> packs = new ArrayList<>();
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        for (Path pack : packs) {
            Path file = pack.resolve(path);
            if (Files.isRegularFile(file)) return Optional.of(new Resource(() -> Files.newInputStream(file)));
        }
        URL url = ReloadableResourceManager.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    public void reload() {
        for (PreparableReloadListener l : listeners) {
            if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(this);
        }
    }
}
