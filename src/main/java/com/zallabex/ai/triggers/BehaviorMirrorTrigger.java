package com.zallabex.ai.triggers;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.actions.BlockKeywordMatcher;
import com.zallabex.ai.dispatch.ActionDispatcher;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.presence.CompanionPresence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Observes the player's repetitive block-break activity and has the
 * companion join in.
 *
 * <p>Each {@link BlockEvent.BreakEvent} is classified with
 * {@link com.zallabex.ai.actions.BlockKeywordMatcher#reverseCategory}.
 * Consecutive breaks of the same category, with gaps no longer than
 * {@link #IDLE_BREAK_TICKS}, form a streak. Once a streak has lasted
 * {@link #STREAK_THRESHOLD_TICKS}, the nearby companion is dispatched a
 * {@code mine:<category>} action, subject to a per-category cooldown.
 */
public final class BehaviorMirrorTrigger {

    /** Sim-side ticks a same-category streak must have lasted before
     *  it fires. ~20s = 400 ticks. */
    private static final long STREAK_THRESHOLD_TICKS = 20 * 20;

    /** Sim-side ticks the same-category streak may idle (no matching
     *  block break) before it resets. ~2s = 40 ticks — covers brief
     *  pauses (inventory shuffle, look around) without conflating them
     *  with the end of the run. */
    private static final long IDLE_BREAK_TICKS = 2 * 20;

    /** Sim-side ticks after a fire that the same category is suppressed.
     *  ~30s = 600 ticks. */
    private static final long FIRE_COOLDOWN_TICKS = 30 * 20;

    /** Maximum player-to-companion distance (blocks) for a fire. */
    private static final double MAX_PARTNER_DISTANCE = 16.0;

    /**
     * One PlayerStreaks per player UUID, created on the first break and dropped on logout or
     * respawn.
     */
    private static final Map<UUID, PlayerStreaks> STREAKS = new HashMap<>();

    private BehaviorMirrorTrigger() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // The config is read on every break, so toggling it takes effect at once; stored streaks
        // are left as they are.
        if (!Config.BEHAVIOR_MIRROR_ENABLED.get()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        Block block = event.getState().getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // A block with no registry key cannot be categorised, so the break is ignored without
        // touching the streak.
        if (id == null) return;
        String category = BlockKeywordMatcher.reverseCategory(id);
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        // State is created even for an unrelated break, because that break still has to clear any
        // running streak.
        PlayerStreaks streaks = STREAKS.computeIfAbsent(uuid, k -> new PlayerStreaks());

        if (category == null) {
            // Unrelated break — reset any block-break streak so later
            // same-category breaks start a fresh run.
            streaks.breakStreak = null;
            return;
        }

        BlockBreakStreak streak = streaks.breakStreak;
        // A break extends the streak only when the category matches and the gap is at most 40
        // ticks. With a last break at 100, a break at 140 continues the run and one at 141
        // restarts it. startTick is kept, so the length counts from the first break.
        if (streak != null && category.equals(streak.category) && (now - streak.lastEventTick <= IDLE_BREAK_TICKS)) {
            streak.lastEventTick = now;
        } else {
            // A new category or a gap that is too long starts fresh, with start and last both set
            // to now.
            streaks.breakStreak = new BlockBreakStreak(category, now, now);
        }
        // Firing is checked only when a break happens, never on a timer. The streak fires on the
        // first qualifying break at or after the threshold.
        tryFire(player, streaks, now);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STREAKS.remove(event.getEntity().getUUID());
    }

    /** Forget a respawning player's streak state. */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        STREAKS.remove(event.getEntity().getUUID());
    }

    // ---------- trigger evaluation ----------

    private static void tryFire(ServerPlayer player, PlayerStreaks streaks, long now) {
        BlockBreakStreak streak = streaks.breakStreak;
        if (streak == null) return;
        // A streak that started at tick 1000 can first fire on a break at tick 1400.
        if (now - streak.startTick < STREAK_THRESHOLD_TICKS) return;
        Long lastFire = streaks.lastFireByCategory.get(streak.category);
        // The cooldown is per category. After a fire at 1400, the same category is blocked until
        // 2000. Early returns keep the streak, so steady breaking fires as soon as the block
        // lifts.
        if (lastFire != null && (now - lastFire < FIRE_COOLDOWN_TICKS)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        WhispersEntity whispers = findWhispersOf(player, level);
        // A companion that is absent or in another level blocks the fire but keeps the streak.
        if (whispers == null) return;
        if (player.distanceTo(whispers) > MAX_PARTNER_DISTANCE) {
            // Companion is too far to react anyway.
            return;
        }
        PendingAction pending = whispers.getPendingAction();
        // Only an unexpired pending action blocks. An expired one is treated as absent.
        if (pending != null && (now < pending.expiresAt())) {
            // Already has a pending action — skip so we don't queue
            // up stale actions behind a running one.
            return;
        }

        String action = "mine:" + streak.category;
        ZallaBex.LOGGER.info(
                "[BehaviorMirror] fire kind=mine category={} player={} streakTicks={}",
                streak.category, player.getGameProfile().getName(), now - streak.startTick);
        ActionDispatcher.dispatch(whispers, action);
        // The fire time is recorded and the streak is cleared, so the next fire needs both a new
        // 400-tick run and the 600-tick cooldown.
        streaks.lastFireByCategory.put(streak.category, now);
        streaks.breakStreak = null;
    }

    @Nullable
    private static WhispersEntity findWhispersOf(ServerPlayer player, ServerLevel level) {
        WhispersEntity w = CompanionPresence.of(player);
        // A companion found in a different level counts as none.
        return (w != null && w.level() == level) ? w : null;
    }

    // ---------- per-player streak state ----------

    private static final class PlayerStreaks {
        /**
         * Null means there is no active streak.
         */
        @Nullable BlockBreakStreak breakStreak;
        /** Category → tick of last fire. Kept separate so a player
         *  who alternates categories doesn't share cooldowns between them. */
        final Map<String, Long> lastFireByCategory = new HashMap<>();
    }

    private static final class BlockBreakStreak {
        final String category;
        final long startTick;
        /**
         * lastEventTick advances on each matching break and measures the idle gap. startTick never
         * moves.
         */
        long lastEventTick;

        BlockBreakStreak(String category, long startTick, long lastEventTick) {
            this.category = category;
            this.startTick = startTick;
            this.lastEventTick = lastEventTick;
        }
    }
}
