package com.zallabex.perception;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.AimSnapshot;
import com.zallabex.ai.AwayChatClock;
import com.zallabex.ai.GoalPursuit;
import com.zallabex.ai.OwnTimeClock;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.actions.CookGoal;
import com.zallabex.ai.dispatch.ActionDispatcher;
import com.zallabex.ai.triggers.FlowerGiftTrigger;
import com.zallabex.ai.triggers.HostileApproachTrigger;
import com.zallabex.ai.triggers.JukeboxTrigger;
import com.zallabex.ai.triggers.LootNearbyTrigger;
import com.zallabex.ai.triggers.MusicMomentTrigger;
import com.zallabex.ai.triggers.ProactiveTrigger;
import com.zallabex.ai.triggers.QuietMomentTrigger;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionOps;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.feeding.FeedHandler;
import com.zallabex.interaction.BonkListener;
import com.zallabex.interaction.GestureInvites;
import com.zallabex.interaction.GestureRequests;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Periodic environment sampler. Ticks every second, compares the sampled
 * world to cached state, and sends a chat request on meaningful changes.
 *
 * Triggers:
 * · biome crossing (with a dwell gate to kill flicker)
 * · day/night flip at the day-time boundary
 * · player health dropping below critical
 *
 * Per-trigger cooldowns stop spam along biome borders.
 */
public final class WorldEventListener {

    private WorldEventListener() {}

    // ---- cadence ---------------------------------------------------------

    /** Sample once per second. */
    private static final int SAMPLE_INTERVAL_TICKS = 20;

    /** Per-trigger cooldown floors. The GLOBAL cooldown (Config.PROACTIVE_COOLDOWN_SECONDS)
     *  still applies so a flurry of triggers can't stack into one chat burst. */
    private static final long BIOME_COOLDOWN_TICKS    = 20L * 60L; // 60s
    private static final long DAY_NIGHT_COOLDOWN_TICKS = 20L * 60L; // 60s
    private static final long LOW_HP_COOLDOWN_TICKS   = 20L * 30L; // 30s

    // ---- biome / day-night trigger tuning -------------------------------
    // Probability she comments when the player crosses into a new biome (even briefly).
    private static final float BIOME_FIRE_CHANCE = 0.35f;
    // Returning to the previous biome within this window isn't announced.
    private static final long BIOME_BOUNCE_WINDOW_TICKS = 20L * 60L * 5L; // 5min
    // Time inside the new biome before a crossing becomes eligible to announce.
    private static final long BIOME_DWELL_TICKS = 20L * 10L; // 10s

    /**
     * Must stay declared above AWAY_CHAT. Static initializers run in textual order, and AWAY_CHAT
     * is built from this instance, so moving this field below it would hand AwayChatClock a null
     * Random.
     */
    private static final Random RANDOM = new Random();

    // Circuit breaker: if we're awaiting a reply past this age, clear and allow a new fire.
    private static final long AWAIT_TIMEOUT_TICKS = 15L * 20L;

    // Grace window for external chat: if an external call landed this
    // recently, she's just talked to the player and shouldn't interrupt
    // with a proactive line. Emergency triggers
    // (canFire(emergency=true)) bypass this so critical-HP can still fire.
    private static final long CHAT_GRACE_TICKS = 40L; // 2s
    // Player health at or below this (3 hearts) counts as critical.
    private static final int LOW_HP_THRESHOLD = 6;

    // 12000 ticks into the day-cycle is when MC flips to night. We key on
    // dayTime % 24000 rather than game time so /time set still behaves.
    private static final long NIGHT_START_TICK_OF_DAY = 12_000L;

    private static final Map<UUID, PlayerState> STATE = new HashMap<>();

    // Per-player quiet mode — suppresses proactive lines.
    private static final Set<UUID> QUIET_MODE = new HashSet<>();

    // Activity triggers, checked in order by evaluate(); the first one that
    // fires and passes the gates wins.
    private static final List<ProactiveTrigger> PROACTIVE_TRIGGERS = List.of(
            new HostileApproachTrigger(),
            new LootNearbyTrigger(),
            new FlowerGiftTrigger(),
            new JukeboxTrigger(),
            new MusicMomentTrigger(),
            new QuietMomentTrigger());

    /** Toggles quiet mode for owner. Returns true if quiet mode now active. */
    public static boolean toggleQuietMode(UUID ownerId) {
        // Returns the new state: false when quiet mode was just turned off.
        if (QUIET_MODE.contains(ownerId)) {
            QUIET_MODE.remove(ownerId);
            return false;
        }
        QUIET_MODE.add(ownerId);
        return true;
    }

    public static boolean isQuietMode(UUID ownerId) {
        return QUIET_MODE.contains(ownerId);
    }

    // ---- chattiness: per-owner session override of the default level ----

    /** Effective chattiness level for an owner: session override, else default. */
    public static int chattiness(UUID owner) {
        PlayerState state = STATE.get(owner);
        // chatty <= 0 means no override. setChattiness(owner, 0) therefore reverts to
        // Config.CHATTINESS_LEVEL. The override lives in PlayerState, so logout, respawn and an
        // absent companion also drop it.
        return state != null && state.chatty > 0
                ? state.chatty
                : Config.CHATTINESS_LEVEL.get();
    }

    public static void setChattiness(UUID owner, int level) {
        // Creating the state here leaves lastBiome null, so the next evaluate only baselines.
        STATE.computeIfAbsent(owner, o -> new PlayerState()).chatty = level;
    }

    /** Cooldown multiplier for the owner's effective chattiness level. */
    private static double chattyFactor(PlayerState st) {
        // Same fallback rule as chattiness(): a null state or chatty <= 0 uses the configured
        // level.
        return Config.chattinessCooldownFactor(
                st != null && st.chatty > 0 ? st.chatty : Config.CHATTINESS_LEVEL.get());
    }

    /**
     * External chat just landed. Mark the grace window and set awaitingReply
     * so the canFire gate won't stack automatic fires behind it.
     */
    public static void markExternalChatSent(UUID ownerId, long now) {
        PlayerState st = STATE.computeIfAbsent(ownerId, o -> new PlayerState());
        st.lastExternalChatTick = now;
        st.awaitingReply = true;
        st.awaitingSince = now;
        // She just spoke — re-arm her own-time clock.
        GoalPursuit.arm(ownerId, now);
        // And restart the away-chat pause too.
        AWAY_CHAT.noteSpoke(ownerId, now);
    }

