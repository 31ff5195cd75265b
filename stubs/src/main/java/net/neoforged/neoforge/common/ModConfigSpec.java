// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, ranges and comments, backed by a TOML config.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        this.loadedConfig = config;
        for (ConfigValue<?> value : values) {
            value.load(config == null ? null : config.config());
        }
    }

    public void save() {
        if (loadedConfig != null) {
            loadedConfig.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path, defaultValue, raw -> defaultValue.getClass().isInstance(raw)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        /**
         * newElementSupplier is ignored in this stub. NeoForge keeps it to build new list entries
         * in its config screen.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> added = value;
            added.comment = comment;
            comment = "";
            values.add(added);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        final Predicate<Object> validator;
        private String comment = "";
        private ModConfigSpec spec;
        @Nullable
        private CommentedConfig config;
        @Nullable
        private T cachedValue;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        // Converts a raw value read from the file; null when it is missing or invalid.
        @SuppressWarnings("unchecked")
        @Nullable
        T convert(@Nullable Object raw) {
            return raw != null && validator.test(raw) ? (T) raw : null;
        }

        void load(@Nullable CommentedConfig config) {
            this.config = config;
            this.cachedValue = null;
            if (config == null) {
                return;
            }
            T value = convert(config.get(path));
            if (value == null) {
                value = defaultValue;
                config.set(path, defaultValue);
            }
            if (!comment.isEmpty()) {
                config.setComment(path, comment);
            }
            cachedValue = value;
        }

        @Override
        public T get() {
            // Before any config is loaded, this stub returns the default. NeoForge's
            // ConfigValue.get throws an IllegalStateException instead.
            return cachedValue != null ? cachedValue : defaultValue;
        }

        public void set(T value) {
            cachedValue = value;
            if (config != null) {
                config.set(path, value);
            }
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.longValue() == n.doubleValue()
                    && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Integer convert(@Nullable Object raw) {
            return raw != null && validator.test(raw) ? ((Number) raw).intValue() : null;
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double convert(@Nullable Object raw) {
            return raw != null && validator.test(raw) ? ((Number) raw).doubleValue() : null;
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }
}
