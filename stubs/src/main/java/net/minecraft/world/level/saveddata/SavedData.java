// Stand-in for Minecraft's SavedData: world data saved as a compressed .dat file when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    // Writes {data: ...} to the file and clears the dirty flag.
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(root, file.toPath());
        } catch (IOException e) {
            // This stub throws and skips clearing the dirty flag, where Minecraft only logs the
            // failure; Minecraft also adds a DataVersion entry, which this stub never writes.
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
