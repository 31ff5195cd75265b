// Stand-in for FML's IConfigSpec: a config layout that takes the loaded file's values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    void acceptConfig(@Nullable ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
