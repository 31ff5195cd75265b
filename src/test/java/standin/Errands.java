/*
 * Helpers shared by the job tests: building a tree, counting items in her bag or the player's
 * inventory, and searching what the daemon stub recorded. say sends a line through /whispers say
 * with an [ACT:...] tag and blocks until the matching "Doing ..." line appears after the point
 * where it started. shown and str are the small pieces the other methods build on.
 */
package standin;

import com.google.gson.JsonObject;
import com.zallabex.companion.CompanionData;

import java.util.List;

import net.minecraft.world.item.Item;

/** Shared setup and reads for the work-job tests: a tree, her bag, what the daemon was told. */
final class Errands {
    private Errands() {
    }

    /** An oak trunk four logs high at x z on the ground (y -60..-57) with a leaf layer on top. */
    static void tree(Game g, int x, int z) {
        g.run("/fill " + x + " -60 " + z + " " + x + " -57 " + z + " minecraft:oak_log");
        g.run("/fill " + (x - 1) + " -56 " + (z - 1) + " " + (x + 1) + " -56 " + (z + 1) + " minecraft:oak_leaves");
    }

    /** How many of the item her bag holds (0 while she is away). */
    static int bag(Game g, Item item) {
        if (g.companion() == null) {
            return 0;
        }
        var inv = CompanionData.of(g.companion()).getInventory();
        int n = 0;
        // Every slot is checked and the counts are summed, so a split stack adds up, for example
        // 64 + 10 cobblestone gives 74.
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).is(item)) {
                n += inv.getStackInSlot(i).getCount();
            }
        }
        return n;
    }

    /** How many of the item the player carries. */
    static int carried(Game g, Item item) {
        var inv = g.player().getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) {
                n += inv.getItem(i).getCount();
            }
        }
        return n;
    }

    /** The first event log of that kind the daemon received, or null. */
    static JsonObject event(Played p, String kind) {
        return p.koa.eventLogs().stream().filter(e -> kind.equals(str(e, "kind"))).findFirst().orElse(null);
    }

    /** Whether a chat request with that trigger type reached the daemon. */
    static boolean triggered(Played p, String trigger) {
        return p.koa.chatRequests().stream().anyMatch(r -> trigger.equals(str(r, "triggerType")));
    }

    /** Whether she has a commission (away or not). */
    static boolean commission(Game g) {
        return CompanionData.of(g.server(), g.player().getUUID()).hasCommission();
    }

    /** Says the line and ticks until its reply has been acted on (the "Doing ..." beat is shown). */
    static void say(Game g, String text, String action) {
        // The line count is recorded first so that only lines printed after this call count, and
        // an older "Doing" line for the same action cannot end the wait.
        int from = g.lines().size();
        g.run("/whispers say " + text + " [ACT:" + action + "]");
        // Throwing AssertionError makes a timeout fail the calling test just as an assertion
        // would.
        if (!g.tickUntil(() -> shown(g, from, "Doing " + action + "."), 400)) {
            throw new AssertionError("no reply acting on " + action);
        }
    }

    /**
     * Searches from index from to the end for a line that contains text. from is clamped to the
     * list size, so a start past the end searches an empty range and returns false instead of
     * throwing.
     */
    static boolean shown(Game g, int from, String text) {
        List<String> lines = g.lines();
        return lines.subList(Math.min(from, lines.size()), lines.size()).stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Returns null for a missing key or a JSON null, which lets callers write
     * kind.equals(str(...)) without a null check; any other value is read as a string.
     */
    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