    /** Clears the awaiting-reply flag. */
    public static void clearExternalChat(UUID ownerId) {
        PlayerState st = STATE.get(ownerId);
        if (st != null) st.awaitingReply = false;
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (!Config.PROACTIVE_DIALOG_ENABLED.get()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // getTickCount counts server ticks, so the body runs once every 20 ticks, about once a
        // second.
        if (now % SAMPLE_INTERVAL_TICKS != 0L) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tickOwner(server, player.getUUID(), player, now);
        }
        // Owners without a real player are ticked through the proxy player Brain delivers to.
        for (UUID fake : Brain.fakeOwners()) {
            ServerPlayer proxy = Brain.deliverTo(fake);
            if (proxy != null) {
                tickOwner(server, fake, proxy, now);
            }
        }
    }

    /**
     * The proactive-dialog tick for one owner. A companion in the owner's
     * level gets the full world-event evaluation; otherwise the owner's state
     * is dropped and only the away chat runs.
     */
    private static void tickOwner(MinecraftServer server, UUID ownerId, ServerPlayer player, long now) {
        WhispersEntity whispers = CompanionPresence.findFor(server, ownerId);
        // Levels are compared by identity. A companion in another dimension is treated as absent.
        if (whispers == null || whispers.level() != player.serverLevel()) {
            // Runs every sample while she is absent, so the whole state is dropped each second.
            // That includes the chattiness override and proactiveGeneration. The next evaluate
            // starts from a null lastBiome and only baselines.
            forgetPlayer(ownerId); // body's gone — next arrival re-baselines cleanly
            // Null makes evaluateAway look the body up itself, since she may still exist in
            // another level.
            evaluateAway(ownerId, player, null, now);
            return;
        }
        evaluate(ownerId, player, whispers, now);
    }

    /** Wipe all per-player proactive state on logout so rejoin starts clean. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // forgetPlayer leaves QUIET_MODE untouched, so quiet mode survives logout and respawn
        // until the server restarts.
        forgetPlayer(event.getEntity().getUUID());
    }

    private static void forgetPlayer(UUID playerId) {
        STATE.remove(playerId);
        GoalPursuit.forget(playerId);
        for (ProactiveTrigger trigger : PROACTIVE_TRIGGERS) {
            trigger.forget(playerId);
        }
    }

    /** Forget state on respawn so cooldowns reset (new location, new context). */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            forgetPlayer(sp.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Static maps outlive one server in the same JVM, for example when a singleplayer world is
        // reopened. Everything session-bound is cleared before the first tick.
        STATE.clear();
        QUIET_MODE.clear();
        // Session-bound trigger state.
        FlowerGiftTrigger.resetSession();
        JukeboxTrigger.resetSession();
        GoalPursuit.reset();
        CookGoal.resetSession();
        AWAY_CHAT.reset();
        CompanionChunkLoader.reset();
        // Other session-bound state.
        BonkListener.reset();
        GestureRequests.reset();
        GestureInvites.reset();
        FeedHandler.reset();
        AimSnapshot.reset();
    }

    // ---- evaluation ------------------------------------------------------

