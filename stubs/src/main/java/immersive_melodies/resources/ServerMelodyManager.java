// Stand-in for Immersive Melodies' ServerMelodyManager: the server's melodies (datapack and custom), kept per running server.
package immersive_melodies.resources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class ServerMelodyManager {
    // Custom melodies belong to the world of the server that runs; the stand-in ships no datapack melodies.
    private static final Map<MinecraftServer, CustomServerMelodiesIndex> WORLDS = new WeakHashMap<>();
    private static final Map<ResourceLocation, MelodyLoader.LazyMelody> DATAPACK = new LinkedHashMap<>();

    private ServerMelodyManager() {
    }

    public static CustomServerMelodiesIndex getIndex() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        synchronized (WORLDS) {
            return WORLDS.computeIfAbsent(server, s -> new CustomServerMelodiesIndex());
        }
    }

    public static Map<ResourceLocation, MelodyLoader.LazyMelody> getDatapackMelodies() {
        return DATAPACK;
    }

    public static void registerMelody(ResourceLocation id, Melody melody) {
        CustomServerMelodiesIndex index = getIndex();
        index.melodies.put(id, melody);
        index.descriptors.put(id, new MelodyDescriptor(melody.getName()));
    }

    public static void deleteMelody(ResourceLocation id) {
        CustomServerMelodiesIndex index = getIndex();
        index.melodies.remove(id);
        index.descriptors.remove(id);
    }

    @Nullable
    public static Melody getMelody(ResourceLocation id) {
        Melody custom = getIndex().melodies.get(id);
        if (custom != null) return custom;
        MelodyLoader.LazyMelody lazy = DATAPACK.get(id);
        return lazy == null ? null : lazy.get();
    }

    public static final class CustomServerMelodiesIndex {
        private final Map<ResourceLocation, Melody> melodies = new LinkedHashMap<>();
        private final Map<ResourceLocation, MelodyDescriptor> descriptors = new LinkedHashMap<>();

        public Map<ResourceLocation, MelodyDescriptor> getMelodies() {
            return descriptors;
        }
    }
}
