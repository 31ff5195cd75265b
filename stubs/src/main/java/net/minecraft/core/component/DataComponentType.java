// Stand-in for Minecraft's DataComponentType: the typed key of one item data component.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        /**
         * The builder here takes no codec and build checks nothing, whereas Minecraft's builder is
         * given its codecs first.
         */
        public DataComponentType<T> build() {
            return new SimpleType<>();
        }
    }

    class SimpleType<T> implements DataComponentType<T> {
        @Override
        public String toString() {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return key == null ? "DataComponentType[unregistered]" : key.toString();
        }
    }
}
