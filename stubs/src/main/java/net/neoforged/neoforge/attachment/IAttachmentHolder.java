// Stand-in for NeoForge's IAttachmentHolder: an object (chunk, entity, level) carrying typed data attachments.
package net.neoforged.neoforge.attachment;

import org.jetbrains.annotations.Nullable;

public interface IAttachmentHolder {
    <T> T getData(AttachmentType<T> type);

    @Nullable
    <T> T getExistingDataOrNull(AttachmentType<T> type);
}
