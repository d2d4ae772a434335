// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one file per name.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** The cached data, else the data read from its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dir.resolve(n + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try (InputStream in = Files.newInputStream(file)) {
                return factory.deserializer().apply(NbtIo.read(in).getCompound("data"), REGISTRIES);
            } catch (IOException e) {
                // A failed read throws here, while the game logs the error and falls back to a new
                // instance from the factory's constructor.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), REGISTRIES));
            try {
                Files.createDirectories(dir);
                try (OutputStream out = Files.newOutputStream(dir.resolve(name + ".dat"))) {
                    NbtIo.write(root, out);
                }
            } catch (IOException e) {
                // A failed write throws and stops the whole save, while the game logs the error
                // and goes on to the next data.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
