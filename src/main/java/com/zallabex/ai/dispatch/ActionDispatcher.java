/*
 * Turns the text inside an action tag into behaviour on a companion. dispatchAway serves a
 * companion with no live mob and acts only on RECALL and ABANDON, working through CompanionData
 * looked up by owner. dispatch parses a live companion's verb and optional target, resolves it
 * through ActionRegistry, handles LET_GO at once and records substantive verbs with GoalPursuit.
 * It then applies the commission, seated and gesture locks in that order, so a verb must pass
 * every lock that applies. The final switch mostly stores a PendingAction stamped with the current
 * game time and a per-verb timeout; a few verbs act at once or clear a matching pending action.
 */
package com.zallabex.ai.dispatch;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.GoalPursuit;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.actions.HitBackGoal;
import com.zallabex.ai.actions.KissGoal;
import com.zallabex.ai.actions.LaunchFireworkAction;
import com.zallabex.ai.triggers.FlowerGiftTrigger;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionOps;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.interaction.BonkListener;
import com.zallabex.interaction.GestureRequests;
import com.zallabex.music.CompanionMusic;
import com.zallabex.music.SongRequests;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;
import com.zallabex.presence.VirtualExpedition;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Translates parsed action verbs (from `[ACT:<verb>[:target][:count]]`
 * tags) into concrete behavior on the companion.
 */
public final class ActionDispatcher {

    /**
     * Short timeout shared by PICKUP, DEFEND, HANDOVER, RETURN_FOOD, HEAL, HIT_BACK and PAT; 300
     * ticks is 15 seconds at 20 ticks per second.
     */
    private static final int ACTION_TIMEOUT_TICKS = 300;
    private static final int LEAD_ACTION_TIMEOUT_TICKS = 12000;      // 10 minutes at 20 ticks/sec
    /**
     * Mining gets the same 12000-tick window as the lead-style actions.
     */
    private static final int MINE_ACTION_TIMEOUT_TICKS = 12000;
    private static final int BUILD_ACTION_TIMEOUT_TICKS = 2400;
    private static final int FISH_ACTION_TIMEOUT_TICKS = 6000;
    private static final int FARM_ACTION_TIMEOUT_TICKS = 6000;
    private static final int CRAFT_ACTION_TIMEOUT_TICKS = 1200;
    /**
     * 7200 ticks is 6 minutes at 20 ticks per second; SERVE and POUR below get 800 ticks, 40
     * seconds.
     */
    private static final int COOK_ACTION_TIMEOUT_TICKS = 7200;
    private static final int SERVE_ACTION_TIMEOUT_TICKS = 800;
    private static final int POUR_ACTION_TIMEOUT_TICKS = 800;
    /**
     * 18000 ticks is 15 minutes; SLEEP reuses this timeout as well as BUILD.
     */
    private static final int BUILD_STRUCTURE_TIMEOUT_TICKS = 18000;

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ActionDispatcher() {
    }

    /**
     * Dispatch a verb onto a companion who is away on a <em>virtual</em>
     * expedition (no live mob yet). Only abort-class verbs are honored;
     * everything else is a no-op so a stray {@code [ACT:gather]} in chat
     * can't conjure a brand-new commission out of thin air.
     */
    public static void dispatchAway(MinecraftServer server, UUID owner,
                                     ServerPlayer player, String raw) {
        // Only the verb before the first colon matters here; for "recall:anything" the verb part
        // is "recall", and any target or count is ignored.
        if (raw == null) return;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return;
        int colonIdx = trimmed.indexOf(':');
        String verbPart = colonIdx < 0 ? trimmed : trimmed.substring(0, colonIdx);
        // An unresolved verb returns quietly, with no warning logged, unlike the live path.
        ActionVerb verb = ActionRegistry.resolve(verbPart);
        if (verb == null) return;

        // Looked up by server and owner UUID because there is no entity to read it from.
        CompanionData data = CompanionData.of(server, owner);
        switch (verb) {
            case RECALL -> {
                // Without a commission, RECALL does nothing at all, not even a summon.
                if (!data.hasCommission()) return;
                // End the expedition early, pause it and bring her back.
                VirtualExpedition.endEarly(data);
                data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
                CompanionPresence.summonFor(owner, player);
                ZallaBex.LOGGER.info("[Commission] recalled from virtual expedition — paused");
            }
            // Unlike RECALL, ABANDON does not check hasCommission: it clears and summons her back
            // in every case.
            case ABANDON -> {
                ZallaBex.LOGGER.info("[Commission] abandoned during virtual expedition — collected {}/{}",
                    data.getCommissionCollected(), data.getCommissionQuota());
                data.clearCommission();
                CompanionPresence.summonFor(owner, player);
            }

            case NONE, FACE_PLAYER -> {
                // Idle dialogue. Nothing to do — she's away.
            }

            // Every other resolved verb is logged and dropped, leaving the commission and
            // expedition untouched.
            default -> ZallaBex.LOGGER.info(
                "[ActionDispatcher] dropped '{}' — she is away on expedition", verb);
        }
    }

