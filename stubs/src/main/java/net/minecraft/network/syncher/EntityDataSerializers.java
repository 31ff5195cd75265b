// Stand-in for Minecraft's EntityDataSerializers: the value kinds synced entity data uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.Pose;

public class EntityDataSerializers {
    /**
     * Minecraft's serializers hold a stream codec; these empty ones only tag a value type.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Pose> POSE = new EntityDataSerializer<>() { };
}
