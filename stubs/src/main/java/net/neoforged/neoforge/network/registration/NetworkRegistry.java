// Stand-in for NeoForge's NetworkRegistry: every registered payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    static void register(PayloadRegistration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
    }

    @Nullable
    public static PayloadRegistration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static Map<ResourceLocation, PayloadRegistration<?>> all() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    public record PayloadRegistration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            boolean toClient,
            boolean toServer,
            String version) {
    }
}
