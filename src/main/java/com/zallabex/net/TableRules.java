package com.zallabex.net;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * The live-table rules: who hears whom, when a companion answers, and how several held messages
 * become one reply. {@link Seat} supplies everything the rules read and reach, and the decisions
 * here depend only on what the seat reports.
 */
public final class TableRules<K> {
    /** The seat: everything the rules read, and the one thing they reach for. */
    public interface Seat<K> {
        /** Each companion's owner at the table, with the name someone might say. */
        void each(K speaker, BiConsumer<K, String> fn);
        /** Names of everyone else at the table. Empty when there is nobody. */
        List<String> others(K owner);

        boolean busy(K owner);
        boolean quiet(K owner);
        double now();

        /** Hands the round over. Where it is spoken aloud is the seat's business, not the rules'. */
        void send(K owner, Round round);

        /** One watchable line per thing decided. */
        void log(String line);
    }

    /** One line that called on a companion: who said it, what kind of voice, whose companion, and the line. */
    public record Call(String name, String kind, String owner, String text) {}

    /**
     * What is held for one companion: her partner's own lines and calls from others, sent as one
     * reply once she is free.
     */
    public static final class Round {
        public int chain;
        public final List<String> own = new ArrayList<>();
        public final List<Call> calls = new ArrayList<>();
        public final List<Integer> seqs = new ArrayList<>();
        /** What the human is pointing at when the round speaks. */
        public String pointingAt = "";

        Round(int chain) { this.chain = chain; }
    }

    /**
     * What one round becomes when it goes out. A round with own speech in it travels with no
     * speaker: the companion then answers everything heard.
     */
    public record Request(String userContent, Call speaker, List<Call> calls, Set<Integer> skip) {}

    /**
     * A round of chain 100 keeps the woken sets of chains 36 to 100; older ones are pruned when a
     * new chain starts.
     */
    private static final int KEEP_CHAINS = 64;
    /** A call is a word; anything shorter is noise and would call almost anything ("a", "go"). */
    private static final int CALL_MIN_BYTES = 3;
    /** How long after someone else's conversation a partner's line is still taken as part of it. */
    private static final double FOLLOW_ON_SECONDS = 30.0;

    private final Seat<K> seat;

    public TableRules(Seat<K> seat) { this.seat = seat; }

    /**
     * For each chain, the owners already offered a line on it, so a companion is offered at most
     * once per chain.
     */
    private final Map<Integer, Set<K>> spoke = new HashMap<>();
    /**
     * Insertion order makes pendingKeys return the rounds oldest first, so the pump flushes them
     * in that order.
     */
    private final Map<K, Round> pending = new LinkedHashMap<>();
    private record Last(boolean her, double at) {}
    private final Map<K, Last> last = new HashMap<>();

    public void reset() { spoke.clear(); pending.clear(); last.clear(); }
    public boolean hasPending() { return !pending.isEmpty(); }
    public List<K> pendingKeys() { return new ArrayList<>(pending.keySet()); }
    public void drop(K owner) { pending.remove(owner); }

    /** Whether the text says this name. Plain names match on word edges, so "kay" does not match "kayla". */
    public static boolean mentions(String text, String name) {
        if (text == null || name == null || name.isBlank()) return false;
        String t = text.toLowerCase(Locale.ROOT);
        String n = name.trim().toLowerCase(Locale.ROOT);
        // Plain ASCII names match only between non-word characters, so "kay" is not found in
        // "okay"; any other name matches as a substring.
        if (n.matches("[a-z0-9_]+"))
            return Pattern.compile("(?<![a-z0-9_])" + Pattern.quote(n) + "(?![a-z0-9_])").matcher(t).find();
        return t.contains(n);
    }

    private void prune(int chain) { spoke.keySet().removeIf(c -> c < chain - KEEP_CHAINS); }

    private boolean woken(int chain, K owner) {
        Set<K> s = spoke.get(chain);
        return s != null && s.contains(owner);
    }

    private static boolean mentionsAny(String text, List<String> names) {
        for (String n : names)
            if (n.getBytes(StandardCharsets.UTF_8).length >= CALL_MIN_BYTES && mentions(text, n)) return true;
        return false;
    }

    /**
     * Quiet only hushes her when someone else is at the table; alone, quiet changes nothing.
     */
    private boolean hushed(K owner) { return seat.quiet(owner) && !seat.others(owner).isEmpty(); }

    private void note(K owner, boolean her) { last.put(owner, new Last(her, seat.now())); }

    /** Whether last turn was someone else's conversation, recently enough to carry on into. */
    private boolean followsOthers(K owner) {
        Last l = last.get(owner);
        // True only when her last noted turn was not hers, no more than 30 seconds ago, and others
        // are still present.
        return l != null && !l.her() && seat.now() - l.at() <= FOLLOW_ON_SECONDS && !seat.others(owner).isEmpty();
    }