    private static void evaluate(UUID ownerId, ServerPlayer player,
                                 WhispersEntity whispers, long now) {
        PlayerState st = STATE.computeIfAbsent(ownerId, id -> new PlayerState());

        // The player just went to bed: send her to sleep too, unless she is
        // on a commission or defending / healing.
        boolean playerSleeping = player.isSleeping();
        // Rising edge only: the player was awake on the previous sample and is asleep now. Staying
        // in bed does not re-dispatch.
        if (playerSleeping && !st.lastPlayerSleeping && !whispers.isOnActiveCommission()) {
            PendingAction current = whispers.getPendingAction();
            boolean canSleep = current == null
                    || (current.verb() != ActionVerb.DEFEND && current.verb() != ActionVerb.HEAL);
            if (canSleep) {
                long gameTime = whispers.level().getGameTime();
                whispers.setPendingAction(PendingAction.of(ActionVerb.SLEEP, null, gameTime, 18_000));
                ZallaBex.LOGGER.info("[Sleep] auto-dispatched — player went to bed");
                // Replies still in flight are now stale.
                st.proactiveGeneration++;
            }
        }
        // Recorded before any of the early returns below. That way the rising edge at the sleep
        // check still sees the true previous state on ticks that bail out for a commission, quiet
        // mode or stay-put.
        st.lastPlayerSleeping = playerSleeping;
        // Out on a commission she only chats from afar.
        if (whispers.isOnActiveCommission()) {
            evaluateAway(ownerId, player, whispers, now);
            return;
        }

        // Quiet mode suppresses passive triggers only
        if (QUIET_MODE.contains(ownerId)) return;
        // A companion the player has told to stay put doesn't react to the world either.
        if (CompanionData.of(whispers).getFollowMode() == CompanionData.FollowMode.STAYING) return;

        // Sample everything the request will need.
        Models.Environment env = EnvironmentSampler.sample(player.level(), player, whispers);

        String biome   = env.biome;
        // Example: dayTime 36500 → 36500 % 24000 = 12500, which is at or past 12000, so NIGHT.
        long   phaseOfDay = player.level().getDayTime() % 24_000L;
        DayPhase phase = phaseOfDay < NIGHT_START_TICK_OF_DAY ? DayPhase.DAY : DayPhase.NIGHT;
        int hp = env.playerHealth;
        // Example: hp 6 is critical, hp 7 is not.
        boolean criticalHp = hp <= LOW_HP_THRESHOLD;

        // Seed state on first observation — no trigger fires, we're just establishing
        // a baseline so we don't announce "you just walked into X" on spawn.
        if (st.lastBiome == null) {
            st.lastBiome     = biome;
            st.lastPhase     = phase;
            st.lastCriticalHp = criticalHp;
            return;
        }

        // A biome or day/night change re-arms her own-time clock.
        if (!biome.equals(st.lastBiome) || phase != st.lastPhase) {
            GoalPursuit.arm(ownerId, now);
        }

        // Her own-time clock goes before the other triggers.
        OwnTimeClock.Wake wake = GoalPursuit.tick(ownerId, whispers, now,
                canSendOwnTime(st, player, whispers, now));
        if (wake != null) {
            // A free moment first sends her back to a shelved errand, if any.
            if ("free_moment".equals(wake.triggerType())
                    && CompanionOps.returnToShelvedErrand(whispers)) {
                return;
            }
            fireOwnTime(st, player, whispers, env, now, wake, false);
            // Returning here skips step 1 and the phase update, so lastBiome and lastPhase keep
            // their old values. The change is still seen on a later sample, and GoalPursuit.arm
            // runs again then.
            return; // never stack triggers in one tick
        }

        // Busy-with-ambient gating (biome / day-night):
        //   DEFEND / HEAL → silent: combat owns her voice.
        //   anything else → the line goes out through fireChitchatWhileBusy.
        PendingAction ambientPending = whispers.getPendingAction();
        // A pending action past expiresAt counts as idle, so its verb no longer silences or
        // reroutes lines.
        boolean ambientBusy = ambientPending != null && now < ambientPending.expiresAt();
        ActionVerb ambientBusyVerb = ambientBusy ? ambientPending.verb() : null;
        boolean ambientSilenced = ambientBusy
                && (ambientBusyVerb == ActionVerb.DEFEND || ambientBusyVerb == ActionVerb.HEAL);

        // 1) Biome crossing — roll the chance and arm the dwell gate; quick
        //    bounces back to the previous biome are skipped.
        if (!biome.equals(st.lastBiome)) {
            String prev = st.lastBiome;
            st.lastBiome = biome;

            // Did we just come back from a different biome (1-hop bounce)? If
            // the new biome matches the biome we were in before `prev`, this
            // is a recent bounce — suppress the fire. A genuine return trip
            // (walk out, wander, come back) lands outside the 5min window and
            // still fires.
            boolean bouncingBack = biome.equals(st.prevBiome)
                    && (now - st.lastBiomeCrossTick) < BIOME_BOUNCE_WINDOW_TICKS;

            st.prevBiome = prev;
            st.lastBiomeCrossTick = now;

            // Roll the per-crossing dice and arm the dwell gate. Step 2 fires
            // the prompt only if the player stays in `biome` for BIOME_DWELL_TICKS.
            // Skipped while defending / healing and on bounces back to the
            // previous biome.
            if (bouncingBack || ambientSilenced || RANDOM.nextFloat() >= BIOME_FIRE_CHANCE) {
                st.pendingBiomeContent = null;
            } else {
                st.pendingBiomeContent = "Walked from " + prev + " into " + biome;
                st.biomeDwellStart = now;
            }
        }

        // 2) Pending biome crossing — fire once the player has dwelled in the
        //    new biome for BIOME_DWELL_TICKS.
        if (st.pendingBiomeContent != null
                && biome.equals(st.lastBiome)
                && (now - st.biomeDwellStart) >= BIOME_DWELL_TICKS
                && canFire(st, now, st.lastBiomeFire, BIOME_COOLDOWN_TICKS, /*emergency=*/false)) {
            String content = st.pendingBiomeContent;
            st.pendingBiomeContent = null;
            // Stamps are set before the request. A failed POST still consumes both the per-trigger
            // and the global cooldown.
            st.lastBiomeFire = now;
            st.lastAnyFire   = now;
            if (ambientBusy) {
                fireChitchatWhileBusy(st, player, whispers, env, now, content,
                        formatCurrentTask(ambientPending));
            } else {
                fire(st, player, whispers, env, now, "location_change", content);
            }
            // This one-fire-per-tick return also skips the day/night and health bookkeeping. Those
            // changes are picked up on the next sample.
            return;
        }

        // 2d) Day/night flip — skipped while silenced, 60s cooldown.
        if (phase != st.lastPhase) {
            DayPhase prev = st.lastPhase;
            // The flip is consumed even when the gates below refuse it. A blocked day/night line
            // is not retried on later samples.
            st.lastPhase = phase;
            if (!ambientSilenced && canFire(st, now, st.lastDayNightFire, DAY_NIGHT_COOLDOWN_TICKS, false)) {
                st.lastDayNightFire = now;
                st.lastAnyFire      = now;
                String content = prev == DayPhase.DAY ? "Night fell" : "Dawn broke";
                if (ambientBusy) {
                    fireChitchatWhileBusy(st, player, whispers, env, now, content,
                            formatCurrentTask(ambientPending));
                } else {
                    fire(st, player, whispers, env, now, "location_change", content);
                }
                return;
            }
        }

        // 2e) Critical health — an emergency, so it skips the chat grace and
        //     the global cooldown. Not in creative.
        if (criticalHp && !st.lastCriticalHp && !player.isCreative()) {
            // The edge is latched even when canFire refuses, so a blocked alert does not repeat.
            // It can fire again only after health rises above LOW_HP_THRESHOLD and drops back. In
            // creative the latch is never set, so leaving creative while already critical fires on
            // the next sample.
            st.lastCriticalHp = true;
            if (canFire(st, now, st.lastLowHpFire, LOW_HP_COOLDOWN_TICKS, /*emergency=*/true)) {
                st.lastLowHpFire = now;
                st.lastAnyFire   = now;
                fire(st, player, whispers, env, now, "passive_observation",
                        "Player health critical: " + hp + "/" + env.playerMaxHealth);
                return;
            }
        } else if (!criticalHp && st.lastCriticalHp) {
            st.lastCriticalHp = false;
        }

        // 3) Activity triggers — the first one that fires and passes the gates
        //    wins. While she is busy, non-emergency lines go out as chitchat.
        PendingAction pendingForTrigger = whispers.getPendingAction();
        boolean busyForTrigger = pendingForTrigger != null
                && now < pendingForTrigger.expiresAt();
        ActionVerb busyVerbForTrigger = busyForTrigger ? pendingForTrigger.verb() : null;
        for (ProactiveTrigger trigger : PROACTIVE_TRIGGERS) {
            // Triggers after the winner are not polled this tick. A trigger refused by the busy or
            // global gates lets the loop try the next one.
            ProactiveTrigger.Fire ready = trigger.shouldFire(player, whispers, env, now);
            if (ready == null) continue;

            // Defending / healing owns her voice.
            boolean routeChitchat = false;
            if (busyForTrigger) {
                if (busyVerbForTrigger == ActionVerb.DEFEND || busyVerbForTrigger == ActionVerb.HEAL) {
                    // Skips even emergency fires, such as a hostile approach, while she defends or
                    // heals.
                    continue;
                }
                if (!ready.isEmergency()) routeChitchat = true;
            }

            // Activity triggers only pass the global gate. Any per-trigger spacing is up to the
            // trigger itself.
            if (!canFireGlobal(st, now, ready.isEmergency())) continue;

            st.lastAnyFire = now;
            // The flower is picked before the request goes out and regardless of chitchat routing,
            // so it happens even if the request later fails.
            if ("flower_gift".equals(ready.triggerType())) {
                FlowerGiftTrigger.executePickFlower(ownerId, player.serverLevel(), whispers);
            }
            if (routeChitchat) {
                fireChitchatWhileBusy(st, player, whispers, env, now,
                        ready.userContent(), formatCurrentTask(pendingForTrigger));
            } else {
                fireProactive(st, player, whispers, env, now, ready);
            }
            break;
        }
    }

