// Stand-in for Minecraft's AttributeSupplier: the attribute set and base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jetbrains.annotations.Nullable;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        // Map.copyOf has no set iteration order; the game's ImmutableMap copy keeps the builder's
        // insertion order.
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() {
        return new Builder();
    }

    // A fresh instance carrying this supplier's base value, or null when the type lacks the attribute.
    @Nullable
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) {
            return null;
        }
        // The game also hands the new instance a change callback for its map; this stub passes
        // none.
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.replaceFrom(template);
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getRequired(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getRequired(attribute).getBaseValue();
    }

    private AttributeInstance getRequired(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        }
        return instance;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            builder.put(attribute, new AttributeInstance(attribute));
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            AttributeInstance instance = new AttributeInstance(attribute);
            instance.setBaseValue(value);
            builder.put(attribute, instance);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(builder);
        }
    }
}
