// Stand-in for FML's ConfigTracker: keeps registered configs and loads them from TOML files.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    /**
     * This stub adds the config even when its file name is already taken; FML rejects such a
     * clash.
     */
    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        return config;
    }

    // The registered configs by type (each mod's config screen lists its own).
    public java.util.Map<ModConfig.Type, java.util.Set<ModConfig>> configSets() {
        java.util.Map<ModConfig.Type, java.util.Set<ModConfig>> sets = new java.util.EnumMap<>(ModConfig.Type.class);
        for (ModConfig config : configs) {
            sets.computeIfAbsent(config.getType(), t -> new java.util.LinkedHashSet<>()).add(config);
        }
        return sets;
    }

    // Reads (or creates) each config file of this type under configBasePath and hands it to its spec.
    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) {
            if (config.getType() != type) {
                continue;
            }
            Path path = configBasePath.resolve(config.getFileName());
            try {
                Files.createDirectories(configBasePath);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Each file is read once here, with no watcher for later edits as in FML.
            CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance())
                    .sync().preserveInsertionOrder().build();
            if (Files.exists(path)) {
                file.load();
            }
            config.getSpec().acceptConfig(new IConfigSpec.ILoadedConfig() {
                @Override
                public CommentedConfig config() {
                    return file;
                }

                @Override
                public void save() {
                    file.save();
                }
            });
            file.save();
        }
    }
}