    // ---- own time --------------------------------------------------------

    /** Own-time gate: no reply pending, not thinking, past the chat grace, player awake. */
    private static boolean canSendOwnTime(PlayerState st, ServerPlayer player,
                                          WhispersEntity whispers, long now) {
        // Own time ignores lastAnyFire and every per-trigger cooldown. Only in-flight, thinking,
        // grace and sleep gate it.
        if (st.awaitingReply) {
            if (now - st.awaitingSince < AWAIT_TIMEOUT_TICKS) return false;
            st.awaitingReply = false;
        }
        if (whispers.isThinking()) return false;
        return now - st.lastExternalChatTick >= CHAT_GRACE_TICKS && !player.isSleeping();
    }

    private static void fireOwnTime(PlayerState st, ServerPlayer player, WhispersEntity whispers,
                                    Models.Environment env, long now, OwnTimeClock.Wake wake,
                                    boolean fromCommand) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = wake.triggerType();
        req.finishedTask = wake.finishedTask();
        // Only the manual command sets forceOffer. Clock wakes never do.
        req.forceOffer = fromCommand;
        req.targetName = "Whispers";
        req.environment = env;
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[OwnTime] {} after={}", wake.triggerType(), wake.finishedTask());

        // Set before the request so the next sample cannot stack a second fire. Both callbacks
        // clear it.
        st.awaitingReply = true;
        st.awaitingSince = now;
        int gen = st.proactiveGeneration;
        UUID ownerId = whispers.ownerId();

