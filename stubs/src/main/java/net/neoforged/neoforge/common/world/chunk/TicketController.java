// Stand-in for NeoForge's TicketController: forces chunks per level and owner, keeping the tickets in a map.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public record TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
    // level -> controller id -> entity owner -> forced chunks
    private static final Map<ServerLevel, Map<ResourceLocation, Map<UUID, TicketSet>>> ENTITY_TICKETS = new WeakHashMap<>();

    /**
     * This stub only records the chunk in ENTITY_TICKETS. NeoForge's controller also adds a ticket
     * to the level's chunk source and saves it, so the chunk really stays loaded.
     */
    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<UUID, TicketSet> byOwner = ENTITY_TICKETS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(id, k -> new HashMap<>());
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        UUID uuid = owner.getUUID();
        if (add) {
            TicketSet set = byOwner.computeIfAbsent(uuid, u -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return select(set, ticking).add(chunk);
        }
        TicketSet set = byOwner.get(uuid);
        if (set == null) {
            return false;
        }
        boolean removed = select(set, ticking).remove(chunk);
        if (set.isEmpty()) {
            byOwner.remove(uuid);
        }
        return removed;
    }

    // The host's view (!chunks): controller id -> owner -> the chunks it forces in this level.
    public static Map<ResourceLocation, Map<UUID, LongSet>> forcedIn(ServerLevel level) {
        Map<ResourceLocation, Map<UUID, LongSet>> out = new java.util.TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        ENTITY_TICKETS.getOrDefault(level, Map.of()).forEach((controller, owners) -> owners.forEach((owner, set) -> {
            LongSet all = new LongOpenHashSet(set.ticking());
            all.addAll(set.nonTicking());
            out.computeIfAbsent(controller, k -> new HashMap<>()).put(owner, all);
        }));
        return out;
    }

    private static LongSet select(TicketSet set, boolean ticking) {
        return ticking ? set.ticking() : set.nonTicking();
    }
}
