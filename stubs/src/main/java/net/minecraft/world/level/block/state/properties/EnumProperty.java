// Stand-in for Minecraft's EnumProperty: a block-state property over enum constants (lower-case names).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public Collection<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        // This stub lower-cases the constant's name, where Minecraft asks the value for its
        // serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> getValue(String name) {
        for (T value : values) {
            if (getName(value).equals(name)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
