package com.zallabex.ai.triggers;

import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Proactive "it'd feel right if they started a song now" impulse. Rare by
 * design: fires only when the player has settled near the companion, neither
 * of them is busy, and there is a describable scene (night, weather, home,
 * sitting together). The fire carries the {@code play_music} hint.
 */
public final class MusicMomentTrigger implements ProactiveTrigger {

    // ---------- judgment thresholds ----------

    /** Player-to-companion distance under which we treat them as together. */
    private static final double NEAR = 8.0;
    /** Player movement under this over {@code SETTLE_TICKS} counts as stationary. */
    private static final double SETTLE_RADIUS = 3.0;
    /** How long (ticks) the player must have stayed put before it'd "feel right". */
    private static final long SETTLE_TICKS = 30 * 20; // 30 s
    /** Don't even consider dropping a song for the first stretch of a session. */
    private static final long WARMUP_TICKS = 300 * 20; // ~5 min
    /** Min gap (ticks) between two of these. */
    private static final long COOLDOWN_TICKS = 20 * 60 * 20; // ~20 min
    /** Rest (ticks) after the companion's last song ended before another is suggested. */
    private static final long AFTER_MUSIC_TICKS = 12000L;
    /** How close (blocks) the player must be to their respawn point for it to count as "home". */
    private static final double HOME_RADIUS = 24.0;
    /** Per-check probability once eligible. */
    private static final float FIRE_CHANCE = 0.04f;

    private static final Random RNG = new Random();

    private static final class Watch {
        Vec3 anchor; // player position at the start of the current stationary run
        long anchoredAt; // tick the current stationary run began
        long firstSeen; // tick we first started tracking (warmup reference)
        /**
         * The sentinel makes the first cooldown check always pass without overflow.
         */
        long lastFire = Long.MIN_VALUE / 2;
    }

    private static final Map<UUID, Watch> WATCH = new HashMap<>();

    @Override
    public @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now) {
        // Without the compat layer no Watch is created, so the warmup does not start until it
        // becomes available.
        if (!MelodiesCompat.isAvailable()) return null;
        Watch w = WATCH.computeIfAbsent(player.getUUID(), k -> new Watch());

        // Track how long the player has stood still.
        if (w.anchor == null) {
            w.anchor = player.position();
            w.anchoredAt = now;
            w.firstSeen = now;
            return null;
        }
        // Moving more than 3 blocks from the anchor resets the settle timer but not the warmup.
        // Slow drift is measured against the original anchor, not the last position.
        if (player.position().distanceTo(w.anchor) > SETTLE_RADIUS) {
            w.anchor = player.position();
            w.anchoredAt = now;
            return null;
        }

        // The gates need 6000 ticks since the first check, 600 ticks settled and 24000 ticks since
        // the last fire.
        if (now - w.firstSeen < WARMUP_TICKS) return null;
        if (now - w.anchoredAt < SETTLE_TICKS) return null;
        if (now - w.lastFire < COOLDOWN_TICKS) return null;
        if (!free(player, whispers, env)) return null;

        String scene = scene(player, whispers, env);
        if (scene == null) return null; // nothing describable → not eligible
        // A 4% chance per check, and every eligible check rolls.
        if (RNG.nextFloat() >= FIRE_CHANCE) return null;

        // lastFire moves only on an actual fire. A failed roll imposes no wait.
        w.lastFire = now;
        // Not an emergency: a suggestion, not a warning.
        return new Fire("music_moment", scene, "play_music", false);
    }

    /** "Neither of you is busy": together, calm, no threat, not already making music. */
    private static boolean free(ServerPlayer player, WhispersEntity whispers, Models.Environment env) {
        if (player.isSleeping() || player.distanceTo(whispers) > NEAR) return false;
        if (env.nearbyHostiles > 0) return false;
        if (whispers.hasMusicRequest() || whispers.isComposingSong() || whispers.isAnsweringPhrase()) return false;
        if (whispers.getGesture() != 0) return false; // mid-gesture
        long levelTime = whispers.level().getGameTime();
        // Rest window after the last song ended.
        if (levelTime - whispers.getLastMusicEndedAt() < AFTER_MUSIC_TICKS) return false;
        // No pending verb in flight other than idle ones.
        PendingAction pending = whispers.getPendingAction();
        // An expired pending action, or one whose verb is FACE_PLAYER, NONE or SIT, still counts
        // as free.
        return pending == null
                || levelTime > pending.expiresAt()
                || pending.verb() == ActionVerb.FACE_PLAYER
                || pending.verb() == ActionVerb.NONE
                || pending.verb() == ActionVerb.SIT;
    }

    /** A plain description of when/where it's fitting; null = nothing describable. */
    private static @Nullable String scene(ServerPlayer player, WhispersEntity whispers, Models.Environment env) {
        List<String> when = new ArrayList<>();
        // Times from 13000 through 22999 count as night. Thunder takes the place of rain.
        if (env.time >= 13000 && env.time < 23000) when.add("night");
        if (env.isThundering) when.add("storming");
        else if (env.isRaining) when.add("raining");

        List<String> where = new ArrayList<>();
        BlockPos bed = player.getRespawnPosition();
        // The respawn point in the player's current dimension stands in for home.
        if (bed != null
                && player.getRespawnDimension().equals(player.level().dimension())
                && Vec3.atCenterOf(bed).distanceTo(player.position()) <= HOME_RADIUS) {
            where.add("You two are at home");
        }
        if (whispers.isSeated() || player.isPassenger()) where.add("sitting down together");

        if (when.isEmpty() && where.isEmpty()) return null; // no describable moment

        StringBuilder out = new StringBuilder();
        if (!when.isEmpty()) out.append("It is ").append(String.join(" and ", when)).append(". ");
        if (!where.isEmpty()) {
            String place = String.join(", ", where);
            // The "at home" phrase already starts with "You". Seated only gives "You two are
            // sitting down together."; both give "You two are at home, sitting down together."
            out.append(place.startsWith("You") ? place : "You two are " + place).append(". ");
        }
        out.append("Neither of you is busy, and things have gone quiet.");
        return out.toString();
    }

    @Override
    public void forget(UUID playerId) {
        WATCH.remove(playerId);
    }

    /**
     * The scene line as it stands right now — never null. When nothing
     * describable holds, returns a neutral line rather than fabricating a moment.
     */
    public static String sceneNow(ServerPlayer player, WhispersEntity whispers, Models.Environment env) {
        String scene = scene(player, whispers, env);
        // The fallback is the same closing sentence that scene always appends.
        return scene != null ? scene : "Neither of you is busy, and things have gone quiet.";
    }
}
