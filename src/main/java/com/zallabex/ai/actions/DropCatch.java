package com.zallabex.ai.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Catches items that spawn in a box around a cook's work spot while a window is open for her,
 * collecting matching stacks into a list instead of letting them enter the world.
 */
public final class DropCatch {
    // One open window: which level and box to watch, what to take, and where it goes.
    private record Open(Level level, AABB box, Predicate<ItemStack> wanted, List<ItemStack> into) {
    }

    /** Open windows, keyed by the cook's id. */
    private static final Map<UUID, Open> OPEN = new HashMap<>();

    private DropCatch() {
    }

    /** Opens a window for the cook; matching drops in the box are added to {@code into}. */
    static void open(Entity cook, Level level, AABB box, Predicate<ItemStack> wanted, List<ItemStack> into) {
        // One window per cook; opening again replaces her earlier window.
        OPEN.put(cook.getUUID(), new Open(level, box, wanted, into));
    }

    public static void close(Entity cook) {
        OPEN.remove(cook.getUUID());
    }

    /** Closes every open window. */
    static void closeAll() {
        OPEN.clear();
    }

    /** Catches newly spawned item entities that land inside an open window. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Entities reloaded with chunks are not new drops and are never caught.
        // Windows only ever watch server levels, so client-side joins never touch the map.
        if (event.getLevel().isClientSide() || OPEN.isEmpty() || event.loadedFromDisk()) {
            return;
        }
        if (!(event.getEntity() instanceof ItemEntity drop)) {
            return;
        }
        // The nearest open window wins when two overlap.
        Open best = null;
        double bestDist = Double.MAX_VALUE;
        for (Open o : OPEN.values()) {
            // The level must be the same instance, the drop must be inside the box, and the stack
            // must be wanted.
            if (event.getLevel() == o.level && o.box.contains(drop.position()) && o.wanted.test(drop.getItem())) {
                // Squared distance to the box centre is enough to compare which window is nearest.
                double d = o.box.getCenter().distanceToSqr(drop.position());
                if (d < bestDist) {
                    bestDist = d;
                    best = o;
                }
            }
        }
        if (best == null) {
            return;
        }
        // A copy is kept and the join is cancelled, so the item never enters the world.
        best.into.add(drop.getItem().copy());
        event.setCanceled(true);
    }
}
