// Stand-in for Minecraft's DimensionDataStorage: named SavedData of one dimension, read from and written to its data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) {
            return data;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    // The cached data, else the data read from its file; null when there is none.
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = read(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable
    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        File file = getDataFile(name);
        if (!file.exists()) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            // The tag is read as it is, where Minecraft first upgrades it to the current data
            // version.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // A read error throws here, while Minecraft logs it and returns null, so that
            // computeIfAbsent then creates fresh data.
            throw new UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.save(getDataFile(name), registries);
            }
        });
    }
}
