// Stand-in for Minecraft's Language: the active translation table (key -> text); the host injects it.
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    /**
     * Empty by default, so every key translates to itself; Minecraft starts with its English
     * table.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    private static Language fromMap(Map<String, String> table) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return table.getOrDefault(key, defaultValue);
            }
        };
    }
}
