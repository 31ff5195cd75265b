// Stand-in for Minecraft's StateDefinition: the properties of an owner and one immutable state per value combination.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    protected StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in; Minecraft sorts them by name, so
        // getProperties and the order of states can differ from it.
        this.propertiesByName = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(combo);
            S state = factory.create(owner, values);
            byValues.put(values, state);
            list.add(state);
        }
        this.states = List.copyOf(list);
    }

    public O getOwner() {
        return owner;
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    @Nullable
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    // The state holding exactly these values (used by setValue).
    S stateFor(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are rejected here; Minecraft's builder also rejects properties with
         * fewer than two values or names outside lowercase letters, digits and underscores.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> property : props) {
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
