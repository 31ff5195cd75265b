// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, created from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Instances get no change callback here; the game's map hands one over to track which
        // attributes need syncing.
        return attributes.computeIfAbsent(attribute, supplier::createInstance);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }
}