    /**
     * Dispatch a verb. NONE is normal and intentional — it is the AI's
     * way of saying "this turn was chat only".
     *
     * @param target the companion that emitted the tag
     * @param raw    the verb exactly as it appeared inside the brackets
     */
    public static void dispatch(WhispersEntity target, String raw) {
        // Runs only on the server side; a null companion or a client-side call changes nothing.
        if (target == null || target.level().isClientSide()) {
            return;
        }
        if (raw == null) return;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return;

        // Only the first colon splits: "gather:oak_log:16" gives verb part "gather" and target
        // "oak_log:16", lowercased, with the count still inside the target.
        int colon = trimmed.indexOf(':');
        String verbPart = colon < 0 ? trimmed : trimmed.substring(0, colon);
        String targetId = colon < 0 ? null
            : trimmed.substring(colon + 1).trim().toLowerCase();
        // A bare trailing colon such as "mine:" leaves an empty target, which becomes null so the
        // branches below only have to test for null.
        if (targetId != null && targetId.isEmpty()) {
            targetId = null;
        }

        ActionVerb verb = ActionRegistry.resolve(verbPart);
        if (verb == null) {
            // An unknown verb returns before any lock or state change, so the turn behaves as chat
            // only.
            ZallaBex.LOGGER.warn("[ActionDispatcher] unknown verb '{}' — degraded to chat-only",
                verbPart);
            return;
        }

        // LET_GO is handled before any lock, so it works even mid-gesture.
        if (verb == ActionVerb.LET_GO) {
            ServerPlayer owner = target.ownerPlayer();
            // Counts as closed only when the owner is online and GestureRequests.release reports
            // success.
            boolean closed = owner != null && GestureRequests.release(target, owner);
            ZallaBex.LOGGER.info("[Gesture] let_go: {}",
                    closed ? "eased out" : "nothing to let go of");
            return;
        }

        // Feed the goal-pursuit continuity guard. Idle verbs (NONE,
        // FACE_PLAYER) are not recorded here; only substantive verbs are.
        // The server can be null, so it is guarded.
        MinecraftServer dispatchServer = target.level().getServer();
        UUID ownerForGoal = target.ownerId();
        boolean idleVerb = verb == ActionVerb.NONE
                || verb == ActionVerb.FACE_PLAYER;
        // This noteDispatch runs before the locks, so a verb that a lock rejects below is still
        // recorded.
        if (dispatchServer != null && ownerForGoal != null && !idleVerb) {
            GoalPursuit.noteDispatch(ownerForGoal,
                dispatchServer.getTickCount(), verb, trimmed);
        }

        // Commission lock: while a commission is active, accept only
        // abort/recall/resume-class verbs, idle verbs and errands, and
        // swallow the rest.
        if (target.isOnActiveCommission()) {
            switch (verb) {
                // The empty arm lets these verbs continue on to the seated and gesture checks and
                // the main switch.
                case RECALL, ABANDON, NONE, FACE_PLAYER, RESUME, GATHER, HUNT -> {
                }
                default -> {
                    ZallaBex.LOGGER.info(
                        "[ActionDispatcher] rejected '{}' — commission active", verb);
                    return;
                }
            }
        }

        // Same lock for sitting: a seated companion accepts only the
        // verbs that make sense from a seat, and swallows the rest.
        if (target.isSeated()) {
            switch (verb) {
                // SIT is let through as well, so a seated companion asked to sit again gets a
                // fresh SIT pending action.
                case GATHER, HUNT, FOLLOW, SIT, PLAY_MUSIC, STOP_MUSIC -> {
                }
                case KISS -> {
                    // A kiss from the seat: a peck without dismounting,
                    // only when the owner is close enough.
                    Player player = target.ownerWithin(4.0);
                    if (player != null
                            && target.distanceToSqr(player) <= 1.21) {
                        KissGoal.seatedPeck(target, player);
                        ZallaBex.LOGGER.info(
                                "[Seated] kiss from the seat — hearts, no dismount");
                    } else {
                        ZallaBex.LOGGER.info(
                                "[Seated] stripped kiss — player out of reach");
                    }
                    // Both kiss outcomes return here, so no KISS pending action is ever stored
                    // while she is seated.
                    return;
                }
                default -> {
                    ZallaBex.LOGGER.info(
                        "[Seated] stripped '{}' — she stays seated", verb);
                    return;
                }
            }
        }

        // Same lock for gestures: while one is held, only errands
        // (GATHER, HUNT) get through.
        if (target.getGesture() != 0
                && verb != ActionVerb.GATHER
                && verb != ActionVerb.HUNT) {
            ZallaBex.LOGGER.info(
                    "[Gesture] stripped '{}' — she stays in gesture", verb);
            return;
        }

        // Any verb other than MINE/DEFEND drops the interrupted mining row.
        if (verb != ActionVerb.MINE && verb != ActionVerb.DEFEND) {
            target.setInterruptedMineCategory(null);
        }

        // Start tick for every PendingAction below, taken from the companion's own level;
        // GoalPursuit is stamped with the server tick count instead.
        long now = target.level().getGameTime();

        switch (verb) {
            case RECALL -> {
                // Pause the commission at her current spot and bring her
                // back to the owner.
                MinecraftServer server = target.level().getServer();
                if (server == null) return;
                CompanionData data = CompanionData.of(target);
                if (!data.hasCommission()) return;
                // The task site is moved to where she stands now, so the paused commission keeps
                // her current spot.
                data.setCommissionTaskSiteAt(target);
                data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
                target.setFollowEnabled(true);
                target.setPendingAction(null);
                ServerPlayer rOwner = target.ownerPlayer();
                if (rOwner != null && target.ownerId() != null) {
                    CompanionPresence.summonFor(target.ownerId(), rOwner);
                }
                // Chunk loading held for her is released once she heads back to the owner.
                CompanionChunkLoader.releaseAll(target);
                ZallaBex.LOGGER.info("[Commission] recalled — paused at {}",
                    data.getCommissionTaskSite());
            }

            case ABANDON -> {
                MinecraftServer server = target.level().getServer();
                if (server == null) return;
                CompanionData data = CompanionData.of(target);
                // Unlike the away path, the commission is cleared only if one exists, but a craft
                // intent is cleared too and she is summoned back either way.
                if (data.hasCommission()) {
                    ZallaBex.LOGGER.info("[Commission] abandoned — collected {}/{}",
                        data.getCommissionCollected(), data.getCommissionQuota());
                    data.clearCommission();
                }
                if (data.hasCraftIntent()) data.clearCraftIntent();
                target.setFollowEnabled(true);
                target.setPendingAction(null);
                ServerPlayer aOwner = target.ownerPlayer();
                if (aOwner != null && target.ownerId() != null) {
                    CompanionPresence.summonFor(target.ownerId(), aOwner);
                }
                CompanionChunkLoader.releaseAll(target);
            }

            case NONE, FACE_PLAYER -> {
                // Idle verbs are chat-only and must not disturb a song
                // being performed or an in-flight job.
                if (target.isPerformingMusic()) return;
                if (target.getPendingAction() != null
                    && target.getPendingAction().verb().isJob()) return;
                MinecraftServer nServer = target.level().getServer();
                UUID nOwner = target.ownerId();
                if (nServer != null && nOwner != null) {
                    GoalPursuit.noteDispatch(nOwner, nServer.getTickCount(),
                        verb, trimmed);
                }
                // Clears any remaining non-job pending action, turning her back to idle.
                target.setPendingAction(null);
            }

            case RESUME -> {
                CompanionOps.resumeCommission(target);
            }

            case GATHER, HUNT -> {
                // Starts a commission. Format is [ACT:gather:<target>:<count>].
                if (targetId == null) {
                    ZallaBex.LOGGER.warn("[ActionDispatcher] {} missing param — dropped", verb);
                    return;
                }
                // The last colon splits off the count, so targets with colons survive:
                // "minecraft:oak_log:16" gives target "minecraft:oak_log" and quota 16.
                int sep = targetId.lastIndexOf(':');
                if (sep < 0) {
                    ZallaBex.LOGGER.warn("[ActionDispatcher] {} missing count in '{}' — dropped",
                        verb, targetId);
                    return;
                }
                String taskTarget = targetId.substring(0, sep).trim();
                int quota;
                try {
                    // A count too large for an int also throws NumberFormatException and is
                    // dropped like any other bad count.
                    quota = Integer.parseInt(targetId.substring(sep + 1).trim());
                } catch (NumberFormatException nfe) {
                    ZallaBex.LOGGER.warn("[ActionDispatcher] {} bad count in '{}' — dropped",
                        verb, targetId);
                    return;
                }
                // Zero or negative counts, and a target that is empty after trimming (as in
                // ":16"), are rejected.
                if (taskTarget.isEmpty() || quota <= 0) {
                    ZallaBex.LOGGER.warn("[ActionDispatcher] {} invalid target/count — dropped", verb);
                    return;
                }
                MinecraftServer server = target.level().getServer();
                if (server == null) return;
                // Seated or holding a gesture: let go of everything before
                // setting off on the errand.
                if (target.isSeated() || target.getGesture() != 0) {
                    ZallaBex.LOGGER.info("[Commission] {} while {} — letting go first",
                            verb, target.isSeated() ? "seated" : "in a gesture");
                    target.dropEverything();
                }
                CompanionData data = CompanionData.of(target);
                String kind = verb == ActionVerb.GATHER
                    ? "gather"
                    : "hunt";
                // The start time comes from the overworld clock rather than her current level, so
                // it is measured on the same clock in any dimension.
                data.startCommission(kind, taskTarget, quota,
                    target.blockPosition(),
                    target.level().dimension().location(),
                    server.overworld().getGameTime());
                // Following is switched off so she stays on the errand rather than trailing the
                // owner.
                target.setFollowEnabled(false);
                target.setPendingAction(null);
                ZallaBex.LOGGER.info("[Commission] started {}:{} x{} at {}",
                    kind, taskTarget, quota, target.blockPosition());
            }

            case FOLLOW -> {
                // The entity flag is set even without a server; the stored follow mode is written
                // only when a server exists.
                target.setFollowEnabled(true);
                target.setPendingAction(null);
                MinecraftServer srv = target.level().getServer();
                if (srv != null) {
                    CompanionData.of(target).setFollowMode(CompanionData.FollowMode.FOLLOWING);
                }
            }

            case SIT -> {
                // The target, possibly null, is kept so the sitting behaviour can read it later.
                target.setPendingAction(PendingAction.of(verb, targetId, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case PLAY_MUSIC -> {
                // The target is passed as is and may be null when the tag named no song.
                SongRequests.handle(target, targetId);
            }

            case STOP_MUSIC -> {
                CompanionMusic.stop(target);
            }

            case KISS -> {
                // Any target given with a kiss is discarded.
                target.setPendingAction(PendingAction.of(verb, null, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case STOP_FOLLOW -> {
                target.setFollowEnabled(false);
                target.setPendingAction(null);
                MinecraftServer srv = target.level().getServer();
                if (srv != null) {
                    CompanionData.of(target).setFollowMode(CompanionData.FollowMode.STAYING);
                }
            }

            case MINE -> {
                target.setPendingAction(PendingAction.of(verb, targetId, now, MINE_ACTION_TIMEOUT_TICKS));
            }

            case PICKUP -> {
                // A full bag stops the pickup before any pending action is set, and asks for a
                // notice to the owner instead.
                if (target.isBagFull()) {
                    target.requestBagFullNotice();
                    ZallaBex.LOGGER.info("[ActionDispatcher] rejected PICKUP — bag full");
                    return;
                }
                target.setPendingAction(PendingAction.of(verb, targetId, now, ACTION_TIMEOUT_TICKS));
            }

            // These three keep the target and share the short timeout.
            case DEFEND, HANDOVER, RETURN_FOOD -> {
                target.setPendingAction(PendingAction.of(verb, targetId, now, ACTION_TIMEOUT_TICKS));
            }

            case LEAD_HOME -> {
                // Short-circuit: if the carry home can be done right away,
                // no lead is set up.
                if (target.tryCarryHome()) return;
                target.setPendingAction(PendingAction.of(verb, targetId, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case SET_HOME -> {
                MinecraftServer srv = target.level().getServer();
                if (srv != null) {
                    // Home becomes her current block position in her current dimension; without a
                    // server nothing is stored, but the pending action is still cleared.
                    CompanionData.of(target).setHome(
                        target.blockPosition(),
                        target.level().dimension().location());
                    ZallaBex.LOGGER.info("[ActionDispatcher] set_home @ {} in {}",
                        target.blockPosition(),
                        target.level().dimension().location());
                }
                target.setPendingAction(null);
            }

            case CANCEL_LEAD -> {
                PendingAction pa = target.getPendingAction();
                // Only a pending LEAD_HOME is cleared; any other in-flight action survives a stray
                // cancel_lead.
                if (pa != null && pa.verb() == ActionVerb.LEAD_HOME) {
                    target.setPendingAction(null);
                    ZallaBex.LOGGER.info("[ActionDispatcher] cancel_lead — lead aborted by player");
                }
            }

            case PICK_FLOWER -> {
                // Hand the work to the flower trigger, which finds and
                // picks a flower itself; no pending action is kept.
                if (target.level() instanceof ServerLevel sl) {
                    // Only runs when the level is a ServerLevel, but the pending action is cleared
                    // in either case.
                    FlowerGiftTrigger.scanAndPick(sl, target);
                }
                target.setPendingAction(null);
            }

            case HEAL -> {
                target.setPendingAction(
                    PendingAction.of(verb, null, now, ACTION_TIMEOUT_TICKS));
            }

            case HIT_BACK -> {
                ServerPlayer owner = target.ownerPlayer();
                // Each early exit below clears the pending action, so an earlier one never lingers
                // after a refused hit_back.
                if (owner == null) {
                    // Owner offline: nothing to hit back at.
                    target.setPendingAction(null);
                    return;
                }
                if (BonkListener.inFight(owner, target)) {
                    // Already mid-fight; no extra swing.
                    ZallaBex.LOGGER.info("[ActionDispatcher] hit_back skipped — mid-fight");
                    target.setPendingAction(null);
                    return;
                }
                if (owner.level() != target.level()
                        || target.distanceToSqr(owner) > (4.0 * 4.0) * 25.0) {
                    // Owner in another dimension or more than 20 blocks away.
                    ZallaBex.LOGGER.info("[ActionDispatcher] hit_back — she was already gone");
                    HitBackGoal.logOutcome(target, "lost", "gone");
                    target.setPendingAction(null);
                    return;
                }
                target.setPendingAction(
                    PendingAction.of(verb, null, now, ACTION_TIMEOUT_TICKS));
            }

            case FIREWORK -> {
                // A one-off effect on the spot: no pending action.
                // Config can switch the capability off.
                if (!Config.FIREWORK_ENABLED.get()) {
                    ZallaBex.LOGGER.info("[ActionDispatcher] firework disabled by config — skipped");
                    return;
                }
                // Runs at once; an existing pending action is cleared only after the launch.
                LaunchFireworkAction.launch(target);
                target.setPendingAction(null);
            }

            case BUILD_PATTERN -> {
                // Same config gate shape as firework/build.
                if (!Config.BUILD_PATTERN_ENABLED.get()) {
                    ZallaBex.LOGGER.info("[ActionDispatcher] build_pattern disabled by config — skipped");
                    return;
                }
                // The target goes into the pending action with the 2400-tick, two-minute, build
                // window.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, BUILD_ACTION_TIMEOUT_TICKS));
            }

            case FISH -> {
                // FISH and FARM share a 6000-tick, five-minute, window; each keeps its target.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, FISH_ACTION_TIMEOUT_TICKS));
            }

            case FARM -> {
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, FARM_ACTION_TIMEOUT_TICKS));
            }

            case CRAFT -> {
                // CRAFT gets 1200 ticks, one minute, with the target carried through.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, CRAFT_ACTION_TIMEOUT_TICKS));
            }

            case COOK -> {
                // Cooking gets the longest job window after building and mining, 7200 ticks.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, COOK_ACTION_TIMEOUT_TICKS));
            }

            case SERVE -> {
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, SERVE_ACTION_TIMEOUT_TICKS));
            }

            case POUR -> {
                // SERVE and POUR use the same 800-tick window, each keeping its target.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, POUR_ACTION_TIMEOUT_TICKS));
            }

            case BUILD -> {
                // Config can switch the capability off server-wide.
                if (!Config.BUILD_STRUCTURE_ENABLED.get()) {
                    ZallaBex.LOGGER.info("[ActionDispatcher] build disabled by config — skipped");
                    return;
                }
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, BUILD_STRUCTURE_TIMEOUT_TICKS));
            }

            case CANCEL_BUILD -> {
                // Same rule as CANCEL_LEAD: only a running build is
                // cancelled; any other in-flight action is left alone.
                PendingAction pa = target.getPendingAction();
                // Only a pending BUILD is cleared; a BUILD_PATTERN action is a different verb and
                // stays.
                if (pa != null && pa.verb() == ActionVerb.BUILD) {
                    target.setPendingAction(null);
                    ZallaBex.LOGGER.info("[ActionDispatcher] cancel_build — build aborted");
                }
            }

            case SLEEP -> {
                // Sleep takes no target and lasts up to the 18000-tick build-structure window
                // unless WAKE_UP clears it.
                target.setPendingAction(PendingAction.of(
                    verb, null, now, BUILD_STRUCTURE_TIMEOUT_TICKS));
            }

            case DRUNK_LIE -> {
                // Short lie-down, capped at 600 ticks.
                target.setPendingAction(PendingAction.of(
                    verb, null, now, 600));
            }

            case CARRY -> {
                // CARRY keeps its target and uses the long 12000-tick lead window.
                target.setPendingAction(PendingAction.of(
                    verb, targetId, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case PAT -> {
                // A pat is brief, so it gets the 300-tick default; HUG and HOLD_HAND below get the
                // long lead window.
                target.setPendingAction(PendingAction.of(
                    verb, null, now, ACTION_TIMEOUT_TICKS));
            }

            case HUG -> {
                target.setPendingAction(PendingAction.of(
                    verb, null, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case HOLD_HAND -> {
                target.setPendingAction(PendingAction.of(
                    verb, null, now, LEAD_ACTION_TIMEOUT_TICKS));
            }

            case WAKE_UP -> {
                // Same rule as CANCEL_LEAD / CANCEL_BUILD: only a live
                // sleep action is cleared.
                PendingAction pa = target.getPendingAction();
                // Only a pending SLEEP is cleared; a verb with no arm in this switch does nothing.
                if (pa != null && pa.verb() == ActionVerb.SLEEP) {
                    target.setPendingAction(null);
                    ZallaBex.LOGGER.info("[Sleep] wake_up — cleared sleep action");
                }
            }
        }
    }
}