    /**
     * Records a pending change for the owner's companion; sends now only if free, otherwise it
     * waits and goes out as one with anything else that arrives meanwhile.
     */
    private void offer(K owner, int chain, int seq, String ownText, Call call, String pointingAt) {
        // She is marked woken before the busy check, so a later line on the same chain does not
        // offer again while this round waits.
        spoke.computeIfAbsent(chain, c -> new HashSet<>()).add(owner);
        Round r = pending.get(owner);
        if (r == null) { r = new Round(chain); pending.put(owner, r); }
        else if (chain > r.chain) r.chain = chain;
        if (ownText != null) {
            r.own.add(ownText);
            // Only own lines set pointingAt, and the last one wins; calls leave it as it was.
            if (pointingAt != null) r.pointingAt = pointingAt;
        } else r.calls.add(call);
        r.seqs.add(seq);
        if (seat.busy(owner)) {
            seat.log("wake " + owner + " waits, busy: " + r.own.size() + " own, " + r.calls.size() + " calls");
            return;
        }
        flush(owner);
    }

    /**
     * A person's own line. Their own companion takes it up unless it is meant for someone else;
     * other companions take it up only when named. Returns whether the speaker's own companion
     * let it pass.
     */
    public boolean person(int seq, K speaker, String name, String text, String pointingAt) {
        // A person's line starts its own chain, numbered by its sequence.
        int chain = seq;
        prune(chain);
        // An array, because the lambda cannot assign a local.
        boolean[] passed = {false};
        seat.each(speaker, (owner, herName) -> {
            boolean named = mentions(text, herName);
            if (owner.equals(speaker)) {
                /** Why she lets her partner's line pass, or null when she takes it up. */
                String why = null;
                if (!named) {
                    // Noting the turn as not hers lets her partner's next unnamed lines within 30
                    // seconds pass as well.
                    if (mentionsAny(text, seat.others(owner))) { why = "her partner named someone else"; note(owner, false); }
                    else if (hushed(owner)) why = "quiet, and her partner did not say her name";
                    else if (followsOthers(owner)) { why = "her partner is answering someone else"; note(owner, false); }
                }
                // Taking the line up notes the turn as hers, which ends any follow-on.
                if (why == null) { note(owner, true); offer(owner, chain, seq, text, null, pointingAt); }
                else { passed[0] = true; seat.log("wake " + owner + " lets it pass: " + why); }
                return;
            }
            // An unnamed line counts as someone else's conversation for her, so her partner's next
            // line may pass.
            note(owner, named);
            if (named && hushed(owner)) seat.log("wake " + owner + " stays quiet: someone else said her name");
            /** Named, she holds the call until she is free. Not named, there is nothing of hers in it. */
            else if (named) offer(owner, chain, seq, null, new Call(name, "friend", null, text), null);
        });
        return passed[0];
    }

    /**
     * A companion spoke: every other companion named in it is offered the call on the chain it
     * belongs to. Returns that chain.
     */
    public int companion(int seq, int chain, K owner, String name, String ownerName, String text) {
        /** No chain means she spoke up on her own, and her line starts a new chain. */
        final boolean ownMoment = chain <= 0;
        if (ownMoment) {
            chain = seq;
            prune(chain);
        }
        final int c = chain;
        // The speaker is marked on the chain, so replies on it that name her do not wake her
        // again.
        spoke.computeIfAbsent(c, k -> new HashSet<>()).add(owner);
        seat.each(null, (key, herName) -> {
            if (key.equals(owner)) { note(key, true); return; }
            boolean named = mentions(text, herName);
            note(key, named);
            // Skipping companions already woken on this chain stops two companions naming each
            // other from waking one another again and again on it.
            if (!named || woken(c, key)) return;
            /** A line she spoke up with on her own is only logged; a reply on a chain is offered. */
            if (ownMoment) seat.log("wake " + key + " hears it: a companion spoke up on her own");
            else if (hushed(key)) seat.log("wake " + key + " stays quiet: another companion said her name");
            else offer(key, c, seq, null, new Call(name, "friend_companion", ownerName, text), null);
        });
        return c;
    }

    /** Sends any held entry for the owner now. Returns true if it sent. */
    public boolean flush(K owner) {
        // The round is removed before the quiet check, so dropped calls are gone for good.
        Round r = pending.remove(owner);
        if (r == null) return false;
        // A round with own speech is always sent, even when quiet.
        if (r.own.isEmpty() && hushed(owner)) {
            seat.log("wake " + owner + " drops " + r.calls.size() + " calls: quiet");
            return false;
        }
        if (r.seqs.size() > 1) seat.log("wake " + owner + " sends " + r.seqs.size() + " lines as one: " + r.own.size() + " own, " + r.calls.size() + " calls");
        seat.send(owner, r);
        return true;
    }

    /** Shapes one round into what goes out: with own speech there is no speaker, just all of it. */
    public static Request request(Round r) {
        // Every sequence in the round is skipped from table talk, since the request carries those
        // lines itself.
        Set<Integer> skip = new HashSet<>(r.seqs);
        String userContent;
        Call speaker = null;
        int first = 0;
        if (!r.own.isEmpty()) userContent = String.join("\n", r.own);
        else { speaker = r.calls.get(0); userContent = speaker.text(); first = 1; }
        // Null rather than empty when nothing follows, e.g. a single call.
        List<Call> calls = r.calls.size() > first ? new ArrayList<>(r.calls.subList(first, r.calls.size())) : null;
        return new Request(userContent, speaker, calls, skip);
    }

}
