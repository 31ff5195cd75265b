// Stand-in for FML's ModList: the mods the loader counts as loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static ModList INSTANCE = new ModList(List.of());

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<? extends ModContainer> mods) {
        for (ModContainer mod : mods) {
            containers.put(mod.getModId(), mod);
        }
    }

    // Called by the loader once it knows which mods are present.
    public static ModList of(List<? extends ModContainer> mods) {
        INSTANCE = new ModList(mods);
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
