package com.zallabex.perception;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player memory of which mobs count as hostile. The rule is visible behavior, not naming.
 *
 * <ul>
 *   <li><b>Protected</b> — Whispers herself, mobs owned by a player, and mobs allied to the
 *       player: never hostile, nothing done to them counts.</li>
 *   <li><b>Declared</b> — {@link Enemy} or the {@code MONSTER} category: hostile without needing
 *       to see anything.</li>
 *   <li><b>Undeclared</b> — everything else: hostile only once the ledger has seen the
 *       ({@code player, mob}) pair commit to it. Commitment is:
 *       <ul>
 *         <li>the mob <b>drew first blood</b> — it hurt the player with damage meant for them,
 *             outside any fight the player had opened;</li>
 *         <li>the mob <b>came at the player</b> (targeted them) <em>and</em> the player struck it;</li>
 *         <li>a <b>brawl</b> — inside an encounter the player opened, the mob targeted or hurt the
 *             player and the bout reached {@link #BRAWL_HITS} counted hits.</li>
 *       </ul>
 *       Once settled, the verdict latches for that pair.</li>
 * </ul>
 *
 * <p>Records key on {@code (player, mob)} so each player has their own verdicts. Horizon is
 * {@link #RECORD_TTL_TICKS}; {@link #prune} drops stale entries.
 */
public final class ThreatSense {

    /** An open encounter whose last hit is no older than this still binds new strikes and
     *  first moves to it; past it, a fresh encounter is opened. */
    private static final long SLIP_WINDOW_TICKS = 100L;
    /** Strikes landing inside this many ticks of the last counted one count as a single hit. */
    private static final long HIT_GAP_TICKS = 10L;
    /** Hits in one bout that turn a provoked mob hostile to the player. */
    private static final int BRAWL_HITS = 2;
    /** Records older than this prune themselves on the next {@link #prune} pass. */
    private static final long RECORD_TTL_TICKS = 1200L;

    /** One continuous scrap between a player and one or more mobs. Carried by reference on each
     *  of those pairs' ledger entries, so brawl progress made on one counts for the others. */
    private static final class Encounter {
        /** Tick of the last counted hit. Starts far in the past (without overflowing the
         *  subtraction) so the first strike always counts. */
        long lastCountedTick = Long.MIN_VALUE / 2;
        /** Last player strike in this bout — keeps the bout alive. */
        long lastHitTick;
        /**
         * Counted hits in this bout. The count is shared by every pair bound to the encounter, so
         * two mobs each struck once, ten or more ticks apart, reach 2 together.
         */
        int hits;
    }

    /** Memory of one (player, mob) relationship. */
    private static final class Sighting {
        /** The player's encounter this pair was bound to, if any. */
        @Nullable Encounter provokedIn;
        /** Selected the player as its target at least once. */
        boolean targeted;
        /** Hurt the player with damage meant for them. */
        boolean drewBlood;
        /** The player has struck this mob. */
        boolean struckByPlayer;
        /** Latched hostility — once true, sticks until the record is pruned or forgotten. */
        boolean hostile;
        /** Last tick we touched this record — for {@link #prune}. */
        long lastSeenTick;
    }

    /**
     * The key is the pair, so the same mob can have different verdicts for different players.
     */
    private record Key(UUID player, UUID mob) {}

    private static final Map<Key, Sighting> LEDGER = new HashMap<>();
    /** Open encounter per player. */
    private static final Map<UUID, Encounter> OPEN_ENCOUNTER = new HashMap<>();

    private ThreatSense() {}

    /**
     * Mobs we never treat as threats: Whispers herself, anything owned by a player, and
     * creatures allied to the player.
     */
    public static boolean isProtected(Mob mob, @Nullable Player player) {
        if (mob instanceof WhispersEntity) return true;
        // Ownership by any player protects the mob, not only ownership by this player.
        if (mob instanceof OwnableEntity owned
                && owned.getOwner() instanceof Player) return true;
        // With a null player, only the Whispers and owner rules apply.
        return player != null && mob.isAlliedTo(player);
    }

    /** Mobs hostile by nature: {@link Enemy} or {@code MONSTER} category. */
    public static boolean isDeclaredHostile(Mob mob) {
        return mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER;
    }

    /** True if this mob should be treated as a threat to {@code player}. See class doc. */
    public static boolean isHostile(Mob mob, @Nullable Player player) {
        if (isProtected(mob, player)) return false;
        // A declared hostile short-circuits before the ledger, so no Sighting is ever created for
        // it.
        if (isDeclaredHostile(mob)) return true;
        if (player == null) return false;
        Sighting s = LEDGER.get(new Key(player.getUUID(), mob.getUUID()));
        // This may latch a verdict through settle, but it never creates a record or refreshes
        // lastSeenTick.
        return s != null && settle(s, mob);
    }

    /** A mob was seen targeting {@code player}. */
    public static boolean sawTargeting(Mob mob, ServerPlayer player, long now) {
        return observe(mob, player, now, true, false);
    }

    /** {@code mob} hurt {@code player}. The damage only counts as drawn blood when it can anger
     *  and the mob was aiming at the player or at nothing. */
    public static boolean sawBlood(Mob mob, ServerPlayer player, DamageSource source, long now) {
        LivingEntity aim = mob.getTarget();
        // Source and aim are judged when the hit is seen. A mob aiming at someone else that hits
        // the player does not draw blood.
        boolean meant = !source.is(DamageTypeTags.NO_ANGER)
                && (aim == null || aim == player);
        return observe(mob, player, now, false, meant);
    }

    /**
     * {@code player} struck {@code mob}. If the mob hasn't moved against the player yet, the pair
     * is bound to the player's open encounter (or a fresh one), and the hit is counted toward
     * that bout.
     */
    public static boolean sawPlayerStrike(ServerPlayer player, Mob mob, long now) {
        if (isProtected(mob, player)) return false;
        if (isDeclaredHostile(mob)) return true;
        Sighting s = touch(mob, player, now);
        if (s.hostile) return true;
        // A pair is bound only if the mob has not acted yet. Once provokedIn is set it never
        // changes, even after the encounter goes stale.
        if (s.provokedIn == null && !s.targeted && !s.drewBlood) {
            // The player struck first: join the still-fresh open encounter, or open a new one.
            Encounter open = OPEN_ENCOUNTER.get(player.getUUID());
            // Example: with the last hit at 1000, a strike at 1100 joins the bout, but at 1101 a
            // new one is opened.
            if (open == null || now - open.lastHitTick > SLIP_WINDOW_TICKS) {
                open = new Encounter();
                OPEN_ENCOUNTER.put(player.getUUID(), open);
            }
            s.provokedIn = open;
        }
        s.struckByPlayer = true;
        Encounter bout = s.provokedIn;
        if (bout != null) {
            // Example: with a counted hit at 200, a strike at 205 is not counted and one at 210
            // is. The large negative start makes the first strike always count.
            if (now - bout.lastCountedTick >= HIT_GAP_TICKS) {
                bout.hits++;
                bout.lastCountedTick = now;
            }
            // This is set even for uncounted strikes, so rapid hits keep the bout inside the slip
            // window.
            bout.lastHitTick = now;
        }
        return settle(s, mob);
    }

    private static boolean observe(Mob mob, ServerPlayer player, long now,
                                   boolean targeting, boolean blood) {
        if (isProtected(mob, player)) return false;
        if (isDeclaredHostile(mob)) return true;
        Sighting s = touch(mob, player, now);
        // Even an observation with nothing new refreshes lastSeenTick, through touch.
        if (!targeting && !blood) return settle(s, mob); // nothing new observed
        // This must be read before the flags below are set, or no move would ever be a first move.
        boolean firstMove = !s.targeted && !s.drewBlood;
        if (firstMove && s.provokedIn == null) {
            // A first move made while the player's encounter is still fresh (within
            // SLIP_WINDOW_TICKS of its last hit) counts as provoked, not as an ambush.
            Encounter open = OPEN_ENCOUNTER.get(player.getUUID());
            // This is the same boundary as in sawPlayerStrike: a gap of exactly 100 ticks still
            // joins.
            if (open != null && now - open.lastHitTick <= SLIP_WINDOW_TICKS) {
                s.provokedIn = open;
            }
        }
        s.targeted |= targeting;
        s.drewBlood |= blood;
        boolean hostile = settle(s, mob);
        // The log is written only on the first move that is held off, not on every later
        // observation.
        if (firstMove && !hostile && s.provokedIn != null) {
            ZallaBex.LOGGER.info("[ThreatSense] {} fights back after the player's hit, holding off",
                    typeId(mob));
        }
        return hostile;
    }

    /** Latches hostility once one of the commitment rules holds; false otherwise. */
    private static boolean settle(Sighting s, Mob mob) {
        if (s.hostile) return true;
        String why;
        // Once a pair is bound to an encounter, these unprovoked rules never apply to it, and
        // drawn blood alone is not enough.
        if (s.provokedIn == null) {
            // Unprovoked: first blood, or came at the player and got struck.
            if (s.drewBlood) {
                why = "drew first blood";
            } else if (s.targeted && s.struckByPlayer) {
                why = "came at the player, she struck back";
            } else {
                return false;
            }
        } else {
            // A brawl needs both the mob acting against the player and the shared bout reaching 2
            // counted hits.
            if (!(s.targeted || s.drewBlood)
                    || s.provokedIn.hits < BRAWL_HITS) return false;
            why = "brawl";
        }
        s.hostile = true;
        // One log line per hostility verdict — not per tick — so logs stay readable.
        ZallaBex.LOGGER.info("[ThreatSense] {} judged hostile ({})", typeId(mob), why);
        return true;
    }

    private static Sighting touch(Mob mob, Player player, long now) {
        // The first touch creates an empty record, so any observation adds an entry even if no
        // verdict follows.
        Sighting s = LEDGER.computeIfAbsent(new Key(player.getUUID(), mob.getUUID()), k -> new Sighting());
        s.lastSeenTick = now;
        return s;
    }

    /** Drops entries older than {@link #RECORD_TTL_TICKS}. */
    public static void prune(long now) {
        // abs() so records stamped ahead of now expire as well.
        LEDGER.values().removeIf(s -> Math.abs(now - s.lastSeenTick) > RECORD_TTL_TICKS);
        // Pruning an open encounter does not unbind it from Sightings still holding it. Their
        // brawl counts live on until those records are pruned.
        OPEN_ENCOUNTER.values().removeIf(e -> Math.abs(now - e.lastHitTick) > RECORD_TTL_TICKS);
    }

    /** Drop all state for a player. Keeps the ledger from growing with dead UUIDs. */
    public static void forget(UUID playerId) {
        OPEN_ENCOUNTER.remove(playerId);
        // This scans the whole ledger, since keys are not grouped by player.
        LEDGER.keySet().removeIf(k -> k.player().equals(playerId));
    }

    private static String typeId(Mob mob) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
    }
}
