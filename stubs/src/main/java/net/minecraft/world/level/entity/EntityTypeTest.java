// Stand-in for Minecraft's EntityTypeTest: a typed filter that casts entities of a class.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Nullable
            @Override
            public T tryCast(B entity) {
                return clazz.isInstance(entity) ? clazz.cast(entity) : null;
            }
        };
    }

    @Nullable
    T tryCast(B entity);
}
