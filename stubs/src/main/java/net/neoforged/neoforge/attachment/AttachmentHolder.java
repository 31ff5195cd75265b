// Stand-in for NeoForge's AttachmentHolder: keeps data attachments in a map, creating defaults on first get.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        // This stub calls a plain supplier, while NeoForge passes the holder to its default-value
        // function.
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValueSupplier.get());
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }
}
