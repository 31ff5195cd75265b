// Stand-in for Minecraft's SynchedEntityData: an entity's typed data slots, with ids per class chain.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    // Ids continue from the nearest superclass that defined any, as each class's data sits after its parent's.
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                                   EntityDataSerializer<T> serializer) {
        int id = 0;
        Integer own = NEXT_ID.get(clazz);
        if (own != null) {
            id = own;
        } else {
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer parent = NEXT_ID.get(c);
                if (parent != null) {
                    id = parent;
                    break;
                }
            }
        }
        // Minecraft rejects ids above 254; this stub puts no limit on them.
        NEXT_ID.put(clazz, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = getItem(accessor);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            // Minecraft also marks the item and the data dirty here so the change gets sent; this
            // stub keeps no dirty state.
            entity.onSyncedDataUpdated(accessor);
        }
    }

    private static class DataItem<T> {
        T value;

        DataItem(T value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder context;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder context) {
            this.context = context;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.put(accessor.id(), new DataItem<>(value));
            return this;
        }

        public SynchedEntityData build() {
            // Minecraft's build throws when an id was left undefined; here gaps stay null until
            // getItem rejects them.
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(context, array);
        }
    }
}
