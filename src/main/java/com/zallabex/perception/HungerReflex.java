package com.zallabex.perception;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.presence.CompanionPresence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Reflex — toss food on hunger.
 *
 * <p>Lightest reflex: Whispers just throws her most nutritious food toward a hungry owner
 * when she's within reach and not busy. No relocation is queued.</p>
 *
 * <p>Cooldown kept server-side per player so a player who refuses to eat doesn't get
 * her throwing food every second.</p>
 */
public final class HungerReflex {

    /** Poll cadence — once per second of server time. */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /** Food level at or below which the reflex fires. */
    private static final int HUNGER_THRESHOLD = 6;
    /** Per-player cooldown so a peckish-but-not-hungry player doesn't get pelted with food. */
    private static final long REFLEX_COOLDOWN_TICKS = 20L * 60L;
    private static final double MAX_REFLEX_DISTANCE = 16.0;

    /** Not persisted; entries are cleared on logout. */
    private static final Map<UUID, Long> LAST_REFLEX = new HashMap<>();

    private HungerReflex() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!Config.HUNGER_REFLEX_ENABLED.get()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // The server tick count is the clock for both this poll and the cooldown, so the reflex
        // runs on ticks 0, 20, 40 and so on.
        if (now % CHECK_INTERVAL_TICKS != 0) return;

        for (var player : server.getPlayerList().getPlayers()) {
            tryFeed(player, now);
        }
    }

    private static void tryFeed(ServerPlayer player, long now) {
        if (player.isCreative() || player.isSpectator()) return;
        if (player.getFoodData().getFoodLevel() > HUNGER_THRESHOLD) return;

        var playerId = player.getUUID();
        Long lastFire = LAST_REFLEX.get(playerId);
        // The cooldown is 1200 ticks. Example: a toss at tick 2400 blocks further tosses until
        // tick 3600.
        if (lastFire != null && now - lastFire < REFLEX_COOLDOWN_TICKS) return;

        var level = player.serverLevel();
        var whispers = findWhispersOf(player, level);
        if (whispers == null) return;
        if (whispers.isOnActiveCommission()) return; // don't interrupt a working Whispers for a snack
        if (whispers.distanceTo(player) > MAX_REFLEX_DISTANCE) return;

        // A queued heal takes priority over a snack.
        PendingAction currentPending = whispers.getPendingAction();
        // Unlike HealReflex, this does not check expiresAt, so any HEAL she still holds blocks the
        // toss.
        if (currentPending != null && currentPending.verb() == ActionVerb.HEAL) return;

        MinecraftServer server = level.getServer();
        if (server == null) return;

        CompanionInventory inv = CompanionData.of(whispers).getInventory();
        int bestSlot = findBestFoodSlot(inv);
        if (bestSlot < 0) return;

        // simulate=false takes the item out for real, and the returned stack holds only the one
        // item that gets thrown.
        ItemStack food = inv.extractItem(bestSlot, 1, false);
        if (food.isEmpty()) return;
        // Persist the decrement right away so a thrown item isn't restored later.
        CompanionData.of(whispers).markInventoryDirty();

        throwFood(whispers, player, food);
        // The cooldown is stamped only after an actual throw. A check that fails earlier (no food,
        // too far, busy) retries on the next poll.
        LAST_REFLEX.put(playerId, now);

        ResourceLocation foodId = BuiltInRegistries.ITEM.getKey(food.getItem());
        String foodIdStr = foodId != null ? foodId.toString() : "minecraft:unknown";
        ZallaBex.LOGGER.info(
            "[HungerReflex] {} food={} hunger={} -> tossing food",
            player.getGameProfile().getName(),
            foodId != null ? foodId.getPath() : "unknown",
            player.getFoodData().getFoodLevel()
        );
        var log = new Models.EventLog();
        log.kind = "food_tossed";
        log.itemId = foodIdStr;
        // The event log is keyed by her owner's id, not by the fed player's UUID.
        Brain.postEventLog(whispers.ownerId(), log);
    }

    /**
     * Picks the highest-nutrition stack in slots 5..40, falling back to the offhand (slot 4)
     * ONLY if it strictly beats everything in the main pool.
     */
    private static int findBestFoodSlot(CompanionInventory inv) {
        int bestSlot = -1;
        int bestNutrition = -1;
        // Slots 5 through 40 are the main pool, 36 slots in all. Because the test is strict >,
        // ties keep the lowest slot. The result is -1 when no slot holds food.
        for (int slot = 5;
             slot < 41;
             slot++) {
            int n = nutritionOf(inv.getStackInSlot(slot));
            if (n > bestNutrition) {
                bestNutrition = n;
                bestSlot = slot;
            }
        }
        int offhandN = nutritionOf(inv.getStackInSlot(4));
        // The offhand, slot 4, wins only by strictly beating the main pool, so on a tie the
        // main-pool slot is thrown.
        if (offhandN > bestNutrition) bestSlot = 4;
        return bestSlot;
    }

    private static int nutritionOf(ItemStack stack) {
        // Empty and non-food stacks score -1, so food worth 0 nutrition still beats them.
        if (stack.isEmpty()) return -1;
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.nutrition() : -1;
    }

    /**
     * Spawns a fresh {@link ItemEntity} just below Whispers's eye level with a short arc toward
     * the player, with no pickup delay, and swings her main hand.
     */
    private static void throwFood(WhispersEntity whispers, ServerPlayer player, ItemStack food) {
        double dx = player.getX() - whispers.getX();
        double dz = player.getZ() - whispers.getZ();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Speed grows with distance and is capped at 0.5. Example: 5 blocks gives 0.3, while 10
        // blocks gives 0.6, which is capped to 0.5.
        double speed = Math.min(0.5, horizDist * 0.06);
        double vx = 0, vz = 0;
        // Within half a block it drops straight down. This also keeps the division away from a
        // near-zero distance.
        if (horizDist > 0.5) {
            vx = dx / horizDist * speed;
            vz = dz / horizDist * speed;
        }
        var drop = new ItemEntity(
            whispers.level(),
            whispers.getX(),
            whispers.getEyeY() - 0.3,
            whispers.getZ(),
            food
        );
        // The fixed 0.2 upward push gives the throw its arc.
        drop.setDeltaMovement(vx, 0.2, vz);
        drop.setNoPickUpDelay();
        whispers.level().addFreshEntity(drop);
        whispers.swing(InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing the entry on logout means a player who relogs can be fed on the next hungry
        // poll.
        LAST_REFLEX.remove(event.getEntity().getUUID());
    }

    @Nullable
    private static WhispersEntity findWhispersOf(ServerPlayer player, ServerLevel level) {
        WhispersEntity w = CompanionPresence.of(player);
        return (w != null && w.level() == level) ? w : null;
    }
}
