package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.companion.CompanionData;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rings from the mca stand-in: engaged, married, and a ring when already married (kept, no change). */
class MarriageTest {
    /**
     * Keeps only requests that have a non-empty marriageEvent, in arrival order; those without the
     * field or with an empty value are dropped.
     */
    private static List<String> events(Played p) {
        return p.koa.chatRequests().stream().filter(r -> r.has("marriageEvent") && !r.get("marriageEvent").getAsString().isEmpty())
                .map(r -> r.get("marriageEvent").getAsString()).toList();
    }

    private static void give(Played p, String ring, int nth) {
        p.game.tick(110); // past the ring cooldown
        p.game.run("!hold mca:" + ring);
        p.game.run("!use companion");
        // nth is the total number of events expected so far, not the position of this ring.
        assertTrue(p.game.tickUntil(() -> events(p).size() >= nth, 200), "no marriage_ring request for " + ring);
    }

    @Test
    void engagedMarriedThenAlreadyMarried(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "mca")) {
            Game g = p.game;
            give(p, "engagement_ring", 1);
            // The engagement ring is taken out of the main hand.
            assertTrue(g.player().getMainHandItem().isEmpty(), "the ring was not taken");
            assertEquals(CompanionData.MarriageState.ENGAGED, CompanionData.of(g.companion()).getMarriageState());
            give(p, "wedding_ring", 2);
            assertEquals(CompanionData.MarriageState.MARRIED, CompanionData.of(g.companion()).getMarriageState());

            give(p, "wedding_ring_rg", 3); // already married: she keeps saying so, the ring stays
            // Three events in order: the wedding ring given to a married companion yields
            // already_married.
            assertEquals(List.of("engaged", "married", "already_married"), events(p));
            // Her reply line has to carry the married outcome as text, within 100 ticks.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.contains("marriageEvent: married.")), 100), "the outcome is not in her line");
            // The third ring is still in the main hand, matched by its registry path.
            assertEquals("wedding_ring_rg", net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(g.player().getMainHandItem().getItem()).getPath());
        }
    }
}