        Brain.chatWithThinking(ownerId, null, server, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            // A generation bumped by the sleep dispatch since the request went out marks the reply
            // as stale.
            if (st.proactiveGeneration != gen) {
                ZallaBex.LOGGER.info("[OwnTime] {} dropped — stale after sleep", wake.triggerType());
                return;
            }
            if (ai == null) return;
            if (ai.text != null && !ai.text.isEmpty()) {
                // The global cooldown starts only when a spoken line arrives. An action-only reply
                // leaves lastAnyFire untouched.
                st.lastAnyFire = server.getTickCount();
                ReplyDispatcher.dispatch(player, whispers, ai);
            } else {
                // No line: run the action directly and tell the clock whether it was a task.
                ActionDispatcher.dispatch(whispers, ai.action);
                // Reached only on the no-text branch. A spoken reply never reports back to
                // GoalPursuit here.
                GoalPursuit.noteReply(ownerId, server.getTickCount(), GoalPursuit.isTask(ai.action));
                if (fromCommand && !GoalPursuit.isTask(ai.action)) {
                    player.sendSystemMessage(Component.literal(
                            "[goal] Nothing came of it: no goal to offer her, or she let it pass."));
                }
            }
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[OwnTime] {} POST failed: {}", wake.triggerType(), err.getMessage());
        });
    }

    /** Fires her own-time moment now. Returns null on success, else why it didn't fire. */
    @Nullable
    public static String fireOwnTimeNow(ServerPlayer player, WhispersEntity whispers) {
        MinecraftServer server = player.getServer();
        if (server == null) return "no server";
        String blocked = ownTimeBlocker(player, whispers);
        if (blocked != null) return blocked;
        String doing = GoalPursuit.currentTask(whispers);
        if (doing != null) return "she is busy (" + doing + ")";

        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        long now = server.getTickCount();
        // May clear a timed-out awaitingReply as a side effect before the shelved-errand check
        // runs.
        if (!canSendOwnTime(st, player, whispers, now)) return "a reply of hers is on its way";
        // Going back to a shelved errand counts as an outcome, so a message is returned even
        // though no line was requested.
        if (CompanionOps.returnToShelvedErrand(whispers)) {
            return "she went back to the errand she was called away from";
        }
        Models.Environment env = EnvironmentSampler.sample(player.level(), player, whispers);
        fireOwnTime(st, player, whispers, env, now, new OwnTimeClock.Wake("free_moment", null), true);
        return null;
    }

    /** Explains why her own-time moment isn't firing, or null. */
    @Nullable
    public static String whyNoOwnTime(ServerPlayer player, WhispersEntity whispers) {
        MinecraftServer server = player.getServer();
        if (server == null) return "no server";
        String blocked = ownTimeBlocker(player, whispers);
        if (blocked != null) return blocked;

        PlayerState st = STATE.get(whispers.ownerId());
        long now = server.getTickCount();
        // Read-only copy of canSendOwnTime's await check. A timed-out flag is treated as clear but
        // left set, and the chat grace is not consulted.
        if (!whispers.isThinking()
                && (st == null || !st.awaitingReply || now - st.awaitingSince >= AWAIT_TIMEOUT_TICKS)) {
            return GoalPursuit.whyNot(whispers.ownerId(), whispers, now);
        }
        return "a reply of hers is on its way";
    }

    @Nullable
    private static String ownTimeBlocker(ServerPlayer player, WhispersEntity whispers) {
        MinecraftServer server = player.getServer();
        if (!Config.PROACTIVE_DIALOG_ENABLED.get()) return "proactive dialog is turned off in the config";
        if (whispers.isOnActiveCommission()) return "she is away on a commission";
        if (QUIET_MODE.contains(whispers.ownerId())) return "quiet mode is on";
        if (server != null
                && CompanionData.of(whispers).getFollowMode() == CompanionData.FollowMode.STAYING) {
            return "she was told to stay put";
        }
        if (player.isSleeping()) return "you are asleep";
        return null;
    }

    /** Fires a proactive trigger right away, skipping the gates. */
    public static void fireNow(ServerPlayer player, WhispersEntity whispers, ProactiveTrigger.Fire ready) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        Models.Environment env = EnvironmentSampler.sample(player.level(), player, whispers);
        // Stamping lastAnyFire here makes the automatic triggers wait out the global cooldown
        // after a forced fire. fireProactive also sets awaitingReply.
        st.lastAnyFire = server.getTickCount();
        fireProactive(st, player, whispers, env, server.getTickCount(), ready);
    }

    /** Short description of her current task for busy chitchat. */
    private static String formatCurrentTask(@Nullable PendingAction pending) {
        // Null or unlisted verbs read as "working".
        if (pending == null) return "working";
        ActionVerb verb = pending.verb();
        String param = pending.param();
        boolean hasParam = param != null && !param.isBlank();
        switch (verb) {
            case MINE:
                return hasParam ? "mining " + param : "mining";
            case PICKUP:
                return "picking up loot";
            case HANDOVER:
                return hasParam ? "handing over " + param : "handing over an item";
            case LEAD_HOME:
                return "leading you home";
            case SLEEP:
                return "resting in bed";
            case FISH:
                return "fishing";
            case FARM:
                return hasParam ? "farming " + param : "farming";
            default:
                return "working";
        }
    }

    // ---- gates -----------------------------------------------------------

    private static boolean canFireGlobal(PlayerState st, long now, boolean emergency) {
        // The in-flight check applies to emergencies too. Only the chat grace and the global
        // cooldown are waived for them.
        if (st.awaitingReply) {
            if (now - st.awaitingSince < AWAIT_TIMEOUT_TICKS) return false;
            st.awaitingReply = false;
        }
        if (!emergency && now - st.lastExternalChatTick < CHAT_GRACE_TICKS) return false;
        if (!emergency) {
            // Example: PROACTIVE_COOLDOWN_SECONDS=30 with a factor of 0.5 gives 30 × 20 × 0.5 =
            // 300 ticks. The cast truncates any fraction of a tick.
            long globalCooldownTicks = (long) (Config.PROACTIVE_COOLDOWN_SECONDS.get() * 20L
                    * chattyFactor(st));
            if (now - st.lastAnyFire < globalCooldownTicks) return false;
        }
        return true;
    }

    private static boolean canFire(PlayerState st, long now, long perTriggerLastFire,
                                   long perTriggerCooldown, boolean emergency) {
        // Same in-flight rule as canFireGlobal. A flag older than AWAIT_TIMEOUT_TICKS is cleared
        // here as a side effect, even if a later check refuses.
        if (st.awaitingReply) {
            if (now - st.awaitingSince < AWAIT_TIMEOUT_TICKS) return false;
            st.awaitingReply = false;
        }
        if (!emergency && now - st.lastExternalChatTick < CHAT_GRACE_TICKS) return false;
        // Unlike the global cooldown, the per-trigger floor also holds back emergencies. Example:
        // critical HP at most once per 30s.
        if (now - perTriggerLastFire < perTriggerCooldown) return false;
        long globalCooldownTicks = (long) (Config.PROACTIVE_COOLDOWN_SECONDS.get() * 20L
                * chattyFactor(st));
        if (!emergency && now - st.lastAnyFire < globalCooldownTicks) return false;
        return true;
    }

    // ---- proactive requests ----------------------------------------------

    private static void fireChitchatWhileBusy(PlayerState st, ServerPlayer player, WhispersEntity whispers,
                                              Models.Environment env, long now, String observation,
                                              String currentTask) {
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "proactive_chitchat_while_busy";
        req.userContent = observation;
        req.currentTask = currentTask;
        req.targetName = "Whispers";
        req.environment = env;
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        MinecraftServer server = player.getServer();
        // The sampling above has already run. A null server still sends no request and leaves
        // awaitingReply untouched.
        if (server == null) return;
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Chitchat·Busy] task='{}' for {} -> {}",
                currentTask, Brain.ownerName(whispers.ownerId()), observation);

        st.awaitingReply = true;
        st.awaitingSince = now;
        int gen = st.proactiveGeneration;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            if (st.proactiveGeneration != gen) {
                ZallaBex.LOGGER.info("[Chitchat·Busy] dropped — stale after sleep");
                return;
            }
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Chitchat·Busy] POST failed: {}", err.getMessage());
        });
    }

    private static void fireProactive(PlayerState st, ServerPlayer player, WhispersEntity whispers,
                                      Models.Environment env, long now, ProactiveTrigger.Fire ready) {
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = ready.triggerType();
        req.userContent = ready.userContent();
        req.actionHint = ready.actionHint();
        req.targetName = "Whispers";
        req.environment = env;
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        MinecraftServer server = player.getServer();
        if (server == null) return;
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Proactive] {} hint='{}' for {} -> {}",
                ready.triggerType(), ready.actionHint(), Brain.ownerName(whispers.ownerId()),
                ready.userContent());

        st.awaitingReply = true;
        st.awaitingSince = now;
        int gen = st.proactiveGeneration;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            if (st.proactiveGeneration != gen) {
                ZallaBex.LOGGER.info("[Proactive] {} dropped — stale after sleep", ready.triggerType());
                return;
            }
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Proactive] {} POST failed: {}", ready.triggerType(), err.getMessage());
        });
    }

    private static void fire(PlayerState st, ServerPlayer player, WhispersEntity whispers,
                             Models.Environment env, long now, String triggerType, String userContent) {
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = triggerType;
        req.userContent = userContent;
        req.targetName = "Whispers";
        req.environment = env;
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        MinecraftServer server = player.getServer();
        if (server == null) return;
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Proactive] {} for {} -> {}",
                triggerType, Brain.ownerName(whispers.ownerId()), userContent);

        st.awaitingReply = true;
        st.awaitingSince = now;
        int gen = st.proactiveGeneration;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            if (st.proactiveGeneration != gen) {
                ZallaBex.LOGGER.info("[Proactive] {} dropped — stale after sleep", triggerType);
                return;
            }
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Proactive] {} POST failed: {}", triggerType, err.getMessage());
        });
    }

    // ---- away chat drip --------------------------------------------------

    /** Paces the away chat per owner. */
    private static final AwayChatClock AWAY_CHAT = new AwayChatClock(RANDOM);

    /**
     * Away-chat drip: while a commission is active, she chats in the player's
     * chat from wherever she is, paced by {@link AwayChatClock}.
     */
    private static void evaluateAway(UUID ownerId, ServerPlayer player,
                                     @Nullable WhispersEntity whispers, long now) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        CompanionData data = CompanionData.of(server, ownerId);
        if (!data.hasCommission() || !data.isCommissionActive()) return;
        if (QUIET_MODE.contains(ownerId)) return;

        WhispersEntity body = whispers != null ? whispers : CompanionPresence.findFor(server, ownerId);
        // With no body found she counts as free to send. Only the player's sleep then blocks it.
        boolean canSend = !player.isSleeping() && (body == null || !body.isThinking());
        // On the absent-companion path forgetPlayer has just removed this entry, so the lookup is
        // null there and chattyFactor falls back to the configured default level.
        if (!AWAY_CHAT.tick(ownerId, now, chattyFactor(STATE.get(ownerId)), canSend)) return;
        fireAwayChat(ownerId, player, body, server);
    }

    /**
     * Asks for an away line now, skipping the pacing. Returns false if she
     * isn't out on an active commission, so the caller can say so.
     */
    public static boolean fireAwayChatNow(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        UUID ownerId = player.getUUID();
        CompanionData data = CompanionData.of(server, ownerId);
        if (!data.hasCommission() || !data.isCommissionActive()) return false;
        fireAwayChat(ownerId, player, CompanionPresence.findFor(server, ownerId), server);
        return true;
    }

    /** The POST behind both the timed away-chat and the manual one. */
    private static void fireAwayChat(UUID ownerId, ServerPlayer player,
                                     @Nullable WhispersEntity body, MinecraftServer server) {
        CompanionData data = CompanionData.of(server, ownerId);
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "passive_observation";
        req.targetName = "Whispers";
        // Stays "Far" unless she is in the player's level. A distance is only meaningful within
        // one level.
        req.proximity = "Far";
        if (body != null) {
            req.environment = EnvironmentSampler.sampleAroundCompanion(body.level(), player, body);
            if (body.level() == player.level()) {
                req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(body));
            }
            req.homeContext = EnvironmentSampler.sampleHomeContext(body, player);
            // Census around her, not around the player.
            req.surroundingsCensus = sampleCensusAroundCompanion(body);
        }
        populateCommission(req, data, server);
        ZallaBex.LOGGER.info("[Commission] away line asked for: {}:{} at {}/{}{}",
                data.getCommissionKind(), data.getCommissionTarget(),
                data.getCommissionCollected(), data.getCommissionQuota(),
                body == null ? " (no body)" : "");

        Brain.chatWithThinking(ownerId, body, server, req, ai -> {
            // Reported on both success and failure, before any early return, so the clock's pacing
            // always resumes.
            AWAY_CHAT.landed(ownerId, server.getTickCount());
            if (player.isRemoved() || ai == null) return;
            // Away lines carry no action.
            ai.action = null;
            boolean posted = ai.momentsNotice != null && !ai.momentsNotice.isEmpty();
            if ((ai.text == null || ai.text.isEmpty()) && !posted) {
                return; // nothing to say
            }
            // Drop the line if the errand ended while it was on its way.
            CompanionData now = CompanionData.of(server, ownerId);
            if (!now.hasCommission() || !now.isCommissionActive()) {
                ZallaBex.LOGGER.info("[Commission] away line dropped, the errand ended while it was on its way");
                return;
            }
            // Prefer the live body, else look her up again, else deliver it away.
            WhispersEntity present = body != null && !body.isRemoved()
                    ? body : CompanionPresence.findFor(server, ownerId);
            if (present != null) {
                ReplyDispatcher.dispatch(player, present, ai);
            } else {
                ReplyDispatcher.dispatchAway(ownerId, player, server, ai);
            }
        }, err -> {
            AWAY_CHAT.landed(ownerId, server.getTickCount());
            ZallaBex.LOGGER.warn("[Commission] away line POST failed: {}", err.getMessage());
        });
    }

    // ---- commission lifecycle triggers ------------------------------------

    /** Reports an intermediate commission milestone. */
    public static void fireCommissionProgress(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        CompanionData data = CompanionData.of(whispers);
        // The errand just spoke — the away-chat drip doesn't interrupt it.
        AWAY_CHAT.noteSpoke(whispers.ownerId(), server.getTickCount());
        long now = server.overworld().getGameTime();
        String observation = String.format("Commission progress: %d/%d %s collected." +
                " Elapsed: %d minute(s).",
                data.getCommissionCollected(), data.getCommissionQuota(),
                data.getCommissionTarget(),
                data.getCommissionStartedAtTick() > 0
                        ? (int) ((now - data.getCommissionStartedAtTick()) / 1200L) : 0);

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "commission_progress";
        req.userContent = observation;
        req.targetName = "Whispers";
        // Sample around her, not around the player.
        req.environment = EnvironmentSampler.sampleAroundCompanion(whispers.level(), player, whispers);
        req.proximity = "Far";
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = sampleCensusAroundCompanion(whispers);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Commission] fireProgress {}/{} {}",
                data.getCommissionCollected(), data.getCommissionQuota(),
                data.getCommissionTarget());

        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        // Hold proactive lines while the reply is in flight.
        st.awaitingReply = true;
        st.awaitingSince = now;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Commission] progress POST failed: {}", err.getMessage());
        });
    }

    /** Fired when the commission quota is fully met. */
    public static void fireCommissionComplete(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        CompanionData data = CompanionData.of(whispers);
        String observation = String.format("Commission complete: %d/%d %s collected." +
                " Returning to the player now.",
                data.getCommissionCollected(), data.getCommissionQuota(),
                data.getCommissionTarget());

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "commission_complete";
        req.userContent = observation;
        req.targetName = "Whispers";
        // Sample what's around her, not around the player.
        req.environment = EnvironmentSampler.sampleAroundCompanion(whispers.level(), player, whispers);
        req.proximity = "Far";
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Commission] fireComplete {}/{} {}",
                data.getCommissionCollected(), data.getCommissionQuota(),
                data.getCommissionTarget());

        // Hold proactive lines while the reply is in flight.
        long now = server.overworld().getGameTime();
        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        st.awaitingReply = true;
        st.awaitingSince = now;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Commission] complete POST failed: {}", err.getMessage());
        });
    }

    /** No-reason shorthand for {@link #fireCommissionStuck(WhispersEntity, ServerPlayer, String)}. */
    public static void fireCommissionStuck(WhispersEntity whispers, ServerPlayer player) {
        fireCommissionStuck(whispers, player, null);
    }

    /**
     * Fired when the companion can't finish the commission. The {@code reason}
     * leads the content when present, followed by the "Collected X/Y" status
     * tail; when null, a generic "couldn't find any more" line is used.
     */
    public static void fireCommissionStuck(WhispersEntity whispers, ServerPlayer player,
                                           @Nullable String reason) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        CompanionData data = CompanionData.of(whispers);
        String observation;
        if (reason != null) {
            observation = String.format(
                    "%s Collected %d/%d so far. Returning to discuss.",
                    reason, data.getCommissionCollected(), data.getCommissionQuota());
        } else {
            observation = String.format(
                    "Couldn't find any more %s for several minutes. Collected %d/%d so far." +
                    " Returning to discuss.",
                    data.getCommissionTarget(),
                    data.getCommissionCollected(), data.getCommissionQuota());
        }

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "commission_stuck";
        req.userContent = observation;
        req.targetName = "Whispers";
        // Same near-companion sample as fireCommissionComplete.
        req.environment = EnvironmentSampler.sampleAroundCompanion(whispers.level(), player, whispers);
        req.proximity = "Far";
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Commission] fireStuck 0 progress for {} — {}/{} {}",
                data.getCommissionTarget(), data.getCommissionCollected(),
                data.getCommissionQuota(), data.getCommissionTarget());

        // Hold proactive lines while the reply is in flight.
        long now = server.overworld().getGameTime();
        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        st.awaitingReply = true;
        st.awaitingSince = now;

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Commission] stuck POST failed: {}", err.getMessage());
        });
    }

    // ---- blueprint build triggers ---------------------------------------

    /**
     * Fired when materials for a blueprint build are short. {@code userContent}
     * carries the prepared user segment for {@code build_materials_short}.
     */
    public static void fireBuildMaterialsShort(WhispersEntity whispers, ServerPlayer player,
                                                String userContent) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "build_materials_short";
        req.userContent = userContent;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);
        ZallaBex.LOGGER.info("[Build] fire build_materials_short");
        // Build, lead and death lines never set awaitingReply, so they do not hold back proactive
        // lines while in flight.
        Brain.chatWithThinking(whispers, req,
                ai -> { if (whispers.isAlive() && !player.isRemoved()) ReplyDispatcher.dispatch(player, whispers, ai); },
                err -> ZallaBex.LOGGER.warn("[Build] materials POST failed: {}", err.getMessage()));
    }

    /**
     * Fired when a blueprint build can't begin at its site. Sibling of
     * {@code build_materials_short}; {@code userContent} carries the prepared line.
     */
    public static void fireBuildSiteBlocked(WhispersEntity whispers, ServerPlayer player,
                                             String userContent) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "build_site_blocked";
        req.userContent = userContent;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);
        ZallaBex.LOGGER.info("[Build] fire build_site_blocked");
        Brain.chatWithThinking(whispers, req,
                ai -> { if (whispers.isAlive() && !player.isRemoved()) ReplyDispatcher.dispatch(player, whispers, ai); },
                err -> ZallaBex.LOGGER.warn("[Build] site blocked POST failed: {}", err.getMessage()));
    }

    // ---- lead mode triggers ---------------------------------------------

    /** Fired when the player falls too far behind during lead mode; the walk is over. */
    public static void fireLeadLost(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "lead_player_lost";
        req.userContent = "You were leading her home but she fell behind — more than 20 blocks away for over 10 seconds. The walk is over.";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Lead] fireLeadLost player={}", player.getGameProfile().getName());

        Brain.chatWithThinking(whispers, req, ai -> {
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> ZallaBex.LOGGER.warn("[Lead] lost POST failed: {}", err.getMessage()));
    }

    /** Crafting result hook. */
    public static void fireCraftResult(WhispersEntity whispers, ServerPlayer player,
                                       String triggerType, String userContent) {
        fireActionResult("Craft", whispers, player, triggerType, userContent);
    }

    /** Cooking result hook. */
    public static void fireCookResult(WhispersEntity whispers, ServerPlayer player,
                                      String triggerType, String userContent) {
        fireActionResult("Cook", whispers, player, triggerType, userContent);
    }

    private static void fireActionResult(String tag, WhispersEntity whispers, ServerPlayer player,
                                         String triggerType, String userContent) {
        if (player.getServer() == null) return;
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = triggerType;
        req.userContent = userContent;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);
        ZallaBex.LOGGER.info("[{}] fire {}", tag, triggerType);
        Brain.chatWithThinking(whispers, req, ai -> {
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> ZallaBex.LOGGER.warn("[{}] result POST failed: {}", tag, err.getMessage()));
    }

    // ---- lifecycle events ------------------------------------------------

    /** Both asleep — nighttime, cozy bedtime moment. */
    public static void fireCompanionSleeping(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "companion_sleeping";
        req.userContent = "You just lay down in a bed near the player. She is sleeping too. " +
            "It's nighttime — a quiet, cozy bedtime moment.";
        req.targetName   = "Whispers";
        req.environment  = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity    = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext  = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Sleep] fireCompanionSleeping player={}", player.getGameProfile().getName());
        // Hold proactive lines while the reply is in flight.
        PlayerState st = STATE.computeIfAbsent(whispers.ownerId(), id -> new PlayerState());
        st.awaitingReply = true;
        st.awaitingSince = server.getTickCount();

        Brain.chatWithThinking(whispers, req, ai -> {
            st.awaitingReply = false;
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> {
            st.awaitingReply = false;
            ZallaBex.LOGGER.warn("[Sleep] bedtime POST failed: {}", err.getMessage());
        });
    }

    /** Lead mode ended — she led the player home. */
    public static void fireLeadArrivedHome(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "lead_arrived_home";
        req.userContent = "You just led her back home. The walk is over.";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Lead] fireLeadArrivedHome player={}", player.getGameProfile().getName());

        Brain.chatWithThinking(whispers, req, ai -> {
            if (!whispers.isAlive() || player.isRemoved()) return;
            ReplyDispatcher.dispatch(player, whispers, ai);
        }, err -> ZallaBex.LOGGER.warn("[Lead] arrived POST failed: {}", err.getMessage()));
    }

    /**
     * Lead mode stalled — the path home is blocked. {@code blockedAt} and
     * {@code home} are optional; with both present, their coordinates are
     * added to the content.
     */
    public static void fireLeadPathBlocked(WhispersEntity whispers, ServerPlayer player,
            BlockPos blockedAt, BlockPos home) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Coordinates are added only when both positions are present. If either is null the
        // fragment is empty.
        String coordFragment = (blockedAt != null && home != null)
            ? String.format(" You stopped near (%d, %d, %d) — home is at (%d, %d, %d).",
                blockedAt.getX(), blockedAt.getY(), blockedAt.getZ(),
                home.getX(), home.getY(), home.getZ())
            : "";

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "lead_path_blocked";
        req.userContent = "You were leading her home but the path is blocked — you can't get through. The walk is paused." + coordFragment;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Lead] fireLeadPathBlocked player={} at={} home={}",
            player.getGameProfile().getName(), blockedAt, home);

        Brain.chatWithThinking(whispers, req,
            ai -> { if (whispers.isAlive() && !player.isRemoved()) ReplyDispatcher.dispatch(player, whispers, ai); },
            err -> ZallaBex.LOGGER.warn("[Lead] blocked POST failed: {}", err.getMessage()));
    }

    /** Combat ended while leading home — the walk has resumed. */
    public static void fireLeadResumedAfterCombat(WhispersEntity whispers, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "lead_resumed_after_combat";
        req.userContent = "Combat just ended. You are continuing to lead her home — the walk has already resumed automatically.";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Lead] fireLeadResumedAfterCombat player={}", player.getGameProfile().getName());

        Brain.chatWithThinking(whispers, req,
            ai -> { if (whispers.isAlive() && !player.isRemoved()) ReplyDispatcher.dispatch(player, whispers, ai); },
            err -> ZallaBex.LOGGER.warn("[Lead] resume POST failed: {}", err.getMessage()));
    }

    /**
     * Player died. {@code whispersDistance} is null when the two are not in the
     * same dimension. A distance ≤ 16 means she was close enough to see it
     * happen; farther than 16, she wasn't.
     */
    public static void firePlayerDied(WhispersEntity whispers, ServerPlayer player, @Nullable Double whispersDistance) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        String distanceLine;
        if (whispersDistance == null) {
            distanceLine = "You are not in the same dimension as her — you didn't see it.";
        } else if (whispersDistance <= 16.0) {
            distanceLine = "You were " + whispersDistance.intValue() + " blocks away — close enough to see it happen.";
        } else {
            distanceLine = "You were " + whispersDistance.intValue() + " blocks away — too far to see what happened.";
        }

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "player_died";
        req.userContent = "She just died. " + distanceLine;
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(player.level(), player, whispers);
        req.proximity = EnvironmentSampler.proximityBucket(player.distanceTo(whispers));
        req.homeContext = EnvironmentSampler.sampleHomeContext(whispers, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        populateCommission(req, whispers);

        ZallaBex.LOGGER.info("[Lifecycle] firePlayerDied player={} distance={}", player.getGameProfile().getName(), whispersDistance);

        Brain.chatWithThinking(whispers, req,
            ai -> { if (whispers.isAlive() && !player.isRemoved()) ReplyDispatcher.dispatch(player, whispers, ai); },
            err -> ZallaBex.LOGGER.warn("[Lifecycle] firePlayerDied POST failed: {}", err.getMessage()));
    }

    // ---- request helpers -------------------------------------------------

    /** Surroundings census taken around the companion instead of the player. */
    private static Models.SurroundingsCensus sampleCensusAroundCompanion(WhispersEntity whispers) {
        Models.SurroundingsCensus census = new Models.SurroundingsCensus();
        // Outside a ServerLevel the census goes out with categories unset.
        if (whispers.level() instanceof ServerLevel serverLevel) {
            census.categories = SurroundingsCensus.capture(serverLevel, whispers.blockPosition());
        }
        return census;
    }

    /**
     * Without a server the request goes out with no commission attached.
     */
    private static void populateCommission(Models.ChatRequest req, WhispersEntity whispers) {
        MinecraftServer server = whispers.level().getServer();
        if (server != null) {
            populateCommission(req, CompanionData.of(whispers), server);
        }
    }

    private static void populateCommission(Models.ChatRequest req, CompanionData data, MinecraftServer server) {
        // The commission DTO is always computed against overworld game time, whatever level she is
        // in.
        req.commission = data.toCommissionDto(server.overworld().getGameTime());
    }

    // ---- state -----------------------------------------------------------

    private enum DayPhase { DAY, NIGHT }

    /**
     * Reply callbacks write to the instance they captured. Once forgetPlayer drops it from STATE,
     * a fresh instance is created on the next use, and flags set on the old one no longer gate
     * anything.
     */
    private static final class PlayerState {
        /** Effective chattiness for this owner — 0 = use Config.CHATTINESS_LEVEL. */
        int chatty;
        /**
         * Null means no baseline yet for this owner.
         */
        String   lastBiome;
        DayPhase lastPhase;
        boolean  lastCriticalHp;

        // Biome-crossing trigger: lets us suppress 1-hop bounces around a biome
        // border. prevBiome is the biome we were in before lastBiome; if the
        // current biome matches prevBiome AND the crossing is recent, it's a
        // bounce — don't re-announce.
        String prevBiome;
        /**
         * Defaults are Long.MIN_VALUE / 2, not Long.MIN_VALUE, so that now - value stays positive
         * and huge instead of overflowing. For example, 100 - Long.MIN_VALUE wraps to a negative
         * number and would hold the gate shut forever, while 100 - Long.MIN_VALUE / 2 is about
         * 4.6e18 ticks, which clears every cooldown and window.
         */
        long   lastBiomeCrossTick = Long.MIN_VALUE / 2;

        // Biome dwell gate (step 1 → step 2). When step 1 lands a crossing
        // that wins the chance-roll, `pendingBiomeContent` is armed with
        // `biomeDwellStart = now`. Step 2 fires the prompt only if
        // the player stays in that biome for BIOME_DWELL_TICKS. `null` means no
        // pending crossing.
        String pendingBiomeContent;
        long   biomeDwellStart    = Long.MIN_VALUE / 2;

        // Per-trigger cooldown timestamps. Start far in the past so the first
        // fire of each kind isn't held back by the cooldown floor.
        long lastBiomeFire    =  Long.MIN_VALUE / 2;
        long lastDayNightFire =  Long.MIN_VALUE / 2;
        long lastLowHpFire    =  Long.MIN_VALUE / 2;

        // Global proactive gate: lets Config.PROACTIVE_COOLDOWN_SECONDS apply on top
        // of per-trigger cooldowns so a chain of triggers can't stack into one tick.
        long lastAnyFire = Long.MIN_VALUE / 2;

        // Backpressure: true while our request is in flight. Gates the entire
        // canFire path (including emergency triggers). Past AWAIT_TIMEOUT_TICKS
        // after awaitingSince, the flag is cleared and new fires go through.
        boolean awaitingReply;
        long    awaitingSince;

        // External chat just landed. Non-emergency canFire paths wait
        // CHAT_GRACE_TICKS after this timestamp so she doesn't follow up
        // immediately with a proactive line.
        long    lastExternalChatTick = Long.MIN_VALUE / 2;

        // Last-observed sleep state of the owner; catches the player getting
        // into a bed so she can be sent to sleep too.
        boolean lastPlayerSleeping;

        // Bumped when she is sent to sleep; proactive replies started before
        // that are dropped on arrival. onServerStarting wipes the map,
        // resetting every counter.
        int proactiveGeneration;
    }
}
