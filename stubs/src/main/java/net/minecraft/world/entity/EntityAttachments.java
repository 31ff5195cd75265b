// Stand-in for Minecraft's EntityAttachments: the attachment points of an entity size, rotated by yaw.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static EntityAttachments createDefault(float width, float height) {
        return builder().build(width, height);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = attachments.get(attachment);
        return index >= 0 && index < points.size() ? points.get(index).yRot(-yRot * (float) (Math.PI / 180.0)) : null;
    }

    // Indices past the defined points reuse the last one.
    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        // Minecraft's get throws IllegalStateException when no point has that index; this one
        // clamps like Minecraft's getClamped, so a negative index gives the first point.
        List<Vec3> points = attachments.get(attachment);
        int i = Math.max(0, Math.min(index, points.size() - 1));
        return points.get(i).yRot(-yRot * (float) (Math.PI / 180.0));
    }

    public static class Builder {
        private final Map<EntityAttachment, List<Vec3>> attachments = new EnumMap<>(EntityAttachment.class);

        public Builder attach(EntityAttachment attachment, float x, float y, float z) {
            attachments.computeIfAbsent(attachment, a -> new ArrayList<>()).add(new Vec3(x, y, z));
            return this;
        }

        public EntityAttachments build(float width, float height) {
            Map<EntityAttachment, List<Vec3>> map = new EnumMap<>(EntityAttachment.class);
            for (EntityAttachment a : EntityAttachment.values()) {
                List<Vec3> points = attachments.get(a);
                map.put(a, points == null ? List.of(a.createFallbackPoint(width, height)) : List.copyOf(points));
            }
            return new EntityAttachments(map);
        }
    }
}
